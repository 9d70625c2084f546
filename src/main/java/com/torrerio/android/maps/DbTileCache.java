package com.torrerio.android.maps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * 已加载瓦片的 SQLite 缓存，按瓦片的 cacheKey 存放瓦片数据。
 */
class DbTileCache implements TileCache {

	static final String DATABASE_NAME = "tilecache.db";

	private final SQLiteDatabase database;

	/**
	 * @param persistent true: the tiles are kept in the app's database tilecache.db and outlive the
	 *            app; false: in memory until the cache is closed
	 */
	public DbTileCache(Context context, boolean persistent) {
		// A persistent cache is a private database file of the app. Otherwise
		// SQLiteDatabase.create(null) gives an in-memory database that is lost on close.
		database = persistent ? context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null)
				: SQLiteDatabase.create(null);
		// IF NOT EXISTS keeps tiles already stored in a persistent database. cache_key is the
		// primary key, so each key has at most one row.
		database.execSQL("CREATE TABLE IF NOT EXISTS tiles (cache_key TEXT PRIMARY KEY, data BLOB NOT NULL)");
	}

	/**
	 * Fills the template's data from the cache and returns it; null when the cache lacks it.
	 */
	@Override
	public Tile get(Tile template) {
		Cursor cursor = database.query("tiles", new String[] { "data" }, "cache_key = ?",
				new String[] { template.getCacheKey() }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			// The template itself is filled and returned, so the caller's tile gains the data.
			template.setData(cursor.getBlob(0));
			return template;
		} finally {
			cursor.close();
		}
	}

	@Override
	public void put(Tile tile) {
		ContentValues values = new ContentValues();
		values.put("cache_key", tile.getCacheKey());
		values.put("data", tile.getData());
		// Putting a key again replaces its data instead of failing.
		database.insertWithOnConflict("tiles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public boolean contains(Tile template) {
		return DatabaseUtils.queryNumEntries(database, "tiles", "cache_key = ?",
				new String[] { template.getCacheKey() }) > 0;
	}

	@Override
	public void remove(Tile template) {
		database.delete("tiles", "cache_key = ?", new String[] { template.getCacheKey() });
	}

	@Override
	public void clear() {
		database.delete("tiles", null, null);
	}

	@Override
	public void close() {
		database.close();
	}
}
