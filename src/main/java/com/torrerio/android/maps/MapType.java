/*
 * Defines map layer kinds as shared constants, each holding a short string tag that toString
 * returns unchanged.
 */
package com.torrerio.android.maps;

class MapType {
	public static MapType MAP = new MapType("map");
	public static MapType SATELLITE = new MapType("sat");
	public static MapType HYBRID = new MapType("hyb");
	public static MapType SATELLITE_HYBRID = new MapType("sathyb"); 
	public static MapType TRAFFIC = new MapType("traffic");
	final String name;

	/**
	 * The public constructor lets callers make kinds beyond the five constants.
	 */
	public MapType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
