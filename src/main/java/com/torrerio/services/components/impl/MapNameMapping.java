package com.torrerio.services.components.impl;

import com.torrerio.services.components.NameMapping;

/**
 * 地图组件的组件名称映射。
 */
public class MapNameMapping implements NameMapping {
}
