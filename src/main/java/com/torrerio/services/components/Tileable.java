package com.torrerio.services.components;

import com.torrerio.services.tilesource.TilesetInfo;

import java.util.List;

/**
 * 能支持缓存切图的地图服务需要实现的供切图组件使用的接口。
 *
 */
public interface Tileable {
    /**
     * 获取地图创建缓存所需要的地图配置列表。
     *
     * @param mapName 地图名称。
     * @return 地图的TilesetInfo。
     */
    TilesetInfo[] getTilesetInfos(String mapName);

    /**
     * 获取当前可以缓存的所有地图名称列表。
     *
     * @return 用于创建缓存的地图名称列表。
     */
    List<String> getMapNames();
}
