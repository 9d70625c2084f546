/*
 * Builds tile caches backed by a tile source. Each cache gets its TileSource from the shared
 * TileSourceContainer when it is created, passing itself as holder, and hands it back on dispose.
 * Reads and writes turn the request's map parameter and output option into MetaData, find the
 * matching tileset, and address the tile from the view bounds, viewer and tile version. Clearing
 * and listing walk every tileset whose metadata names the map. A cache with no tile source returns
 * null, does nothing, or returns an empty result.
 */
package com.torrerio.services.components.tilecache;

import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.tilesource.MetaData;
import com.torrerio.services.tilesource.PutTileFailedException;
import com.torrerio.services.tilesource.Tile;
import com.torrerio.services.tilesource.TileSource;
import com.torrerio.services.tilesource.TileSourceContainer;
import com.torrerio.services.tilesource.TileSourceInfo;
import com.torrerio.services.tilesource.Tileset;
import com.torrerio.services.tilesource.TilesetInfo;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.cal10n.LocLogger;

/**
 * 创建把瓦片保存在瓦片数据源中的缓存；数据源由 TileSourceContainer 按数据源信息打开。
 */
public class DefaultTileCacheFactory<T extends TileSourceInfo> implements TileCacheFactory<T> {

    /**
     * Logger whose messages come from the TileSource resource bundle; here it reports only failed
     * tile writes.
     */
    private static LocLogger logger = LogUtil.getLocLogger(DefaultTileCacheFactory.class,
            new ResourceManager("resource/TileSource"));

    @Override
    public TileCache<T> newInstance(T tileSourceInfo) {
        return new TileSourceCache(tileSourceInfo);
    }

    /**
     * Inner (non-static) class, so it shares the factory's T and its logger.
     */
    private class TileSourceCache implements TileCache<T> {

        /**
         * Null when the container gave no source, and set to null again after dispose; every
         * method checks it first.
         */
        private TileSource<T> tileSource;

        TileSourceCache(T tileSourceInfo) {
            // Null when the tile source cannot be connected; the cache then holds nothing.
            this.tileSource = TileSourceContainer.getInstance().get(tileSourceInfo, this);
        }

        @Override
        public byte[] getImageCache(MapParameter mapParameter, ImageOutputOption option) {
            if (tileSource == null) {
                return null;
            }
            MetaData metaData = MetaData.from(mapParameter, option);
            // Passing false makes this a lookup only, so a read never creates or extends a
            // tileset.
            Tileset tileset = tileSource.getTileset(metaData, false);
            // The tile key is built from the view bounds, viewer and tile version; if no tileset
            // or no tile comes back, the result is a cache miss.
            Tile tile = metaData.tile(mapParameter.viewBounds, mapParameter.viewer, mapParameter.tileversion);
            if (tileset == null || tile == null) {
                return null;
            }
            return tileset.get(tile);
        }

        @Override
        public void cacheImage(MapParameter mapParameter, ImageOutputOption option, byte[] imageData) {
            if (tileSource == null) {
                return;
            }
            MetaData metaData = MetaData.from(mapParameter, option);
            // Passing true lets the source create the tileset or append missing resolutions; a
            // null result means that failed, and the image is simply not stored.
            Tileset tileset = tileSource.getTileset(metaData, true);
            Tile tile = metaData.tile(mapParameter.viewBounds, mapParameter.viewer, mapParameter.tileversion);
            if (tileset == null || tile == null) {
                return;
            }
            // A failed write is only logged as a warning, so caching never makes the map request
            // itself fail.
            try {
                tileset.put(tile, imageData);
            } catch (PutTileFailedException e) {
                logger.warn(e.getMessage(), e);
            }
        }

        @Override
        public void clear(String mapName, Rectangle2D bounds) {
            // With null bounds every tile of each matching tileset is deleted; otherwise each
            // tileset's own clear decides which tiles fall in the bounds.
            for (Tileset tileset : tilesetsOf(mapName)) {
                if (bounds == null) {
                    tileset.deleteAll();
                } else {
                    tileset.clear(bounds);
                }
            }
        }

        @Override
        public TilesetInfo[] getTilesetInfos(String mapName) {
            List<TilesetInfo> infos = new ArrayList<TilesetInfo>();
            for (Tileset tileset : tilesetsOf(mapName)) {
                // Each info wraps whatever the tileset's getMetaData returns.
                infos.add(new TilesetInfo(tileset.getMetaData()));
            }
            return infos.toArray(new TilesetInfo[infos.size()]);
        }

        /**
         * Collects the tilesets whose metadata mapName equals mapName. Tilesets without metadata
         * match nothing, a null mapName matches nothing, and a missing source gives an empty list.
         */
        private List<Tileset> tilesetsOf(String mapName) {
            List<Tileset> result = new ArrayList<Tileset>();
            if (tileSource != null) {
                for (Tileset tileset : tileSource.getTilesets()) {
                    if (tileset.getMetaData() != null && mapName != null
                            && mapName.equals(tileset.getMetaData().mapName)) {
                        result.add(tileset);
                    }
                }
            }
            return result;
        }

        @Override
        public void dispose() {
            // Removing with this as the holder gives back only this cache's registration. Setting
            // the field to null makes later calls behave as for an unconnected source and turns a
            // second dispose into a no-op.
            if (tileSource != null) {
                TileSourceContainer.getInstance().remove(tileSource, this);
                tileSource = null;
            }
        }
    }
}
