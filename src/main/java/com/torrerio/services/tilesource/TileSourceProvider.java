/*
 * Declares a source of tilesets that connects with a property of type T and lists, refreshes and
 * looks up tilesets.
 */
package com.torrerio.services.tilesource;

public interface TileSourceProvider<T> {

    public boolean connect(T property);

    public boolean disConnect();

    public Tileset[] getTilesets();

    public void refresh();

    public Tileset getTileset(MetaData metaData, boolean save);

    public Tileset getTileset(String tilesetName);

}
