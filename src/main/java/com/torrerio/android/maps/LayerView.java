package com.torrerio.android.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 地图服务上的一个图层。url 为服务上地图的地址（例如 http://host/maps/World），{url}.json
 * 给出图层的范围、坐标系与可见比例尺，可见比例尺即各层级的分辨率。由 MapView 显示：画出当前层级
 * 覆盖视图的瓦片，瓦片为 {url}/image.png 在瓦片范围内的 256 x 256 图片，先从 TileCacher
 * （内存、数据库、离线瓦片包）取，缺少的在后台从服务加载。
 */
public class LayerView implements TileListener {

	private static final String TAG = "com.torrerio.android.maps.layerview";
	/**
	 * The dpi at which the map service turns scales into resolutions: a scale of 1:n is n * 0.0254 /
	 * 96 metres per pixel.
	 */
	private static final double DPI = 96;
	private static final int TILE_SIZE = 256;

	MapView mapView;
	private final String url;
	private BoundingBox bounds = new BoundingBox(new Point2D(0, 0), new Point2D(0, 0));
	private CRS crs = new CRS();
	/**
	 * Metres per pixel of each level, coarsest first; null until the layer has loaded. Set last,
	 * after the bounds and the CRS.
	 */
	private volatile double[] resolutions;
	TileCacher cacher;
	/**
	 * Cache keys of the tiles being loaded.
	 */
	final Set<String> loading = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Tiles in flight. Only the main thread touches this count (draw, and the posted runnables),
	 * so it has no lock.
	 */
	private int pending;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Two threads read the JSON and the tiles. The queue is unbounded, so no fetch is ever
	 * rejected.
	 */
	private final ThreadPoolExecutor loader = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * 坐标系：类型、坐标单位及椭球长半轴。
	 */
	public static class CRS {
		/**
		 * The spheroid's semi-major axis in metres; 0 when the service gives none.
		 */
		public double datumAxis;
		String type;
		String coordUnit;
	}

	/**
	 * @param url 地图服务上地图的地址，例如 http://127.0.0.1:8090/maps/World
	 */
	public LayerView(String url) {
		this.url = url;
	}

