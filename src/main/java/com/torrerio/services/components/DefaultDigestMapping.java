package com.torrerio.services.components;

/**
 * 默认的组件摘要映射。
 */
public class DefaultDigestMapping implements DigestMapping {
}
