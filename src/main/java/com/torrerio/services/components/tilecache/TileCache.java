/*
 * Defines the map component's tile cache: it reads and writes a tile image keyed by a request's
 * map parameter and output option, clears a map's tiles, lists its tilesets, and releases itself
 * when done.
 */
package com.torrerio.services.components.tilecache;

import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.tilesource.TilesetInfo;

/**
 * 地图组件的瓦片缓存。一次请求的 viewBounds 和 viewer 就是一块瓦片。
 *
 * @param <T> 瓦片数据源信息的类型。
 */
public interface TileCache<T> {

    /**
     * @return 缓存的瓦片，没有时返回 null。
     */
    byte[] getImageCache(MapParameter mapParameter, ImageOutputOption option);

    /**
     * Stores imageData as the tile for this request, under the same key that getImageCache reads.
     */
    void cacheImage(MapParameter mapParameter, ImageOutputOption option, byte[] imageData);

    /**
     * 清除地图在范围内的瓦片；范围为 null 时清除地图的全部瓦片。
     */
    void clear(String mapName, Rectangle2D bounds);

    /**
     * One info for each tileset that belongs to mapName.
     */
    TilesetInfo[] getTilesetInfos(String mapName);

    /**
     * Ends this cache's use of its backing store; later calls behave as if there were no store.
     */
    void dispose();
}
