/*
 * Holds one provider registration as two class-name strings, the config class and the
 * implementation class, both fixed at construction.
 */
package com.torrerio.services.components.spi;

/**
 * 一个提供者的注册信息：配置类和实现类的名称。
 */
public class ProviderInfo {

    private String paramType;

    private String implementation;

    public ProviderInfo(String paramType, String implementation) {
        this.paramType = paramType;
        this.implementation = implementation;
    }

    public String getParamType() {
        return this.paramType;
    }

    public String getImplementation() {
        return this.implementation;
    }
}
