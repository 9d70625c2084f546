/*
 * Gives a class a localized SLF4J logger whose message text comes from the given ResourceManager.
 */
package com.torrerio.services.util;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * 创建以 ResourceManager 为消息来源的日志记录器。
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static LocLogger getLocLogger(Class<?> clazz, ResourceManager resourceManager) {
        return new LocLoggerFactory(resourceManager).getLocLogger(clazz);
    }
}
