/*
 * Serializable geometry made of an id, a type, an array of points and optional per-part point
 * counts, with value equality. The copy constructor clones parts and builds a fresh Point2D for
 * every non-null point, so the copy shares no mutable state with its source.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 几何对象：点、线或面。面的各部分首尾相接，parts 给出每一部分的点数。
 */
public class Geometry implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    public String id;

    public GeometryType type;

    /**
     * 各部分的点数；为 null 时所有点属于同一部分。
     */
    public int[] parts;

    public Point2D[] points;

    public Geometry() {
    }

    public Geometry(Geometry obj) {
        if (obj == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", Geometry.class.getName()));
        }
        this.id = obj.id;
        this.type = obj.type;
        if (obj.parts != null) {
            this.parts = obj.parts.clone();
        }
        if (obj.points != null) {
            this.points = new Point2D[obj.points.length];
            for (int i = 0; i < obj.points.length; i++) {
                // Null entries stay null in the copy; every other point is duplicated through the
                // Point2D copy constructor.
                this.points[i] = obj.points[i] == null ? null : new Point2D(obj.points[i]);
            }
        }
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof Geometry)) {
            return false;
        }
        Geometry o = (Geometry) object;
        // EqualsBuilder walks parts and points element by element, so two geometries holding equal
        // coordinates in separate arrays compare equal.
        return new EqualsBuilder().append(id, o.id).append(type, o.type).append(parts, o.parts)
                .append(points, o.points).isEquals();
    }

    public int hashCode() {
        // type is hashed by its name, not its identity-based enum hash, so the value does not
        // change between runs; a null type adds nothing.
        HashCodeBuilder builder = new HashCodeBuilder(83, 85).append(id).append(parts).append(points);
        if (type != null) {
            builder.append(type.name());
        }
        return builder.toHashCode();
    }
}
