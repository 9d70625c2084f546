package com.torrerio.services.components;

import com.torrerio.services.components.spi.ProviderSelector;

import java.util.List;

/**
 * <code>ComponentContext</code>提供了应用执行的环境。它负责管理管理组件的配置信息和组件提供的数据访问功能。
 * 
 *
 */
public interface ComponentContext {
    /**
     * 获得组件配置信息。
     * @param clz 参数类型。
     * @return 具体的某种配置的参数。
     */
    <T> T getConfig(Class<T> clz);
    /**
     * 通过属性名获取配置信息。
     * @param name
     * @return
     */
    String getProperty(String name);
    /**
     * 获取多个数据提供者。
     * @param <T>
     * @param clz 
     * @return
     */
    <T> List<T> getProviders(Class<T> clz);
    
    /**
     * 获取单个数据提供者。
     * @param <T>
     * @param clz 
     * @param selector
     * @return
     */
    <T> T getProvider(Class<T> clz, final List<ProviderSelector> selector);
}
