package com.torrerio.services.tilesource;

import com.torrerio.services.components.commontypes.Rectangle2D;

import java.util.List;

/**
 * A named set of tiles with metadata and versions that can be read, written, deleted and extended.
 */
public interface Tileset {
    public MetaData getMetaData();

    public List<TileVersion> getVersions();

    public TileVersion createTileVersion(String desc, String user, VersionUpdate update);

    /**
     * Throws PutTileFailedException when the tile content cannot be stored.
     */
    public void put(Tile tile, byte[] content) throws PutTileFailedException;

    public byte[] get(Tile tile);

    public void deleteAll();

    public void delete(List<Tile> tiles);

    public boolean exists(Tile tile);

    public void close();

    public String getName();

    boolean append(double[] resolution, double[] origin, Rectangle2D bounds, String imageFormat);

    void clear(Rectangle2D bounds);
}
