package com.torrerio.services.components;

/**
 * 组件摘要映射。
 */
public interface DigestMapping {
}
