package com.torrerio.android.maps;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * 离线瓦片包：一个 SQLite 文件 tiles.db，表 tiles (file_name TEXT PRIMARY KEY, data BLOB) 按文件名
 * （瓦片地址的最后一段，URL 解码后）存放瓦片。在应用的外部文件目录中查找，只读。
 */
class TileDatabase {

	static final String FILE_NAME = "tiles.db";

	/**
	 * Until setFolder is called, file is null and every lookup finds nothing.
	 */
	private static final TileDatabase instance = new TileDatabase();

	private File file;
	private SQLiteDatabase database;

	static TileDatabase getInstance() {
		return instance;
	}

	/**
	 * Looks for tiles.db in the folder from now on.
	 */
	synchronized void setFolder(File folder) {
		File file = new File(folder, FILE_NAME);
		// Only a different file drops the open handle, so the next query opens the new path. The
		// same folder again keeps the current handle.
		if (!file.equals(this.file)) {
			if (database != null) {
				database.close();
				database = null;
			}
			this.file = file;
		}
	}

	synchronized boolean containsFile(String fileName) {
		SQLiteDatabase database = open();
		// A missing package counts as not containing the file.
		return database != null && DatabaseUtils.queryNumEntries(database, "tiles", "file_name = ?",
				new String[] { fileName }) > 0;
	}

	/**
	 * The tile's data by its file name; null when the package lacks it.
	 */
	synchronized byte[] getTileData(Tile tile) {
		SQLiteDatabase database = open();
		if (database == null) {
			return null;
		}
		Cursor cursor = database.query("tiles", new String[] { "data" }, "file_name = ?",
				new String[] { tile.getFileName() }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		} finally {
			// The cursor is closed even when reading the blob throws.
			cursor.close();
		}
	}

	/**
	 * The package, opened once it is there; null while it is not.
	 */
	private SQLiteDatabase open() {
		// Opening is retried on every query while the file is absent, so a package copied in later
		// is found without another setFolder.
		if (database == null && file != null && file.exists()) {
			database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		}
		return database;
	}
}