	/**
	 * Makes the tile cacher, and reads {url}.json off the main thread; then the map view hears of
	 * it on the main thread.
	 */
	void load() {
		// The two threads end after 10 seconds idle, so an idle layer holds no threads.
		loader.allowCoreThreadTimeOut(true);
		cacher = new TileCacher(mapView.getContext());
		// getExternalFilesDir returns null when shared storage is unavailable.
		TileDatabase.getInstance().setFolder(mapView.getContext().getExternalFilesDir(null));
		loader.execute(new Runnable() {
			public void run() {
				try {
					// Any failure, including bad JSON, is only logged. The layer then stays
					// unloaded and draws nothing.
					readContent(new JSONObject(new String(read(url + ".json"), "UTF-8")));
					// The map view is touched only on the main thread.
					main.post(new Runnable() {
						public void run() {
							mapView.onLayerLoaded(LayerView.this);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "The layer at " + url + " cannot be read", e);
				}
			}
		});
	}

	/**
	 * Draws the tiles of the current level that cover the view, and has those it lacks loaded.
	 */
	void draw(Canvas canvas) {
		// Nothing draws until this layer's JSON and the base layer's projection are in.
		if (!isLoaded() || mapView.getProjection() == null) {
			return;
		}
		Projection projection = mapView.getProjection();
		// The view on the level's pixels: a turned map shows the box around the turned view.
		Rect view = new Rect(0, 0, mapView.getViewWidth(), mapView.getViewHeight());
		projection.mapRect(view);
		Point corner = projection.getConverter().pixelToScreen(0, 0, null);
		view.offset(corner.x, corner.y);
		// intersect clips view to the level's pixel rect. With no overlap there is nothing to
		// draw.
		if (!view.intersect(projection.getConverter().getViewRect())) {
			return;
		}
		// Tile rows and columns covering view, e.g. left 300 to right 800 gives columns 1, 2 and 3
		// (pixels 256 to 1023).
		for (int y = view.top / TILE_SIZE; y * TILE_SIZE < view.bottom; y++) {
			for (int x = view.left / TILE_SIZE; x * TILE_SIZE < view.right; x++) {
				Tile tile = newTile(x, y);
				// Only the memory cache is read while drawing. The db, the packages and the
				// network are left to fetch, off the main thread.
				Tile cached = cacher.getCache(TileCacher.CacheType.MEMORY).get(tile);
				if (cached != null && cached.getBitmap() != null) {
					// Level pixel minus where level pixel (0, 0) sits on screen, e.g. column 2
					// with corner.x 100 draws at 412.
					int left = x * TILE_SIZE - corner.x;
					int top = y * TILE_SIZE - corner.y;
					canvas.drawBitmap(cached.getBitmap(), null,
							new Rect(left, top, left + TILE_SIZE, top + TILE_SIZE), null);
				} else {
					fetch(tile);
				}
			}
		}
	}

	/**
	 * The tile (x, y) of the current level: its URL asks the service for the tile's bounds.
	 */
	Tile newTile(int x, int y) {
		MapProjection converter = mapView.getProjection().getConverter();
		Point corner = converter.pixelToScreen(0, 0, null);
		Point2D leftTop = converter.screenToGeo(x * TILE_SIZE - corner.x, y * TILE_SIZE - corner.y);
		Point2D rightBottom = converter.screenToGeo((x + 1) * TILE_SIZE - corner.x,
				(y + 1) * TILE_SIZE - corner.y);
		// The service takes leftBottom and rightTop. Left and top come from leftTop, right and
		// bottom from rightBottom.
		String viewBounds = "{\"leftBottom\":{\"x\":" + leftTop.getX() + ",\"y\":" + rightBottom.getY()
				+ "},\"rightTop\":{\"x\":" + rightBottom.getX() + ",\"y\":" + leftTop.getY() + "}}";
		String tileUrl;
		try {
			tileUrl = url + "/image.png?width=" + TILE_SIZE + "&height=" + TILE_SIZE + "&viewBounds="
					+ URLEncoder.encode(viewBounds, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this is not reached.
			throw new IllegalStateException(e);
		}
		Tile tile = new Tile(x, y, x * TILE_SIZE, y * TILE_SIZE, mapView.getZoomLevel(), url, tileUrl);
		tile.setUrl(tileUrl);
		return tile;
	}

	/**
	 * Off the main thread: takes the tile from the cacher (db or offline package), else from the
	 * service into the cacher; then keeps it in memory and tells the listener on the main thread.
	 */
	private void fetch(final Tile tile) {
		// A tile already loading is not queued twice. Its key leaves the set on the main thread
		// once its load ends.
		if (!loading.add(tile.getCacheKey())) {
			return;
		}
		// onLoadStart fires for the first tile in flight, and onLoadEnd when the count falls back
		// to zero.
		if (pending++ == 0) {
			onLoadStart();
		}
		loader.execute(new Runnable() {
			public void run() {
				boolean loaded = false;
				try {
					Tile found = cacher.get(tile);
					if (found == null || !found.hasContent()) {
						tile.setData(read(tile.getUrl()));
						tile.setBitmap(decode(tile));
						// Decoding comes first, so bytes that are not an image never reach the
						// cacher.
						cacher.put(tile);
					} else {
						found.setBitmap(decode(found));
						cacher.getCache(TileCacher.CacheType.MEMORY).put(found);
					}
					loaded = true;
				} catch (IOException e) {
					Log.w(TAG, "The tile at " + tile.getUrl() + " cannot be loaded", e);
				} finally {
					final boolean done = loaded;
					// The set, the count and the listener calls all run on the main thread.
					main.post(new Runnable() {
						public void run() {
							loading.remove(tile.getCacheKey());
							if (done) {
								onTileLoaded(tile);
							} else {
								onLoadFailed();
							}
							if (--pending == 0) {
								onLoadEnd();
							}
						}
					});
				}
			}
		});
	}

	private static Bitmap decode(Tile tile) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeByteArray(tile.getData(), 0, tile.getData().length);
		// decodeByteArray returns null for bytes it cannot decode. This turns that into an
		// IOException, which fetch counts as a failure.
		if (bitmap == null) {
			throw new IOException("Not an image: " + tile.getUrl());
		}
		return bitmap;
	}

	public void onLoadStart() {
		Log.d(TAG, "Loading tiles of " + url);
	}

	/**
	 * Draws the map again with the tile.
	 */
	public void onTileLoaded(Tile tile) {
		mapView.invalidate();
	}

	public void onLoadEnd() {
		Log.d(TAG, "Tiles of " + url + " loaded");
	}

	public void onLoadFailed() {
		Log.d(TAG, "A tile of " + url + " failed");
	}

	private void readContent(JSONObject content) throws JSONException {
		JSONObject leftBottom = content.getJSONObject("bounds").getJSONObject("leftBottom");
		JSONObject rightTop = content.getJSONObject("bounds").getJSONObject("rightTop");
		// The service's leftBottom and rightTop become leftTop (leftBottom's x, rightTop's y) and
		// rightBottom.
		bounds = new BoundingBox(new Point2D(leftBottom.getDouble("x"), rightTop.getDouble("y")),
				new Point2D(rightTop.getDouble("x"), leftBottom.getDouble("y")));
		JSONObject prjCoordSys = content.getJSONObject("prjCoordSys");
		crs.type = prjCoordSys.optString("type");
		crs.coordUnit = prjCoordSys.optString("coordUnit");
		JSONObject spheroid = prjCoordSys.optJSONObject("spheroid");
		// A missing spheroid or axis leaves datumAxis at 0.
		crs.datumAxis = spheroid == null ? 0 : spheroid.optDouble("axis", 0);
		JSONArray visibleScales = content.getJSONArray("visibleScales");
		double[] scales = new double[visibleScales.length()];
		for (int i = 0; i < scales.length; i++) {
			scales[i] = visibleScales.getDouble(i);
		}
		// Smallest scale first, so level 0 is the coarsest.
		scales = MathUtils.distinctValues(scales);
		double[] levels = new double[scales.length];
		for (int i = 0; i < scales.length; i++) {
			// For a scale of 1:n given as 1/n: 0.0254 / (96 * scale), e.g. 1/1000000 gives about
			// 264.6 metres per pixel.
			levels[i] = 0.0254 / (DPI * scales[i]);
		}
		// The volatile write comes after the bounds and the CRS, so a thread that sees isLoaded()
		// true also sees them.
		resolutions = levels;
	}

	static byte[] read(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole body is held in memory.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// Runs even when the request fails. getInputStream throws an IOException for an HTTP
			// error status.
			connection.disconnect();
		}
	}

	public boolean isLoaded() {
		return resolutions != null;
	}

	double[] getResolutions() {
		return resolutions;
	}

	public BoundingBox getBounds() {
		return bounds;
	}

	public CRS getCRS() {
		return crs;
	}

	/**
	 * Whether the layer's coordinate system is longitude and latitude.
	 */
	public boolean isLatLonCRS() {
		return "SPATIALREF_EARTH_LONGITUDE_LATITUDE".equals(crs.type);
	}

	/**
	 * Whether the coordinates are degrees on the datum's spheroid, so that a length in metres
	 * turns into degrees through datumAxis.
	 */
	public boolean hasDatum() {
		return "DEGREE".equals(crs.coordUnit);
	}
}
