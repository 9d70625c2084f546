/*
 * Serializable RGB color with public int components and value-based equals and hashCode. The copy
 * constructor refuses null with a localized message from the shared commontypes resource.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 颜色，由红、绿、蓝三个分量组成，取值 0 到 255。
 */
public class Color implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    public int red;

    public int green;

    public int blue;

    public Color() {
    }

    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public Color(Color obj) {
        if (obj == null) {
            // A null source throws IllegalArgumentException whose text is the
            // constructor.argument.null message filled with this class name.
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", Color.class.getName()));
        }
        this.red = obj.red;
        this.green = obj.green;
        this.blue = obj.blue;
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof Color)) {
            return false;
        }
        Color o = (Color) object;
        // Compares red, green and blue in turn. The check is instanceof, so an instance of a
        // subclass can equal a plain Color.
        return new EqualsBuilder().append(red, o.red).append(green, o.green).append(blue, o.blue).isEquals();
    }

    public int hashCode() {
        // Hashes the same three fields equals compares, so equal colors hash alike; 71 is the
        // builder's odd starting value and 73 its odd multiplier.
        return new HashCodeBuilder(71, 73).append(red).append(green).append(blue).toHashCode();
    }
}
