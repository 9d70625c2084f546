/*
 * Chooses whether rectify derives center and scale from view bounds, or view bounds from center
 * and scale.
 */
package com.torrerio.services.components.commontypes;

/**
 * 地图参数的纠正方式。
 */
public enum RectifyType {
    BYVIEWBOUNDS, BYCENTERANDMAPSCALE
}
