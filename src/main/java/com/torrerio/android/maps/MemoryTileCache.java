/*
 * Keeps tiles in memory keyed by cache key, with every access through synchronized methods.
 */
package com.torrerio.android.maps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 内存中的瓦片缓存，最多保留 maxSize 个瓦片，超出时去掉最久未用的瓦片。
 */
class MemoryTileCache implements TileCache {

	private final Map<String, Tile> tiles;

	public MemoryTileCache(final int maxSize) {
		// Access order is on, so get moves a tile to the end and the entry dropped after a put is
		// the least recently used: with maxSize 2, put A and B, get A, then put C drops B.
		tiles = new LinkedHashMap<String, Tile>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Tile> eldest) {
				return size() > maxSize;
			}
		};
	}

	@Override
	public synchronized Tile get(Tile template) {
		return tiles.get(template.getCacheKey());
	}

	@Override
	public synchronized void put(Tile tile) {
		tiles.put(tile.getCacheKey(), tile);
	}

	@Override
	public synchronized boolean contains(Tile template) {
		return tiles.containsKey(template.getCacheKey());
	}

	@Override
	public synchronized void remove(Tile template) {
		tiles.remove(template.getCacheKey());
	}

	@Override
	public synchronized void clear() {
		tiles.clear();
	}

	@Override
	public void close() {
		clear();
	}
}
