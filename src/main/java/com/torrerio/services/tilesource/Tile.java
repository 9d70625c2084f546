/*
 * Identifies one grid tile by column x, row y, resolution and version, with optional view bounds
 * kept alongside. equals matches resolution within 1e-6, and hashCode leaves resolution out.
 * toString and computeTileID give slash-joined and underscore-joined text forms, and toBbox turns
 * the indices back into a map rectangle.
 */
package com.torrerio.services.tilesource;

import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.Rectangle2D;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Tile implements Serializable {

    private static final long serialVersionUID = -3536701428388595925L;

    private static final double RESOLUTION_PRECISION = 0.000001d;
    /**
     * Number of decimal places computeTileID keeps for the resolution.
     */
    private static final int resolutionPrecision_int = 6;
    /**
     * Version text that computeTileID writes when version is null.
     */
    private static final String LATESTVERSIONNAME = "$latest";

    /**
     * Column index counted right from the origin's x; y below is the row counted down from the
     * origin's y, as toBbox shows.
     */
    public long x;

    public long y;

    public double resolution = 0.0d;

    public Rectangle2D viewBounds;

    public String version;

    public Tile() {
    }

    public Tile(long x, long y, double resolution, String version) {
        this.x = x;
        this.y = y;
        this.resolution = resolution;
        this.version = version;
    }

    /**
     * Copies the indices, resolution and version only, so viewBounds stays null on the copy. Null
     * throws.
     */
    public Tile(Tile tile) {
        if (tile == null) {
            throw new IllegalArgumentException();
        }
        this.x = tile.x;
        this.y = tile.y;
        this.resolution = tile.resolution;
        this.version = tile.version;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder(120000007, 120000009);
        return builder.append(x).append(y).append(version).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Tile)) {
            return false;
        }
        Tile tile = (Tile) obj;
        EqualsBuilder equalsBuilder =
                new EqualsBuilder().append(this.x, tile.x).append(this.y, tile.y).append(this.version, tile.version);
        // Resolution matches within 1e-6 for equals, so hashCode leaves it out: tiles equal here
        // must hash alike.
        boolean isEqualResolution = Math.abs(this.resolution - tile.resolution) <= RESOLUTION_PRECISION;
        return equalsBuilder.isEquals() && isEqualResolution;
    }

    @Override
    public String toString() {
        return String.valueOf(this.resolution) + "/" + String.valueOf(this.x) + "/" + String.valueOf(this.y) + "/"
                + this.version;
    }

    /**
     * Example: origin (0, 100), resolution 2, tileSize 256, x 1 and y 0 give sides of 512, left
     * 512, right 1024, top 100 and bottom -412. These are passed as left, bottom, right, top.
     */
    public Rectangle2D toBbox(Point2D origin, int tileSize) {
        // 描述切片在视点 origin 下的包围盒
        // Square tiles are assumed; one size serves both axes.
        double xLength = this.resolution * tileSize; // 切片在x方向的长度
        double yLength = this.resolution * tileSize; // 切片在y方向的长度

        double topLeftPointx = origin.x + this.x * xLength;
        double topLeftPointy = origin.y - this.y * yLength;
        double bottomRightPointx = topLeftPointx + xLength;
        double bottomRightPointy = topLeftPointy - yLength;
        return new Rectangle2D(topLeftPointx, bottomRightPointy, bottomRightPointx, topLeftPointy);
    }

    /**
     * Returns null for a null tile. The resolution is rounded half-up to six decimals, so x 3, y
     * 5, resolution 0.1234567 and no version give 3_5_0.123457_$latest. Resolutions that agree to
     * six places share an id.
     */
    public static String computeTileID(Tile tile) {
        if (tile == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();

        sb.append(tile.x);
        sb.append("_");
        sb.append(tile.y);
        sb.append("_");
        sb.append(new BigDecimal(tile.resolution).setScale(resolutionPrecision_int, RoundingMode.HALF_UP).doubleValue());
        sb.append("_");
        if (tile.version == null) {
            sb.append(Tile.LATESTVERSIONNAME);
        } else {
            sb.append(tile.version);
        }
        return sb.toString();
    }

}
