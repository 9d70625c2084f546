/*
 * Drives a MapImpl, whose only provider is a RestMapProvider on MapServiceStub, through its tile
 * cache, and judges each step by counting the tile pictures the stub was asked for. Each test gets
 * its own stub on a free port and its own temporary folder, so tiles cached by one test are not
 * found by another. newMap records every map it builds so stop can dispose them before the stub
 * goes down. The whole World map at 512 x 256 pixels comes to a resolution of 0.703125 degrees a
 * pixel, so 256-pixel tiles span 180 degrees.
 */
package com.torrerio.services.components.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrerio.services.components.CacheConfig;
import com.torrerio.services.components.MapConfig;
import com.torrerio.services.components.MapContext;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometryType;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.OutputFormat;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.RectifyType;
import com.torrerio.services.components.commontypes.ReturnType;
import com.torrerio.services.components.commontypes.TrackingLayer;
import com.torrerio.services.components.commontypes.Unit;
import com.torrerio.services.components.spi.MapProviderSetting;
import com.torrerio.services.providers.RestMapProviderSetting;
import com.torrerio.services.tilesource.MetaData;
import com.torrerio.services.tilesource.TilesetInfo;
import com.torrerio.services.util.TileTool;
import com.torrerio.stubs.MapServiceStub;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Map images drawn from tiles through the MBTiles tile cache, the REST map service stand-in giving the tiles.
 */
public class MapImplTileCacheTest {

    /**
     * Created anew for each test; newMap points both the provider's and the config's output path
     * here, so the cache files live in it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MapServiceStub stub;
    /**
     * Disposed in stop; a test that disposes a map itself takes it out of this list so it is not
     * disposed twice.
     */
    private final List<MapImpl> maps = new ArrayList<MapImpl>();

    @Before
    public void startStub() throws Exception {
        // Port 0 lets the system choose a free port, which getRootUrl then reports.
        stub = MapServiceStub.start(0);
    }

    @After
    public void stop() {
        for (MapImpl map : maps) {
            map.dispose();
        }
        stub.stop();
    }

    /**
     * Caching is on in the config, tiles are kept under the test folder, and caches is empty when
     * no CacheConfig is given; each CacheConfig names a map and the scales to cache for it.
     */
    private MapImpl newMap(CacheConfig... caches) {
        RestMapProviderSetting setting = new RestMapProviderSetting();
        setting.restServiceRootURL = stub.getRootUrl();
        setting.setOutputPath(folder.getRoot().getPath());
        MapConfig config = new MapConfig();
        config.setUseCache(true);
        config.setOutputPath(folder.getRoot().getPath());
        config.setCacheConfigs(caches);
        MapContext context = new MapContext();
        context.setConfig(config);
        context.setMapProviderSettings(Collections.<MapProviderSetting>singletonList(setting));
        MapImpl map = new MapImpl(context);
        map.setComponentContext(context);
        maps.add(map);
        return map;
    }

    /** The whole map World in a 512 x 256 image. */
    private static MapParameter request(MapImpl map) throws Exception {
        // Starts from the map's own default parameter and sets the view to the full map bounds,
        // which BYVIEWBOUNDS uses in place of a center and scale.
        MapParameter parameter = map.getDefaultMapParameter("World");
        parameter.viewBounds = new Rectangle2D(parameter.bounds);
        parameter.viewer = new Rectangle(0, 0, 512, 256);
        parameter.rectifyType = RectifyType.BYVIEWBOUNDS;
        // BINARY puts the picture's bytes in imageData, which the tests decode and compare byte
        // for byte.
        parameter.returnType = ReturnType.BINARY;
        parameter.cacheEnabled = true;
        return parameter;
    }

    private long tileRequests() {
        // Only paths with /image.png are counted, so other calls such as maps.json or map content
        // requests leave the count alone.
        return stub.getRequests().stream().filter(r -> r.contains("/image.png")).count();
    }

    @Test
    public void secondImageComesFromTheCache() throws Exception {
        MapImpl map = newMap();
        MapImage first = map.getMapImage(request(map), new ImageOutputOption(OutputFormat.PNG));
        // Kept so the later draws can be shown to add no tile request.
        long asked = tileRequests();
        assertTrue(asked > 0);
        BufferedImage image = TileTool.getBufferedImageFromBytes(first.imageData);
        assertEquals(512, image.getWidth());
        assertEquals(256, image.getHeight());

        // The same request again must be served from the cache: the tile count stays put and the
        // bytes match exactly.
        MapImage second = map.getMapImage(request(map), new ImageOutputOption(OutputFormat.PNG));
        assertEquals(asked, tileRequests());
        assertArrayEquals(first.imageData, second.imageData);

        // the default output option gives the same PNG
        MapImage byDefault = map.getMapImage(request(map), new ImageOutputOption());
        assertArrayEquals(first.imageData, byDefault.imageData);
    }

    @Test
    public void highlightedImageIsDrawnButNotCached() throws Exception {
        MapImpl map = newMap();
        map.getMapImage(request(map), new ImageOutputOption(OutputFormat.PNG));
        // Counted after an ordinary draw, so the highlight draw can be shown to add no tileset.
        int tilesets = map.getTilesetInfos("World").length;

        MapParameter highlighted = request(map);
        highlighted.trackingLayer = new TrackingLayer();
        Geometry target = new Geometry();
        target.type = GeometryType.POINT;
        // At 360 degrees over 512 pixels (0.703125 a pixel), x 100 lies (100 + 180) / 0.703125 ≈
        // 398 pixels from the left, and y 0 falls on the middle row, 128, which is the pixel read
        // below.
        target.points = new Point2D[]{new Point2D(100, 0)};
        highlighted.trackingLayer.highlightTargets.add(target);
        MapImage tracking = map.getTrackingLayerImage(highlighted, new ImageOutputOption(OutputFormat.PNG));
        BufferedImage image = TileTool.getBufferedImageFromBytes(tracking.imageData);
        // The mask drops the alpha byte so only the red, green and blue bytes are compared.
        assertEquals(0xFF00FF, image.getRGB(398, 128) & 0xFFFFFF);
        assertEquals(tilesets, map.getTilesetInfos("World").length);
    }

