/*
 * Describes an ellipsoid by semi-major axis, flattening, name and type, with a field-by-field copy
 * constructor and equals and hashCode over all four fields.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <p>Title: Spheroid 类</p>
 *
 * <p>Description: 此类描述了椭球体的属性信息。<br/>
 * 使用该类，可获取及设定椭球体的属性信息的值。如可获取椭球体长半轴、扁率、椭球名称等信息值。</p>
 *
 */
public class Spheroid implements Serializable {
    private static final long serialVersionUID = 288614775519046303L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    /**
     * 长半轴。
     */
    public double axis;

    /**
     * 扁率(扁率是长半轴和短半轴之差再除以长半轴)。
     */
    public double flatten;

    /**
     * 椭球名称。
     */
    public String name;

    /**
     * 椭球类型,描述常用的椭球。
     */
    public SpheroidType type;

    /**
     * 无参构造函数
     */
    public Spheroid() {

    }

    /**
     * 复制构造函数
     * @param obj Spheroid
     */
    public Spheroid(Spheroid obj) {
        if (obj == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", Spheroid.class.getName()));
        }
        
        // A plain field copy: the doubles are values, and the name string and enum type are shared
        // references, so no nested object needs rebuilding.
        this.axis = obj.axis;
        this.flatten = obj.flatten;
        this.name = obj.name;
        this.type = obj.type;
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof Spheroid)) {
            return false;
        }
        
        Spheroid o = (Spheroid) object;
        // EqualsBuilder compares doubles by their bit patterns, so NaN equals NaN while 0.0 and
        // -0.0 are unequal; HashCodeBuilder hashes doubles the same way, keeping the two
        // consistent.
        return new EqualsBuilder().append(axis, o.axis)
                .append(flatten, o.flatten)
                .append(name, o.name)
                .append(type, o.type)
                .isEquals();
    }
    
    public int hashCode() {
    	HashCodeBuilder builder = new HashCodeBuilder(287, 289)
                .append(axis)
                .append(flatten)
                .append(name);
        // The type enters the hash by name, which is stable across JVM runs, and is skipped when
        // null.
        if (type != null) {
            builder.append(type.name());
        }
        return builder.toHashCode();
    }
    
}
