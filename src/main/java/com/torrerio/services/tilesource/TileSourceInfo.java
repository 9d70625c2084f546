/*
 * Holds a tile source's type as a serializable value whose equality and hash code depend on the
 * type alone. copy() and the copy constructor both give a new instance with the same type, the
 * constructor refusing a null source.
 */
package com.torrerio.services.tilesource;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class TileSourceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private TileSourceType type;
    
    public TileSourceInfo() {
    }

    public TileSourceInfo(TileSourceType type) {
        this.type = type;
    }

    public TileSourceType getType() {
        return type;
    }

    public void setType(TileSourceType type) {
        this.type = type;
    }
    
    public TileSourceInfo copy() {
        TileSourceInfo tileSourceInfo = new TileSourceInfo();
        tileSourceInfo.type = type;
        return tileSourceInfo;
    }
    
    /**
     * Throws IllegalArgumentException on a null source rather than building an instance with no
     * type.
     */
    public TileSourceInfo(TileSourceInfo tileSourceInfo) {
        if (tileSourceInfo == null) {
            throw new IllegalArgumentException();
        }
        this.type = tileSourceInfo.type;
    }
    
    
    @Override
    public boolean equals(Object object) {
        return (object == this) || (preEqual(object) && equalTo(object));
    }

    /**
     * The direct superclass is Object, so the first test is always true and Object's identity
     * equals is never consulted.
     */
    private boolean preEqual(Object object) {
        return TileSourceInfo.class.getSuperclass().equals(Object.class) || super.equals(object);
    }

    private boolean equalTo(Object object) {
        TileSourceInfo tileSourceInfo = null;
        if (!(object instanceof TileSourceInfo)) {
            return false;
        }
        tileSourceInfo = (TileSourceInfo) object;
        EqualsBuilder equals = new EqualsBuilder();
        equals.append(this.type, tileSourceInfo.type);
        return equals.isEquals();
    }
    
    @Override
    public int hashCode() {
        // HashCodeBuilder requires both seeds to be odd; only type feeds the hash, as in equalTo,
        // so equal instances hash alike, including two with a null type.
        HashCodeBuilder builder = new HashCodeBuilder(201317, 201319);
        builder.append(type);
        return builder.toHashCode();
    }
    
}
