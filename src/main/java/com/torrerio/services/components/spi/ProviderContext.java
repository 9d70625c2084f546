package com.torrerio.services.components.spi;

/**
 * 提供者的运行环境。
 */
public interface ProviderContext {

    <T> T getConfig(Class<T> clz);
}
