package com.torrerio.services.rest.util;

import com.torrerio.services.components.spi.ServiceRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * 把 Java 序列化的数据流还原为对象。
 */
public class JavaStreamConverter {

    /**
     * Reads one serialized object and closes the stream; unreadable data, an unknown class or an
     * object of another type throw ServiceRuntimeException.
     */
    public <T> T toObject(InputStream inputStream, Class<T> clazz) {
        // Closing the ObjectInputStream also closes inputStream, so the caller must not reuse it
        // afterwards.
        try (ObjectInputStream objectStream = new ObjectInputStream(inputStream)) {
            return clazz.cast(objectStream.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // All three failures become one unchecked exception, and the original is kept as its
            // cause.
            throw new ServiceRuntimeException(e.getMessage(), e);
        }
    }
}
