/*
 * Serializable parameter set with no fields. equals holds for any instance of the class, and
 * hashCode is the class name's hash, so all instances are interchangeable.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 海图查询参数集。
 */
public class ChartQueryParameterSet implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean equals(Object object) {
        return object instanceof ChartQueryParameterSet;
    }

    public int hashCode() {
        return ChartQueryParameterSet.class.getName().hashCode();
    }
}
