package com.torrerio.android.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 地图服务上的一个图层。url 为服务上地图的地址（例如 http://host/maps/World），{url}.json
 * 给出图层的范围、坐标系与可见比例尺，可见比例尺即各层级的分辨率。由 MapView 显示。
 */
public class LayerView {

	private static final String TAG = "com.torrerio.android.maps.layerview";
	/**
	 * The dpi at which the map service turns scales into resolutions: a scale of 1:n is n * 0.0254 /
	 * 96 metres per pixel.
	 */
	private static final double DPI = 96;

	MapView mapView;
	private final String url;
	private BoundingBox bounds = new BoundingBox(new Point2D(0, 0), new Point2D(0, 0));
	private CRS crs = new CRS();
	/**
	 * Metres per pixel of each level, coarsest first; null until the layer has loaded.
	 */
	private double[] resolutions;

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
	 * Reads {url}.json off the main thread; on the main thread the layer then takes what it read
	 * and tells its map view.
	 */
	void load() {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					final LayerView loaded = new LayerView(url);
					loaded.readContent(new JSONObject(new String(read(url + ".json"), "UTF-8")));
					main.post(new Runnable() {
						public void run() {
							bounds = loaded.bounds;
							crs = loaded.crs;
							resolutions = loaded.resolutions;
							if (mapView != null) {
								mapView.onLayerLoaded(LayerView.this);
							}
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "The layer at " + url + " cannot be read", e);
				}
			}
		}).start();
	}

	private void readContent(JSONObject content) throws JSONException {
		JSONObject leftBottom = content.getJSONObject("bounds").getJSONObject("leftBottom");
		JSONObject rightTop = content.getJSONObject("bounds").getJSONObject("rightTop");
		bounds = new BoundingBox(new Point2D(leftBottom.getDouble("x"), rightTop.getDouble("y")),
				new Point2D(rightTop.getDouble("x"), leftBottom.getDouble("y")));
		JSONObject prjCoordSys = content.getJSONObject("prjCoordSys");
		crs.type = prjCoordSys.optString("type");
		crs.coordUnit = prjCoordSys.optString("coordUnit");
		JSONObject spheroid = prjCoordSys.optJSONObject("spheroid");
		crs.datumAxis = spheroid == null ? 0 : spheroid.optDouble("axis", 0);
		JSONArray visibleScales = content.getJSONArray("visibleScales");
		double[] scales = new double[visibleScales.length()];
		for (int i = 0; i < scales.length; i++) {
			scales[i] = visibleScales.getDouble(i);
		}
		// Smallest scale first, so level 0 is the coarsest.
		scales = MathUtils.distinctValues(scales);
		resolutions = new double[scales.length];
		for (int i = 0; i < scales.length; i++) {
			resolutions[i] = 0.0254 / (DPI * scales[i]);
		}
	}

	static byte[] read(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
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
