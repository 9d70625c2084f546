package com.torrerio.services.rest.util;

/**
 * 自定义类型的 JSON 编码器。
 */
public interface JsonEncoderResolver {

    /**
     * Tells whether toFormatedObject can encode instances of clazz.
     */
    boolean canEncoder(Class<?> clazz);

    /**
     * @return JSONObject、JSONArray 或者基本类型的值。
     */
    Object toFormatedObject(Object object);
}
