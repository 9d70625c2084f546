/*
 * Providers implement this to receive the ProviderContext through which they can get their config.
 */
package com.torrerio.services.components.spi;

/**
 * 需要得到运行环境的提供者实现此接口。
 */
public interface ProviderContextAware {

    void setProviderContext(ProviderContext providerContext);
}
