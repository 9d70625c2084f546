/*
 * Callbacks that report each loaded tile and the start, end or failure of loading.
 */
package com.torrerio.android.maps;

interface TileListener {

	public void onTileLoaded(Tile tile);

	public void onLoadStart();

	public void onLoadEnd();

	public void onLoadFailed();
}
