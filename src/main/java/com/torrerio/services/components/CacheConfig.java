/*
 * Serializable record pairing a map name with the scales cached for it, as public fields.
 */
package com.torrerio.services.components;

import java.io.Serializable;

/**
 * 一幅地图的缓存配置：缓存的比例尺。
 */
public class CacheConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mapName;

    public double[] scales;
}
