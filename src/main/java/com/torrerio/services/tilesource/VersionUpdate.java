/*
 * Describes what one tile version re-renders: a bounds and a list of resolutions. MbtilesTileset
 * treats a null field as covering every bounds or every resolution.
 */
package com.torrerio.services.tilesource;

import com.torrerio.services.components.commontypes.Rectangle2D;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 一个瓦片版本所更新的范围和分辨率。
 */
public class VersionUpdate {
    public Rectangle2D bounds;
    public double[] resolutions;

    public VersionUpdate() {
    }

    /**
     * The resolutions array is cloned and bounds goes through Rectangle2D's copy constructor, so
     * the copy holds neither of the source's objects; null fields stay null.
     */
    public VersionUpdate(VersionUpdate source) {
        if (null == source) {
            throw new IllegalArgumentException();
        }
        this.bounds = source.bounds == null ? null : new Rectangle2D(source.bounds);
        this.resolutions = source.resolutions == null ? null : source.resolutions.clone();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder hashes the array element by element, matching the element-wise array
        // comparison in equals.
        return new HashCodeBuilder(120000013, 120000015).append(bounds).append(resolutions).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VersionUpdate)) {
            return false;
        }
        VersionUpdate other = (VersionUpdate) obj;
        return new EqualsBuilder().append(bounds, other.bounds).append(resolutions, other.resolutions).isEquals();
    }
}
