/*
 * Serializable set of per-layer query conditions held in one array, compared and hashed element by
 * element.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 查询参数集，每个图层一个查询条件。
 */
public class QueryParameterSet implements Serializable {
    private static final long serialVersionUID = 1L;

    public QueryParameter[] queryParams;

    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof QueryParameterSet)) {
            return false;
        }
        // Elements are compared in order, so the same conditions listed in a different order are
        // unequal. Two null arrays are equal.
        return new EqualsBuilder().append(queryParams, ((QueryParameterSet) object).queryParams).isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder(113, 115).append(queryParams).toHashCode();
    }
}
