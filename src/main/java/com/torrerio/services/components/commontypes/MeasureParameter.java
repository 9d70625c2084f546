/*
 * Serializable measurement request holding only the unit results should use; the no-argument
 * constructor leaves that unit null.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 量算参数。
 */
public class MeasureParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 量算结果的单位。
     */
    public Unit unit;

    public MeasureParameter() {
    }

    public MeasureParameter(Unit unit) {
        this.unit = unit;
    }
}
