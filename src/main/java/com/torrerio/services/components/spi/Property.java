/*
 * Marks a method with the name of the configuration item it reads. Runtime retention lets
 * reflection find it, and the target restricts it to methods.
 */
package com.torrerio.services.components.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记配置项的读取方法及配置项名称。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Property {

    String propertyName();
}
