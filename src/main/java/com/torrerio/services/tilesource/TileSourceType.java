/*
 * Lists the three tile source kinds a TileSourceInfo can name.
 */
package com.torrerio.services.tilesource;

public enum TileSourceType {

    MBTiles, FastDFS, Hazelcast,

}
