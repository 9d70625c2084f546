/*
 * Joins a memory cache, a database cache and a read-only SQLite cache behind one TileCache.
 * Lookups fall through memory, then database, then SQLite. Writes, removal and clearing touch only
 * memory and database. The memory cache is sized from the screen and rebuilt only when a larger
 * size is needed.
 */
package com.torrerio.android.maps;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Display;

/**
 * 
 * 保留了一个memorycache、一个DbCache及一个sqlite缓存
 * 
 */
class TileCacher implements TileCache {

	private int cacheSize = 0;

	private TileCache memoryCache;
	private TileCache dbCache;
	private TileCache sqliteCache;

	/**
	 * The context must be an Activity, because the display size is read through its window
	 * manager. resizeCache creates the memory cache before the other two.
	 */
	public TileCacher(Context context) {

		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();

		int screenHeight = display.getHeight();
		int screenWidth = display.getWidth();

		resizeCache(screenHeight, screenWidth);

		this.dbCache = new DbTileCache(context, true);
		this.sqliteCache = new SqliteTileCache();
	}

	/**
	 * ALL returns this combined cache, and an unlisted type yields null.
	 */
	public TileCache getCache(CacheType type) {
		if (CacheType.DB == type)
			return dbCache;
		else if (CacheType.MEMORY == type) {
			Log.d("iserver", "memory");
			return memoryCache;
		}
		else if(CacheType.SQLITE == type){
			Log.d("iserver", "SQLITE");
			return sqliteCache;
		}
		else if (CacheType.ALL == type)
			return this;
		else
			return null;
	}

	public void put(Tile tile) {
		memoryCache.put(tile);

		dbCache.put(tile);
	}
	/**
	 * 先从memory中查找，若未查找到，再从db中查找，若仍未查找到，再从sqlite中查找。
	 */
	@Override
	public Tile get(Tile template) {
		Log.d("iserver", "memory getTile开始");
		Tile copy = memoryCache.get(template);
		Log.d("iserver", "memory getTile结束");
		
		// A hit needs a bitmap or data, so an empty tile counts as a miss and falls through to the
		// next cache.
		if (copy == null || ((copy.getBitmap() == null) && (copy.getData() == null))) {
			copy = dbCache.get(template);
		}
		if (copy == null || ((copy.getBitmap() == null) && (copy.getData() == null))) {
			Log.d("iserver", "sqliteTileCache getTile开始");
			copy = sqliteCache.get(template);
		}
		Log.d("iserver", "TileCacher getTile结束");
		return copy;
	}

	public void remove(Tile template) {
		getCache(CacheType.MEMORY).remove(template);
		getCache(CacheType.DB).remove(template);
		// Removal also recycles the template's bitmap, so it cannot be drawn afterwards.
		if (template.getBitmap() != null && !template.getBitmap().isRecycled()) {
			template.getBitmap().recycle();
		}
	}

	public boolean contains(Tile template) {
		return ((getCache(CacheType.MEMORY).contains(template)) || (getCache(
				CacheType.DB).contains(template)));
	}

	public void clear() {
		getCache(CacheType.MEMORY).clear();
		getCache(CacheType.DB).clear();
	}

	/**
	 * Both fields are nulled, so close must be the last call on this instance.
	 */
	public void close() {
		dbCache.close();
		dbCache = null;

		memoryCache.close();
		memoryCache = null;
	}

	public void resizeCache(int screenHeight, int screenWidth) {
		// Example: a 1080 x 1920 screen gives 16 * (4 + 2) * (7 + 2) = 864 tiles.
		int newCacheSize = 16 * (screenWidth / 256 + 2) * (screenHeight / 256 + 2);
		// Only growth rebuilds the cache, and rebuilding closes the old memory cache, discarding
		// its tiles.
		if (newCacheSize > cacheSize) {
			synchronized (this) {
				Log.d("com.torrerio.android.maps.tilecacher",
						"setting cache size to:" + newCacheSize);
				cacheSize = newCacheSize;
				if (memoryCache != null) {
					memoryCache.close();
				}
				memoryCache = new MemoryTileCache(cacheSize);
			}
		}
	}

	public enum CacheType {
		DB, MEMORY,SQLITE, ALL
	}
}
