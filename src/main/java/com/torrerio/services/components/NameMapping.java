package com.torrerio.services.components;

/**
 * 组件名称映射。
 */
public interface NameMapping {
}
