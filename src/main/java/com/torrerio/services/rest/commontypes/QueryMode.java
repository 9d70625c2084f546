/*
 * Lists the map query modes: SQL, spatial, distance, bounds and find-nearest.
 */
package com.torrerio.services.rest.commontypes;

/**
 * 地图查询的方式。
 */
public enum QueryMode {
    SqlQuery, SpatialQuery, DistanceQuery, BoundsQuery, FindNearest
}
