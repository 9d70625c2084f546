/*
 * Checked exception thrown when a tile cannot be stored; MbtilesTileset raises it for a resolution
 * the tileset lacks or for a database error.
 */
package com.torrerio.services.tilesource;

/**
 * 瓦片写入瓦片集失败。
 */
public class PutTileFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public PutTileFailedException(String message) {
        super(message);
    }

    public PutTileFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
