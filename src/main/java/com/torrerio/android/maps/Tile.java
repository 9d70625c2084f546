/*
 * Holds one map tile: its grid position, pixel offset and zoom level, plus its fetched bytes or
 * decoded bitmap. A cache key is built from the source zoom, the scale or zoom level, the grid x
 * and y, and a file name taken from the tile URL. That key alone decides equals and hashCode, and
 * it is rebuilt whenever the scale or source zoom changes. Tiles sort by their priority field.
 */
package com.torrerio.android.maps;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 瓦片
 * 
 */
class Tile implements Comparable {

	private final int pixelX, pixelY, x, y;
	private final int zoomLevel;
	private final String key;
	private String url;
	private int priority;
	private byte[] data;
	private Bitmap bitmap;
	private Rect bounds;
	private String fileName;
	private double scale;
	/**
	 * A cached string kept in step by the constructor, setScale and setSourceZoom.
	 */
	private String cacheKey;

	private boolean useCache = true;
	
	private long tileId;

	private String format = "png";
	private int tileSize = 256;
	private int sourceZoom=-1;

	public Tile(int x, int y, int pixelX, int pixelY, int zoomLevel, String key, String tileURL) {
		this.x = x;
		this.y = y;
		this.pixelX = pixelX;
		this.pixelY = pixelY;
		this.zoomLevel = zoomLevel;
		this.key = key;
		if (tileURL != null) {
			if (tileURL.contains("/")) {
				try {
					// The file name is the URL-decoded text after the last slash, e.g.
					// ".../a%20b.png" gives "a b.png".
					fileName = URLDecoder.decode(tileURL.substring(tileURL
							.lastIndexOf("/") + 1), "utf-8");
				} catch (UnsupportedEncodingException ex) {
					fileName = tileURL.substring(tileURL.lastIndexOf("/") + 1);
				}
			} else {
				// A URL with no slash uses its hashCode text, and a null URL leaves fileName null,
				// so the key ends in "null".
				fileName = String.valueOf(tileURL.hashCode());
			}
		}
		// At this point scale is 0 and sourceZoom is -1, so the key uses the zoom level until a
		// setter rebuilds it.
		cacheKey = buildCacheKey();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getPixelX() {
		return pixelX;
	}

	public int getPixelY() {
		return pixelY;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int comparePriority(Tile tile) {
		// A lower priority sorts first.
		return this.priority - tile.priority;
	}

	public String getKey() {
		return key;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public Rect getBounds() {
		return bounds;
	}

	public void setBounds(Rect bounds) {
		this.bounds = bounds;
	}

	public String getFileName() {
		return fileName;
	}

	private String buildCacheKey() {
		StringBuilder cacheKey = new StringBuilder(24);
		// The default of -1 leaves out the source-zoom prefix.
		if(sourceZoom>0){
			cacheKey.append(sourceZoom).append("_");
		}
		if(scale>0){
			// A positive scale replaces the zoom level with its rounded reciprocal, e.g. scale
			// 0.25, x=3, y=5, file "t.png" gives "4_3_5_t.png".
			cacheKey.append(Math.round(1/scale)).append("_");	
		}else{
			cacheKey.append(getZoomLevel()).append("_");
		}
		cacheKey.append(getX()).append("_");
		cacheKey.append(getY()).append("_");
		cacheKey.append(getFileName());
		Log.d("iserver", "Tile cacheKey is " + cacheKey.toString());
		return cacheKey.toString();
	}

	public String getCacheKey() {
		return cacheKey;
	}

	@Override
	public int compareTo(Object another) {
		return comparePriority((Tile) another);
	}

	public void setTileId(long tileId) {
		this.tileId = tileId;
	}

	public boolean hasContent() {
		// Content means an unrecycled bitmap or a non-empty byte array.
		return (getBitmap() != null && !getBitmap().isRecycled())
				|| (getData() != null && getData().length > 0);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
		// The key, hashCode and equals change here, so a tile should not be changed while it sits
		// in a hash-based collection.
		cacheKey = buildCacheKey();
	}
	
	/**
	 * Rebuilds the key, so hashCode and equals change too, as with setScale.
	 */
	public void setSourceZoom(int zoom) {
		this.sourceZoom = zoom;
		cacheKey = buildCacheKey();
	}
	
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	@Override
	public int hashCode() {
		return getCacheKey().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Tile other = (Tile) obj;
		// Equality ignores url, priority, bounds and content, so tiles with the same key are
		// equal.
		return getCacheKey().equals(other.getCacheKey());
	}

	@Override
	public String toString() {
		return "Tile [id=" + this.tileId + ", pixelX=" + pixelX + ", pixelY="
				+ pixelY + ", url=" + url + ", x=" + x + ", y=" + y
				+ ", zoomLevel=" + zoomLevel + "]";
	}

}
