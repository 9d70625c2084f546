/*
 * Serializable measurement outcome: a distance, an area, and the unit that both are expressed in.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 量算结果。
 */
public class MeasureResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 距离量算的结果。
     */
    public double distance;

    /**
     * 面积量算的结果，为 unit 的平方。
     */
    public double area;

    public Unit unit;
}