    @Test
    public void cacheScalesJoinTheVisibleScales() throws Exception {
        CacheConfig cache = new CacheConfig();
        cache.mapName = "World";
        // Given out of order; the visible scales come back sorted ascending.
        cache.scales = new double[]{1e-8, 3e-9};
        MapImpl map = newMap(cache);
        // the stand-in's World has its visible scales off: the cache scales become its visible scales
        MapParameter parameter = request(map);
        assertTrue(parameter.visibleScalesEnabled);
        assertArrayEquals(new double[]{3e-9, 1e-8}, parameter.visibleScales, 0);

        // a scale near the cache scale is drawn from tiles at the cache scale
        parameter.viewer = new Rectangle(0, 0, 256, 256);
        parameter.center = new Point2D(10, 10);
        // 3.2e-9 is far nearer 3e-9 than 1e-8, so the 3e-9 level is the one drawn.
        parameter.scale = 3.2e-9;
        parameter.rectifyType = RectifyType.BYCENTERANDMAPSCALE;
        map.getMapImage(parameter, new ImageOutputOption(OutputFormat.PNG));
        double[] resolutions = map.getTilesetInfos("World")[0].metaData.resolutions;
        // The tileset holds only the single level drawn so far, and its resolution is that of
        // 3e-9, not of the asked 3.2e-9.
        assertEquals(1, resolutions.length);
        assertEquals(TileTool.scaleToResolution(96, 3e-9, Unit.DEGREE), resolutions[0], 1e-12);
    }

    @Test
    public void clearCacheDropsOnlyTheTilesInTheBounds() throws Exception {
        MapImpl map = newMap();
        // two tiles of 180 degrees: x -180..0 and 0..180, from y 85 down
        MapImage first = map.getMapImage(request(map), new ImageOutputOption(OutputFormat.PNG));
        // The whole map is two tiles, so the first draw asks for exactly two.
        assertEquals(2, tileRequests());

        // These bounds lie inside the left tile only, so only that tile is dropped and the redraw
        // fetches just one.
        map.clearCache(new Rectangle2D(-100, 0, -90, 10));
        map.getMapImage(request(map), new ImageOutputOption(OutputFormat.PNG));
        assertEquals(3, tileRequests());
        // The last request's URL-encoded view carries x -180, the left edge of the left tile.
        assertTrue(stub.getRequests().get(stub.getRequests().size() - 1).contains("%22x%22%3A-180"));

        // This overload also takes the request and output option; the bounds, x 90 to 100, lie in
        // the right tile only.
        map.clearCache(new Rectangle2D(90, 0, 100, 10), request(map), new ImageOutputOption(OutputFormat.PNG));
        MapImage last = map.getMapImage(request(map), new ImageOutputOption(OutputFormat.PNG));
        assertEquals(4, tileRequests());
        // x 180 is the right tile's right edge; the encoded %3A180 cannot match -180, where a
        // minus follows the colon.
        assertTrue(stub.getRequests().get(stub.getRequests().size() - 1).contains("%22x%22%3A180"));
        // Refetched tiles give output identical to the first draw.
        assertArrayEquals(first.imageData, last.imageData);
    }

    @Test
    public void tilesetInfosAndTheCacheAfterDispose() throws Exception {
        MapImpl map = newMap();
        MapImage first = map.getMapImage(request(map), new ImageOutputOption(OutputFormat.PNG));
        TilesetInfo[] infos = map.getTilesetInfos("World");
        assertEquals(1, infos.length);
        MetaData metaData = infos[0].metaData;
        assertEquals("World", metaData.mapName);
        assertEquals(256, metaData.tileWidth);
        // 360 degrees over 512 pixels gives 0.703125 degrees a pixel, the one level drawn.
        assertArrayEquals(new double[]{0.703125}, metaData.resolutions, 1e-12);
        // The bounds are the map's own, 170 degrees high, although the tiles span 180.
        assertEquals(new Rectangle2D(-180, -85, 180, 85), metaData.bounds);
        // A map with no tileset gives an empty array, not null.
        assertEquals(0, map.getTilesetInfos("City").length);

        // the disposed map lets its tile source go; a new one opens the tiles kept in the folder
        map.dispose();
        // Removed so stop does not dispose it a second time.
        maps.remove(map);
        // Once disposed, the map reports no tilesets at all.
        assertEquals(0, map.getTilesetInfos("World").length);
        MapImpl again = newMap();
        // Before drawing anything the new map already lists the World tileset with the same id,
        // found in the folder.
        assertEquals(metaData.getTileId(), again.getTilesetInfos("World")[0].metaData.getTileId());
        // Cleared so that only the new map's draw is counted.
        stub.clearRequests();
        MapImage second = again.getMapImage(request(again), new ImageOutputOption(OutputFormat.PNG));
        // No tile request at all: every tile was read from the folder.
        assertEquals(0, tileRequests());
        assertArrayEquals(first.imageData, second.imageData);
    }
}
