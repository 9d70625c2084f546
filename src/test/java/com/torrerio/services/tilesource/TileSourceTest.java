/*
 * Builds MBTiles tile sources on temporary folders, mostly through the process-wide
 * TileSourceContainer, where a source is taken and given back under an owner object. What survives
 * a remove followed by a new get is only what the files on disk hold, which is how persistence is
 * checked. The metaData helper fixes a 1024 by 1024 square with 256-pixel tiles, four by four at
 * resolution 1, and tiles are addressed by column, row, resolution and version.
 */
package com.torrerio.services.tilesource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrerio.services.components.commontypes.OutputFormat;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.TileMatrix;
import com.torrerio.services.util.Tool;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TileSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A singleton shared by every test, so each test gives back its sources with remove and the
     * same owner it used in get.
     */
    private final TileSourceContainer container = TileSourceContainer.getInstance();

    /** A 1024 x 1024 map at the resolution with its origin at (originX, 1024), the top left corner for originX 0. */
    private static MetaData metaData(double resolution, double originX) {
        return new MetaData("World", 256, 256, OutputFormat.PNG, false, new double[]{resolution},
                new double[]{resolution * 4000}, new Point2D(originX, 1024), null, "17", new Rectangle2D(0, 0, 1024, 1024));
    }

    private static byte[] bytes(String text) {
        return text.getBytes();
    }

    @Test
    public void putGetDeleteAppendAndReopen() throws Exception {
        MbtilesTileSourceInfo info = new MbtilesTileSourceInfo();
        info.setOutputPath(folder.getRoot().getPath());
        TileSource<MbtilesTileSourceInfo> source = container.get(info, this);
        // With create false a missing tileset gives null instead of being made.
        assertNull(source.getTileset(metaData(1, 0), false));
        Tileset tileset = source.getTileset(metaData(1, 0), true);
        assertEquals(Tool.getMbtilesNameFromMetadata("World", "png", 256, 256, "17", false), tileset.getName());

        // (0, 0) and (3, 3) are the top-left and bottom-right tiles of the four by four grid.
        Tile a = new Tile(0, 0, 1, null);
        Tile b = new Tile(3, 3, 1, null);
        tileset.put(a, bytes("a"));
        tileset.put(b, bytes("b"));
        // A copy of the tile finds the same entry, so lookup goes by value, not identity.
        assertArrayEquals(bytes("a"), tileset.get(new Tile(a)));
        assertTrue(tileset.exists(b));
        assertFalse(tileset.exists(new Tile(1, 0, 1, null)));
        // a resolution the tileset lacks is refused, then appended; another origin cannot be appended
        try {
            // The tileset only has resolution 1, so a put at 2 throws until that level is
            // appended.
            tileset.put(new Tile(0, 0, 2, null), bytes("c"));
            throw new AssertionError("put at a missing resolution");
        } catch (PutTileFailedException expected) {
        }
        // Origin x 512 shifts the grid, so the existing tileset cannot take it and null comes
        // back.
        assertNull(source.getTileset(metaData(2, 512), true));
        // Same origin: resolution 2 is appended to the existing tileset, which is returned.
        assertEquals(tileset, source.getTileset(metaData(2, 0), true));
        assertArrayEquals(new double[]{1, 2}, tileset.getMetaData().resolutions, 0);
        // The appended level's denominator is 2 × 4000 = 8000.
        assertArrayEquals(new double[]{4000, 8000}, tileset.getMetaData().scaleDenominators, 1e-9);
        tileset.put(new Tile(0, 0, 2, null), bytes("c"));
        tileset.delete(Collections.singletonList(a));
        assertNull(tileset.get(a));

        // the tiles and the appended levels outlive the tile source
        container.remove(source, this);
        Object other = new Object();
        // Another owner after the remove gets a newly opened source, not the old object.
        TileSource<MbtilesTileSourceInfo> reopened = container.get(info, other);
        assertNotSame(source, reopened);
        // Looked up by name, the reopened tileset still lists both levels and the tiles put
        // earlier, apart from a, which was deleted.
        Tileset again = reopened.getTileset(tileset.getName());
        assertArrayEquals(new double[]{1, 2}, again.getMetaData().resolutions, 0);
        assertArrayEquals(bytes("b"), again.get(b));
        assertArrayEquals(bytes("c"), again.get(new Tile(0, 0, 2, null)));
        again.deleteAll();
        assertFalse(again.exists(b));
        container.remove(reopened, other);
    }

    @Test
    public void versionsRenewOnlyTheirUpdate() throws Exception {
        MbtilesTileSourceInfo info = new MbtilesTileSourceInfo();
        info.setOutputPath(new File(folder.getRoot(), "sqlite").getPath());
        TileSource<MbtilesTileSourceInfo> source = container.get(info, this);
        Tileset tileset = source.getTileset(metaData(1, 0), true);
        Tile a = new Tile(0, 0, 1, null);
        Tile b = new Tile(3, 3, 1, null);
        tileset.put(a, bytes("a0"));
        tileset.put(b, bytes("b0"));

        // version 1 updates a part of tile a (x 0..256, y 768..1024) at every resolution
        VersionUpdate update = new VersionUpdate();
        // Tile b, at x 768..1024 and y 0..256, lies outside these bounds, so only a is renewed.
        update.bounds = new Rectangle2D(10, 800, 20, 810);
        TileVersion v1 = tileset.createTileVersion("roads", "tester", update);
        assertNull(v1.parent);
        // After the version is made the renewed tile reads as missing until it is put again, while
        // b still reads as before.
        assertNull(tileset.get(a));
        assertArrayEquals(bytes("b0"), tileset.get(b));
        tileset.put(a, bytes("a1"));
        assertArrayEquals(bytes("a1"), tileset.get(a));
        // An empty version string reads the tile as it was before any version.
        assertArrayEquals(bytes("a0"), tileset.get(new Tile(0, 0, 1, "")));

        // A version with no update renews nothing: a still reads a1 through the parent v1.
        TileVersion v2 = tileset.createTileVersion("labels", "tester", null);
        assertEquals(Arrays.asList(v1, v2), tileset.getVersions());
        assertEquals(v1.name, v2.parent);
        assertArrayEquals(bytes("a1"), tileset.get(a));
        // Deleting a at v1 also makes it missing for the tile with no version.
        tileset.delete(Collections.singletonList(new Tile(0, 0, 1, v1.name)));
        assertFalse(tileset.exists(a));
        // b, never renewed, is still read at v2.
        assertArrayEquals(bytes("b0"), tileset.get(new Tile(3, 3, 1, v2.name)));
        container.remove(source, this);
    }

    @Test
    public void typeWithoutProviderFailsToConnect() {
        // No source is provided for these types: connect reports false and the container gives
        // null instead of throwing.
        assertFalse(new TileSource<TileSourceInfo>().connect(new TileSourceInfo(TileSourceType.FastDFS)));
        assertNull(container.get(new TileSourceInfo(TileSourceType.Hazelcast), this));
    }

    @Test
    public void equalObjectsHashAlike() {
        Set<Tile> tiles = new HashSet<Tile>();
        // 0.1 + 0.2 is 0.30000000000000004 as a double, yet this tile must equal and hash like the
        // one at 0.3.
        tiles.add(new Tile(1, 2, 0.1 + 0.2, null));
        assertTrue(tiles.contains(new Tile(1, 2, 0.3, null)));
        // tilesets on another origin lie on another grid
        assertFalse(metaData(1, 0).equals(metaData(1, 512)));
    }

    @Test
    public void tilesOfNonSquareMetaData() {
        MetaData square = metaData(1, 0);
        // Rows run down from y 1024 in steps of 256 (1024..768, 768..512, ...); y 500..756 matches
        // none, so no tile fits.
        assertNull(square.tile(new Rectangle2D(256, 500, 512, 756), new Rectangle(0, 0, 256, 256), null));
        MetaData wide = new MetaData("World", 256, 128, OutputFormat.PNG, false, new double[]{1}, new double[]{4000},
                new Point2D(0, 1024), null, "17", new Rectangle2D(0, 0, 1024, 1024));
        // Column (256 − 0) / 256 = 1; row (1024 − 640) / 128 = 3, counted down from the origin's
        // y.
        Tile tile = wide.tile(new Rectangle2D(256, 512, 512, 640), new Rectangle(0, 0, 256, 128), null);
        assertEquals(1, tile.x);
        assertEquals(3, tile.y);
        // 1024 / 256 = 4 columns and 1024 / 128 = 8 rows.
        TileMatrix matrix = wide.getTileMatrix(1, new Rectangle2D(0, 0, 1024, 1024));
        assertEquals(4, matrix.columns);
        assertEquals(8, matrix.rows);
    }

    @Test
    public void disConnectAndDeleteCloseTheSource() throws Exception {
        MbtilesTileSourceInfo info = new MbtilesTileSourceInfo();
        info.setOutputPath(new File(folder.getRoot(), "own").getPath());
        TileSource<MbtilesTileSourceInfo> source = new TileSource<MbtilesTileSourceInfo>();
        // Built without the container, so connect and disConnect are called directly.
        assertTrue(source.connect(info));
        source.getTileset(metaData(1, 0), true);
        assertTrue(source.disConnect());
        // A disconnected source refuses to list its tilesets.
        assertThrows(IllegalStateException.class, source::getTilesets);
        assertTrue(source.connect(info));
        // The tileset made before disconnecting is found again from the files.
        assertEquals(1, source.getTilesets().length);
        source.disConnect();

        MbtilesTileSourceInfo named = new MbtilesTileSourceInfo();
        named.setOutputPath(new File(folder.getRoot(), "named").getPath());
        container.put("named", named);
        TileSource<?> opened = container.get("named", this);
        // Deleting the named entry closes the source already handed out, which the
        // IllegalStateException shows.
        container.delete("named");
        assertThrows(IllegalStateException.class, opened::getTilesets);
    }
}
