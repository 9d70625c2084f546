/*
 * Serializable coordinate system identified by EPSG code, with a type, a coordinate unit and an
 * optional spheroid. The copy constructor shares the enum values and rebuilds the spheroid through
 * its own copy constructor. equals and hashCode cover the same four fields.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 坐标系，以 EPSG 编码标识。
 */
public class PrjCoordSys implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    /**
     * EPSG 编码，例如 4326 或 3857。
     */
    public int epsgCode;

    /**
     * 坐标系类型。
     */
    public SpatialRefType type;

    /**
     * 坐标单位。
     */
    public Unit coordUnit;

    /**
     * 坐标系所用的椭球体。
     */
    public Spheroid spheroid;

    public PrjCoordSys() {
    }

    public PrjCoordSys(PrjCoordSys obj) {
        if (obj == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", PrjCoordSys.class.getName()));
        }
        this.epsgCode = obj.epsgCode;
        this.type = obj.type;
        this.coordUnit = obj.coordUnit;
        // A null spheroid stays null in the copy and never reaches the Spheroid copy constructor.
        if (obj.spheroid != null) {
            this.spheroid = new Spheroid(obj.spheroid);
        }
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof PrjCoordSys)) {
            return false;
        }
        PrjCoordSys o = (PrjCoordSys) object;
        // All four fields take part; the spheroid is compared with its own equals, and a null
        // matches only null.
        return new EqualsBuilder().append(epsgCode, o.epsgCode).append(type, o.type)
                .append(coordUnit, o.coordUnit).append(spheroid, o.spheroid).isEquals();
    }

    public int hashCode() {
        // Uses the same fields as equals, so equal systems hash alike. A null spheroid is appended
        // as null, while a null type or unit is skipped entirely.
        HashCodeBuilder builder = new HashCodeBuilder(79, 81).append(epsgCode).append(spheroid);
        // Enum names are hashed, as in the other commontypes, so the hash is the same in every run.
        if (type != null) {
            builder.append(type.name());
        }
        if (coordUnit != null) {
            builder.append(coordUnit.name());
        }
        return builder.toHashCode();
    }
}
