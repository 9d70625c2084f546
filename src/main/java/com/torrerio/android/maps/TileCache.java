package com.torrerio.android.maps;

/**
 * 瓦片缓存，以瓦片的 cacheKey 识别瓦片。
 */
interface TileCache {

	/**
	 * The cached tile like the template, or null when there is none.
	 */
	Tile get(Tile template);

	/**
	 * Like get, put, contains and remove identify a tile only by its cacheKey.
	 */
	void put(Tile tile);

	boolean contains(Tile template);

	void remove(Tile template);

	void clear();

	void close();
}
