/*
 * Generic parser contract; ProviderInfoResolver implements it for provider registration files.
 */
package com.torrerio.services.components.spi;

import java.io.IOException;
import java.io.InputStream;

/**
 * 把一个资源解析为对象；返回 null 表示该资源不适用。
 */
public interface Resolver<T> {

    T resolve(InputStream inputStream) throws IOException;
}
