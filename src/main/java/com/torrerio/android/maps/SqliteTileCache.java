/*
 * Read-only tile source. get looks up the template's file name in the TileDatabase singleton and,
 * if data is found, sets it on the template. Every other operation does nothing, and contains
 * always reports false.
 */
package com.torrerio.android.maps;

import android.util.Log;

/**
 * 通过sqlite读瓦片的缓存，没有缓存策略。
 * 只有get(Tile)这一个方法可用，根据所给的template瓦片信息，到db中读取对应的瓦片。
 *
 */

class SqliteTileCache implements TileCache {

	public SqliteTileCache() {
	}
	
	@Override
	public void close() {

	}

	@Override
	public boolean contains(Tile template) {
		return false;
	}

	@Override
	public Tile get(Tile template) {
		Log.d("iserver", "SqliteTileCache getTile");
		if(null == template)
			return null;
		if(TileDatabase.getInstance().containsFile(template.getFileName())){
			byte[] data = TileDatabase.getInstance().getTileData(template);
			if (data != null) {
				Log.i("iserver", "get " + template.toString() + " from SqliteTileCache sucess!");
				template.setData(data);
			}
		}
		// The template is returned even when nothing was found, so callers check its data or
		// bitmap rather than null.
		return template;
	}

	@Override
	public void put(Tile tile) {

	}

	@Override
	public void remove(Tile template) {

	}

	@Override
	public void clear() {

	}

}
