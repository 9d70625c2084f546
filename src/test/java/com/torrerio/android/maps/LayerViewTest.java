/*
 * Tests how the World map's base layer loads tiles from a local MapServiceStub. The tests cover
 * which tiles are requested, the memory and database caches, an offline tile package and a failed
 * load. Each test starts its own stub and stops it afterwards. show draws once to start the tile
 * loads, waits for them to finish, then draws again so the bitmap holds the finished tiles. Two
 * small tests also check MathUtils.distinctValues and the equality of Tile.
 */
package com.torrerio.android.maps;

import static com.torrerio.android.maps.MapViewTest.open;
import static com.torrerio.android.maps.MapViewTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.torrerio.stubs.MapServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The World map's tiles at level 0: the map is 360 x 170 px about the center of the 320 x 414
 * view, so the view shows tiles (0, 0) and (1, 0), drawn from x = -20 and 236, y = 122. The view's
 * (100, 200) shows (-60, 7), in the country Southland; (300, 200) shows (140, 7), the sea.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerViewTest {

	/**
	 * The stub's tiles are drawn in these exact colours, and the tests compare single pixels
	 * against them.
	 */
	private static final int SOUTHLAND = Color.rgb(150, 200, 120);
	private static final int SEA = Color.rgb(200, 225, 255);

	private MapServiceStub stub;
	private String url;

	@Before
	public void setUp() throws Exception {
		stub = MapServiceStub.start(0);
		url = stub.getRootUrl() + "/maps/World";
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/** Draws, waits for the tiles that the drawing asked for, and gives a second drawing. */
	private static Bitmap show(MapView mapView) throws InterruptedException {
		// The bitmap matches the view's size, so the pixel positions from the class comment can be
		// read straight off it.
		Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		LayerView layer = mapView.getBaseLayer();
		mapView.draw(new Canvas(bitmap));
		// waitFor idles the main looper between polls, letting finished loads be delivered and
		// removed from loading.
		waitFor(() -> layer.loading.isEmpty());
		// Erasing the bitmap means the second drawing shows only what is drawn now, not pixels
		// left from the first pass.
		bitmap.eraseColor(Color.TRANSPARENT);
		mapView.draw(new Canvas(bitmap));
		return bitmap;
	}

	private List<String> tileRequests() {
		List<String> tiles = new ArrayList<String>();
		for (String request : stub.getRequests()) {
			// Only tile image requests count, so other requests, such as the map's own
			// description, are left out.
			if (request.startsWith("GET /maps/World/image.png")) {
				tiles.add(request);
			}
		}
		return tiles;
	}

	@Test
	public void theExampleShowsTheTilesOfTheView() throws Exception {
		MapView mapView = open(url);
		waitFor(() -> mapView.isLoaded());
		Bitmap shown = show(mapView);
		List<String> tiles = tileRequests();
		assertEquals(2, tiles.size());
		assertTrue(tiles.get(0).contains("width=256&height=256&viewBounds="));
		assertEquals(SOUTHLAND, shown.getPixel(100, 200));
		assertEquals(SEA, shown.getPixel(300, 200));
	}

	@Test
	public void aTileSeenOnceComesFromMemoryThenFromTheDb() throws Exception {
		MapView mapView = open(url);
		waitFor(() -> mapView.isLoaded());
		show(mapView);
		LayerView layer = mapView.getBaseLayer();
		// This is the key of tile (0, 0), the tile under the view's pixel (100, 200).
		Tile tile = layer.newTile(0, 0);
		TileCache memory = layer.cacher.getCache(TileCacher.CacheType.MEMORY);
		TileCache db = layer.cacher.getCache(TileCacher.CacheType.DB);
		assertTrue(memory.contains(tile));
		assertTrue(db.contains(tile));
		// Clearing the log lets the last assertion prove that both later drawings needed no
		// request.
		stub.clearRequests();

		assertEquals(SOUTHLAND, show(mapView).getPixel(100, 200));
		// Once memory is emptied, the tile must come from the database, and reading it there puts
		// it back in memory.
		memory.clear();
		assertFalse(memory.contains(tile));
		assertEquals(SOUTHLAND, show(mapView).getPixel(100, 200));
		assertTrue(memory.contains(tile));
		assertEquals(new ArrayList<String>(), stub.getRequests());
	}

	@Test
	public void aTileInTheOfflinePackageDrawsWithoutARequest() throws Exception {
		MapView mapView = open(url);
		waitFor(() -> mapView.isLoaded());
		Tile tile = mapView.getBaseLayer().newTile(0, 0);
		Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The offline package is a SQLite file in the app's external files folder, keyed by the
		// tile's file name.
		File file = new File(mapView.getContext().getExternalFilesDir(null), TileDatabase.FILE_NAME);
		SQLiteDatabase offline = SQLiteDatabase.openOrCreateDatabase(file, null);
		offline.execSQL("CREATE TABLE tiles (file_name TEXT PRIMARY KEY, data BLOB)");
		ContentValues values = new ContentValues();
		values.put("file_name", tile.getFileName());
		values.put("data", png.toByteArray());
		offline.insert("tiles", null, values);
		offline.close();

		Bitmap shown = show(mapView);
		// Red, rather than Southland's green, shows that the tile came from the package.
		assertEquals(Color.RED, shown.getPixel(100, 200));
		assertEquals(SEA, shown.getPixel(300, 200));
		assertEquals(1, tileRequests().size());
		// The one request that remains is for tile (1, 0), so it does not carry tile (0, 0)'s
		// query string.
		assertFalse(tileRequests().get(0).contains(tile.getUrl().substring(tile.getUrl().indexOf('?') + 1)));
	}

	@Test
	public void aFailedTileIsReportedAndTheOthersStillDraw() throws Exception {
		Activity activity = (Activity) open(url).getContext();
		int[] failed = new int[1];
		MapView mapView = new MapView(activity);
		// The anonymous subclass counts each call to onLoadFailed.
		mapView.addLayer(new LayerView(url) {
			@Override
			public void onLoadFailed() {
				failed[0]++;
			}
		});
		activity.setContentView(mapView);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> mapView.isLoaded());
		show(mapView);
		LayerView layer = mapView.getBaseLayer();
		// Only tile (1, 0) leaves the cache, so after the stub stops, it is the one load that
		// fails, while (0, 0) still draws.
		layer.cacher.remove(layer.newTile(1, 0));
		stub.stop();

		Bitmap shown = show(mapView);
		assertEquals(1, failed[0]);
		assertEquals(SOUTHLAND, shown.getPixel(100, 200));
		// Nothing is drawn where the failed tile would be.
		assertEquals(Color.TRANSPARENT, shown.getPixel(300, 200));
	}

	@Test
	public void scalesOfOneAndMoreAreAllKept() {
		// The values come back sorted ascending, and the repeated 2 is dropped.
		assertArrayEquals(new double[] { 0.5, 1, 2, 4 },
				MathUtils.distinctValues(new double[] { 4, 1, 2, 0.5, 2 }), 0);
	}

	@Test
	public void tilesOfOtherSourceZoomsHaveOtherKeys() {
		Tile a = new Tile(1, 2, 256, 512, 3, url, url + "/a.png");
		Tile b = new Tile(1, 2, 256, 512, 3, url, url + "/a.png");
		// The two tiles differ only in source zoom, so this alone must make them unequal.
		a.setSourceZoom(1);
		b.setSourceZoom(2);
		assertFalse(a.equals(b));
	}
}
