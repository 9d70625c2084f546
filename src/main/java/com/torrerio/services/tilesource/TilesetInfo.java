/*
 * Describes a tileset through its public metaData, which stays null when the no-argument
 * constructor is used.
 */
package com.torrerio.services.tilesource;

/**
 * 一个瓦片集的描述信息。
 */
public class TilesetInfo {

    public MetaData metaData;

    public TilesetInfo() {
    }

    public TilesetInfo(MetaData metaData) {
        this.metaData = metaData;
    }
}
