/*
 * Enumerates layer spatial reference kinds, each with a numeric code, and maps codes back to
 * constants with a lenient lookup.
 */
package com.torrerio.services.components.commontypes;

/**
 * <p>Title: SpatialRefType 枚举类型</p>
 *
 * <p>Description: 枚举类，图层的空间参考系统类型。</p>
 *
 */
public enum SpatialRefType {

    /**
    * 空间坐标系统为经纬度坐标系统
    */
    SPATIALREF_EARTH_LONGITUDE_LATITUDE(1),

    /**
     * 空间坐标系统为投影坐标系统
     */
    SPATIALREF_EARTH_PROJECTION(2),
    /**
     * 空间坐标系统为非大地坐标系统
     */
    SPATIALREF_NONEARTH(0);

    private int value = -1;
    
    private SpatialRefType(int value) {
        this.value = value;
    }
    
    public int value() {
        return value;
    }
    
    /**
     * Overloads the enum's generated valueOf(String) with a code lookup; any unknown code, such as
     * 7 or -1, falls back to SPATIALREF_NONEARTH instead of throwing.
     */
    public static SpatialRefType valueOf(int i){
    	switch(i){
    		case 0:
                return SPATIALREF_NONEARTH;
            case 1:
                return SPATIALREF_EARTH_LONGITUDE_LATITUDE;
            case 2:
                return SPATIALREF_EARTH_PROJECTION;
            default:
            	return SPATIALREF_NONEARTH;
    	}
    }
    
}
