/*
 * Reads a properties stream into a ProviderInfo, trimming both values.
 */
package com.torrerio.services.components.spi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 解析 META-INF/extensions/providers 下的一个提供者注册文件。文件为 properties 格式，
 * paramType 给出配置类，implementation 给出实现类；缺少任何一项的文件不是注册文件。
 */
public class ProviderInfoResolver implements Resolver<ProviderInfo> {

    @Override
    public ProviderInfo resolve(InputStream inputStream) throws IOException {
        Properties properties = new Properties();
        // Properties.load does not close the stream, so the caller still owns it and must close
        // it.
        properties.load(inputStream);
        String paramType = properties.getProperty("paramType");
        String implementation = properties.getProperty("implementation");
        // If either key is missing the result is null, which Resolver uses to mean the resource
        // does not apply; a key present with an empty value still passes.
        if (paramType == null || implementation == null) {
            return null;
        }
        return new ProviderInfo(paramType.trim(), implementation.trim());
    }
}
