package com.torrerio.services.components.tilecache;

/**
 * 瓦片缓存的工厂。
 *
 * @param <T> 瓦片数据源信息的类型。
 */
public interface TileCacheFactory<T> {

    /**
     * Each call builds a new cache for the given tile source info.
     */
    TileCache<T> newInstance(T tileSourceInfo);
}
