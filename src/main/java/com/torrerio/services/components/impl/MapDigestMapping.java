package com.torrerio.services.components.impl;

import com.torrerio.services.components.DigestMapping;

/**
 * 地图组件的组件摘要映射。
 */
public class MapDigestMapping implements DigestMapping {
}
