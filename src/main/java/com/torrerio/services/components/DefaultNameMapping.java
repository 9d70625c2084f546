package com.torrerio.services.components;

/**
 * 默认的组件名称映射。
 */
public class DefaultNameMapping implements NameMapping {
}
