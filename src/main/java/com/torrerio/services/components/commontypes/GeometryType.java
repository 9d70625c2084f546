/*
 * Kinds of shape a Geometry can hold: point, line or region.
 */
package com.torrerio.services.components.commontypes;

/**
 * 几何对象类型。
 */
public enum GeometryType {
    POINT, LINE, REGION
}
