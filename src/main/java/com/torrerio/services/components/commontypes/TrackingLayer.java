/*
 * Holds the list of geometries to highlight on a map. It provides an element-by-element copy
 * constructor and equality and hashing based on that list.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 跟踪图层，保存需要高亮显示的几何对象。
 */
public class TrackingLayer implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    public List<Geometry> highlightTargets;

    /**
     * The default constructor starts with an empty list, but the copy constructor leaves the list
     * null when the source's list is null.
     */
    public TrackingLayer() {
        this.highlightTargets = new ArrayList<Geometry>();
    }

    /**
     * Copies the list entry by entry, so size and order match the source. Each non-null geometry
     * goes through Geometry's copy constructor, and null entries stay null.
     */
    public TrackingLayer(TrackingLayer obj) {
        if (obj == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", TrackingLayer.class.getName()));
        }
        if (obj.highlightTargets != null) {
            this.highlightTargets = new ArrayList<Geometry>();
            for (Geometry target : obj.highlightTargets) {
                this.highlightTargets.add(target == null ? null : new Geometry(target));
            }
        }
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof TrackingLayer)) {
            return false;
        }
        // Compares the two lists with List.equals, so the same geometries in a different order are
        // not equal.
        return new EqualsBuilder().append(highlightTargets, ((TrackingLayer) object).highlightTargets).isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder(87, 89).append(highlightTargets).toHashCode();
    }
}
