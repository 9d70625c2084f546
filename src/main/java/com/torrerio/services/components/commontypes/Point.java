/*
 * Serializable integer pixel point with value equality, a copy constructor that refuses null, and
 * a text form such as "(3, 4)".
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 像素坐标点。
 */
public class Point implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    public int x;

    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point obj) {
        // A null source throws IllegalArgumentException carrying the constructor.argument.null
        // message with this class name.
        if (obj == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", Point.class.getName()));
        }
        this.x = obj.x;
        this.y = obj.y;
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof Point)) {
            return false;
        }
        Point o = (Point) object;
        return new EqualsBuilder().append(x, o.x).append(y, o.y).isEquals();
    }

    public int hashCode() {
        // Order matters: (1, 2) hashes to 89·91² + 1·91 + 2, while (2, 1) hashes to 89·91² + 2·91
        // + 1, so swapped coordinates give different hashes.
        return new HashCodeBuilder(89, 91).append(x).append(y).toHashCode();
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
