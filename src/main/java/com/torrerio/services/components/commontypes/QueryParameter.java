/*
 * Serializable query condition on one layer: the layer name plus an attribute filter string.
 * Equality and hashing cover both fields.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 对一个图层的查询条件。
 */
public class QueryParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 被查询的图层名称。
     */
    public String name;

    /**
     * 属性过滤条件，例如 "population > 1000000"；为空时不过滤。
     */
    public String attributeFilter;

    public QueryParameter() {
    }

    public QueryParameter(String name, String attributeFilter) {
        this.name = name;
        this.attributeFilter = attributeFilter;
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof QueryParameter)) {
            return false;
        }
        QueryParameter o = (QueryParameter) object;
        // Both strings are compared with equals, and a null matches only null.
        return new EqualsBuilder().append(name, o.name).append(attributeFilter, o.attributeFilter).isEquals();
    }

    public int hashCode() {
        // Hashes the same two fields equals compares, name first, so equal parameters hash alike;
        // either field may be null.
        return new HashCodeBuilder(109, 111).append(name).append(attributeFilter).toHashCode();
    }
}
