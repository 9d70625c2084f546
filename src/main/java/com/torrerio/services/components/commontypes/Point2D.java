/*
 * Serializable point with double coordinates that can be moved in place through offset. It has
 * value equality and a copy constructor that refuses null.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 二维坐标点。
 */
public class Point2D implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    /**
     * 横坐标。
     */
    public double x;

    /**
     * 纵坐标。
     */
    public double y;

    public Point2D() {
    }

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point2D(Point2D obj) {
        if (obj == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", Point2D.class.getName()));
        }
        this.x = obj.x;
        this.y = obj.y;
    }

    /**
     * 平移点。
     */
    public void offset(double dx, double dy) {
        // Moves this very instance and returns nothing, so every holder of the reference sees the
        // shift. Copy the point first if the original must stay put.
        this.x += dx;
        this.y += dy;
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof Point2D)) {
            return false;
        }
        Point2D o = (Point2D) object;
        // EqualsBuilder compares each double by its long bit pattern, so NaN equals NaN while 0.0
        // and -0.0 are unequal.
        return new EqualsBuilder().append(x, o.x).append(y, o.y).isEquals();
    }

    public int hashCode() {
        // Each double is hashed by the same bit pattern, which keeps hashCode consistent with that
        // equality.
        return new HashCodeBuilder(95, 97).append(x).append(y).toHashCode();
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
