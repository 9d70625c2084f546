/*
 * Serializable query result for one layer. Row i of records holds values in fieldNames order and
 * pairs with geometries[i]. Equality and hashing reach into the nested arrays.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 一个图层的查询结果：字段名和每个要素的字段值，以及要素的几何对象。
 */
public class Recordset implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 图层名称。
     */
    public String layerName;

    public String[] fieldNames;

    /**
     * 每个要素一行，按 fieldNames 的顺序给出字段值。
     */
    public String[][] records;

    /**
     * 与 records 逐行对应的几何对象。
     */
    public Geometry[] geometries;

    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof Recordset)) {
            return false;
        }
        Recordset o = (Recordset) object;
        // EqualsBuilder descends into the two-dimensional records array row by row, so recordsets
        // with equal strings in separate arrays compare equal.
        return new EqualsBuilder().append(layerName, o.layerName).append(fieldNames, o.fieldNames)
                .append(records, o.records).append(geometries, o.geometries).isEquals();
    }

    public int hashCode() {
        // Hashes the nested arrays by their contents, matching equals, with 105 as the starting
        // value and 107 as the multiplier.
        return new HashCodeBuilder(105, 107).append(layerName).append(fieldNames).append(records)
                .append(geometries).toHashCode();
    }
}
