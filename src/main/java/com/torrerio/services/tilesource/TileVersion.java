/*
 * Describes one tileset version through five public fields: name, desc, parent, an update and a
 * timestamp. Every constructor goes through setFields, which stores a new VersionUpdate built from
 * the one given instead of sharing it, so copy() and the copy constructor do not tie two versions
 * to one update object. equals compares all five fields, and hashCode uses them too.
 */
package com.torrerio.services.tilesource;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class TileVersion {
    public String name;
    public String desc;
    public String parent;
    public VersionUpdate update;
    public long timestamp;

    public TileVersion() {
    }

    public TileVersion(TileVersion source) {
        if (null == source) {
            throw new IllegalArgumentException();
        }
        this.setFields(source.name, source.desc, source.parent, source.update, source.timestamp);
    }

    public TileVersion(String name, String desc, String parent, VersionUpdate update, long timestamp) {
        this.setFields(name, desc, parent, update, timestamp);
    }

    private void setFields(String name, String desc, String parent, VersionUpdate update, long timestamp) {
        this.name = name;
        this.desc = desc;
        this.parent = parent;
        // Null stays null; otherwise a new VersionUpdate is made from the argument. Assigning the
        // public update field directly later skips this.
        this.update = update == null ? null : new VersionUpdate(update);
        this.timestamp = timestamp;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder(120000009, 120000011);
        builder.append(name);
        builder.append(desc);
        builder.append(parent);
        // A null update is left out of the hash instead of appended; equals treats two null
        // updates as equal, so equal objects still hash alike.
        if (null != update) {
            builder.append(update);
        }
        builder.append(timestamp);
        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof TileVersion)) {
            return false;
        }
        TileVersion other = (TileVersion) obj;
        return new EqualsBuilder().append(this.name, other.name).append(this.desc, other.desc)
                .append(this.parent, other.parent).append(this.update, other.update)
                .append(this.timestamp, other.timestamp).isEquals();
    }

    public TileVersion copy() {
        return new TileVersion(this);
    }

}
