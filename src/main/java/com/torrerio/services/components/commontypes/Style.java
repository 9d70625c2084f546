/*
 * Holds the fill color, line color and pixel line width used to draw shapes. It provides a copy
 * constructor that duplicates both colors, and value-based equality and hashing built with the
 * commons-lang builders.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 风格，描述填充和线的颜色与线宽。
 */
public class Style implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    /**
     * 填充前景色。
     */
    public Color fillForeColor;

    /**
     * 线颜色。
     */
    public Color lineColor;

    /**
     * 线宽，单位为像素。
     */
    public double lineWidth;

    public Style() {
    }

    /**
     * Each non-null color is passed to Color's copy constructor, so the new style does not hold
     * the source's Color instances, and a null color stays null. A null source throws with a
     * localized message.
     */
    public Style(Style obj) {
        if (obj == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", Style.class.getName()));
        }
        if (obj.fillForeColor != null) {
            this.fillForeColor = new Color(obj.fillForeColor);
        }
        if (obj.lineColor != null) {
            this.lineColor = new Color(obj.lineColor);
        }
        this.lineWidth = obj.lineWidth;
    }

    /**
     * Two styles are equal when both colors are equal (null matches only null) and the line widths
     * are equal; instanceof lets subclasses compare as styles.
     */
    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof Style)) {
            return false;
        }
        Style o = (Style) object;
        return new EqualsBuilder().append(fillForeColor, o.fillForeColor).append(lineColor, o.lineColor)
                .append(lineWidth, o.lineWidth).isEquals();
    }

    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal styles hash alike; 75 and 77
        // are the builder's odd seed and multiplier.
        return new HashCodeBuilder(75, 77).append(fillForeColor).append(lineColor).append(lineWidth).toHashCode();
    }
}
