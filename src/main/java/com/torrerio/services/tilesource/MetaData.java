/*
 * Describes one tileset: map name, tile pixel size, image format, resolutions with their parallel
 * scale denominators, grid origin, projection, bounds and the map parameter it came from. Every
 * constructor goes through setValues, which copies the arrays, point, projection and bounds but
 * shares the strings and the map parameter. tile and getTileMatrix turn map-unit rectangles into
 * grid positions counted right and down from originalPoint. The find methods translate between the
 * two level arrays by index. getTileId and isCompatible compare only the identity fields, and
 * appendMetaData returns a merged copy with extra levels and wider bounds.
 */
package com.torrerio.services.tilesource;

import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.OutputFormat;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.TileMatrix;

import java.util.Arrays;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class MetaData {
    // tileset basic info
    public String mapName;
    public int tileWidth;
    public int tileHeight;
    public OutputFormat tileFormat;
    public boolean transparent;
    public double[] resolutions;
    public double[] scaleDenominators;
    /**
     * Top-left corner of the grid: columns grow rightwards from its x and rows grow downwards from
     * its y.
     */
    public Point2D originalPoint;
    public PrjCoordSys prjCoordSys;
    public String mapStatusHashCode;
    public MapParameter mapParameter;
    public Rectangle2D bounds;

    public MetaData() {
    }

    /**
     * Throws on null. The copy gets its own arrays, point, projection and bounds through
     * setValues, but shares mapParameter with the source.
     */
    public MetaData(MetaData metaData) {
        if (metaData == null) {
            throw new IllegalArgumentException();
        }
        setValues(metaData.mapName, metaData.tileWidth, metaData.tileHeight, metaData.tileFormat,
                metaData.transparent, metaData.resolutions, metaData.scaleDenominators, metaData.originalPoint,
                metaData.prjCoordSys, metaData.mapStatusHashCode, metaData.bounds, metaData.mapParameter);
    }

    /**
     * Leaves mapParameter null.
     */
    public MetaData(String mapName, int tileWidth, int tileHeight, OutputFormat tileFormat, boolean transparent,
                    double[] resolutions, double[] scaleDenominators, Point2D originalPoint, PrjCoordSys prjCoordSys,
                    String mapStatusHashCode, Rectangle2D bounds) {
        setValues(mapName, tileWidth, tileHeight, tileFormat, transparent, resolutions, scaleDenominators, originalPoint, prjCoordSys,
                mapStatusHashCode, bounds, null);
    }

    public MetaData(String mapName, int tileWidth, int tileHeight, OutputFormat tileFormat, boolean transparent,
                    double[] resolutions, double[] scaleDenominators, Point2D originalPoint, PrjCoordSys prjCoordSys,
                    String mapStatusHashCode, Rectangle2D bounds, MapParameter parameter) {
        setValues(mapName, tileWidth, tileHeight, tileFormat, transparent, resolutions, scaleDenominators, originalPoint, prjCoordSys,
                mapStatusHashCode, bounds, parameter);
    }

    /**
     * A null array, point, projection or bounds leaves that field as it was rather than clearing
     * it. The strings, the numbers and flags, and mapParameter are always overwritten. On a fresh
     * object the skipped fields simply stay null.
     */
    void setValues(String mapName, int tileWidth, int tileHeight, OutputFormat tileFormat, boolean transparent,
                   double[] resolutions, double[] scaleDenominators, Point2D originalPoint, PrjCoordSys prjCoordSys,
                   String mapStatusHashCode, Rectangle2D bounds, MapParameter parameter) {
        this.mapName = mapName;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tileFormat = tileFormat;
        this.transparent = transparent;
        if (resolutions != null) {
            this.resolutions = Arrays.copyOf(resolutions, resolutions.length);
        }
        if (scaleDenominators != null) {
            this.scaleDenominators = Arrays.copyOf(scaleDenominators, scaleDenominators.length);
        }
        if (originalPoint != null) {
            this.originalPoint = new Point2D(originalPoint);
        }
        if (prjCoordSys != null) {
            this.prjCoordSys = new PrjCoordSys(prjCoordSys);
        }
        if (bounds != null) {
            this.bounds = new Rectangle2D(bounds);
        }
        this.mapStatusHashCode = mapStatusHashCode;
        this.mapParameter = parameter;
    }

    /**
     * Hashes the same fields as equals except bounds, and skips null arrays and objects. Leaving
     * fields out still keeps objects that equals accepts hashing alike. Arrays are hashed element
     * by element.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder(120000005, 120000007);
        builder.append(this.mapName);
        builder.append(this.tileWidth);
        builder.append(this.tileHeight);
        builder.append(this.tileFormat);
        builder.append(this.transparent);
        if (this.scaleDenominators != null) {
            builder.append(this.scaleDenominators);
        }
        if (this.resolutions != null) {
            builder.append(this.resolutions);
        }
        if (this.originalPoint != null) {
            builder.append(this.originalPoint);
        }
        if (this.prjCoordSys != null) {
            builder.append(this.prjCoordSys);
        }
        builder.append(this.mapStatusHashCode);
        if (this.mapParameter != null) {
            builder.append(this.mapParameter);
        }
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
        if (!(obj instanceof MetaData)) {
            return false;
        }
        MetaData another = (MetaData) obj;
        // Arrays are compared element by element with exact double equality, not with the
        // tolerance MathUtil uses, so levels that differ by 1e-12 make two objects unequal.
        return (new EqualsBuilder()).append(this.mapName, another.mapName).
                append(this.tileWidth, another.tileWidth).
                append(this.tileHeight, another.tileHeight).
                append(this.tileFormat, another.tileFormat).
                append(this.transparent, another.transparent).
                append(this.scaleDenominators, another.scaleDenominators).
                append(this.resolutions, another.resolutions).
                append(this.originalPoint, another.originalPoint).
                append(this.prjCoordSys, another.prjCoordSys).
                append(this.mapStatusHashCode, another.mapStatusHashCode).
                append(this.bounds, another.bounds).
                append(this.mapParameter, another.mapParameter).isEquals();
    }

    /**
     * Builds a string id from the name, tile size, format and transparency only, so tilesets that
     * differ in levels, origin or bounds share an id. The format enters by its name because an
     * enum's own hashCode is identity-based and can change between runs, while the hash of its
     * name does not.
     */
    public String getTileId() {
        HashCodeBuilder builder = new HashCodeBuilder(110000001, 110000003);
        builder.append(this.mapName);
        builder.append(this.tileWidth);
        builder.append(this.tileHeight);
        if (this.tileFormat != null) {
            builder.append(this.tileFormat.name());
        }
        builder.append(this.transparent);
        return String.valueOf(builder.toHashCode());
    }

    /**
     * Null is never compatible; otherwise two tilesets are compatible exactly when their getTileId
     * strings match.
     */
    public boolean isCompatible(MetaData other) {
        if (other == null) {
            return false;
        }
        return this.getTileId().equals(other.getTileId());
    }

    /**
     * Turns a box in map units into a tile of this grid, or returns null when the box does not
     * line up with tile boundaries; originalPoint must be set. The resolution comes from the x
     * axis only: a box 512 units wide shown in 256 pixels gives 2.0. The returned tile keeps the
     * same box object as its viewBounds.
     */
    public Tile tile(Rectangle2D box, Rectangle viewSize, String version) {
        double smallestRate = 0.000001;
        double viewWidth = box.getWidth();
        double resolution = viewWidth / viewSize.getWidth();
        // Each offset divides by the box size on its axis in map units, so the result is a tile
        // index only when the box spans exactly one tile. Example: origin x 0, box left 512, width
        // 256 gives index 2.
        double matrixColumn = (box.getLeft() - originalPoint.x) / viewWidth;
        double matrixRow = (originalPoint.y - box.getTop()) / box.getHeight();

        // Math.round snaps a value such as 2.0000000004 to 2 before the alignment test.
        long xNearest = Math.round(matrixColumn);
        long yNearest = Math.round(matrixRow);

        // A box is rejected when either axis is off-grid by more than 1e-6 tiles.
        if (Math.abs(matrixColumn - xNearest) > smallestRate
                || Math.abs(matrixRow - yNearest) > smallestRate) {
            return null;
        }

        Tile tile = new Tile(xNearest, yNearest, resolution, version);
        tile.viewBounds = box;
        return tile;
    }

    /**
     * Returns -1 when there are no levels, when no resolution lies within 1e-10, or when the scale
     * array has no entry at that index. Otherwise it returns the scale at the first matching
     * index.
     */
    public double findScaleDenominatorByResolution(double resolution) {
        if (this.resolutions == null || this.resolutions.length == 0) {
            return -1;
        }
        // Resolutions and scale denominators are parallel arrays matched by index; the checks
        // guard a missing or shorter partner array.
        int matchedIndex = MathUtil.getMatchedIndex(resolutions, resolution);
        if (matchedIndex == -1 || this.scaleDenominators == null || matchedIndex >= this.scaleDenominators.length) {
            return -1;
        }
        return this.scaleDenominators[matchedIndex];
    }

    /**
     * Mirror of findScaleDenominatorByResolution: searches scaleDenominators and returns the
     * resolution at the same index, or -1.
     */
    public double findResolutionByScaleDenominator(double scaleDenominator) {
        if (this.scaleDenominators == null || this.scaleDenominators.length == 0) {
            return -1;
        }
        int matchedIndex = MathUtil.getMatchedIndex(scaleDenominators, scaleDenominator);
        if (matchedIndex == -1 || this.resolutions == null || matchedIndex >= this.resolutions.length) {
            return -1;
        }
        return this.resolutions[matchedIndex];
    }

    /**
     * Returns null unless resolution is one of the levels within tolerance. The range uses the
     * bounds argument, not the field. Start indices are floored and end indices ceiled, so partly
     * covered edge tiles are included. Example: origin x 0, resolution 2 and tile width 256 give
     * 512 units per column; left 100 and right 1100 give columns 0 to 3, a width of 3.
     */
    public TileMatrix getTileMatrix(double resolution, Rectangle2D bounds) {
        if (this.resolutions == null || this.resolutions.length <= 0) {
            return null;
        }
        if (!MathUtil.containsDouble(this.resolutions, resolution)) {
            return null;
        }
        double tileSize = resolution * this.tileWidth;
        double tileHeightSize = resolution * this.tileHeight;
        int startColumn = (int) (Math.floor((bounds.getLeft() - originalPoint.x) / tileSize));
        int startRow = (int) (Math.floor((originalPoint.y - bounds.getTop()) / tileHeightSize));
        int endColumn = (int) (Math.ceil((bounds.getRight() - originalPoint.x) / tileSize));
        int endRow = (int) (Math.ceil((originalPoint.y - bounds.getBottom()) / tileHeightSize));
        return new TileMatrix(startColumn, startRow, endColumn - startColumn, endRow - startRow);
    }

    /**
     * Leaves this object untouched and changes a copy. Existing scales and resolutions keep their
     * order, and new values within tolerance of existing ones are dropped.
     */
    public MetaData appendMetaData(double[] appendScales, double[] appendResolutions, Rectangle2D appendBounds) {
        MetaData newMetaData = copy();
        if (appendScales != null) {
            newMetaData.scaleDenominators = MathUtil.unionDoubles(newMetaData.scaleDenominators, appendScales);
        }
        if (appendResolutions != null) {
            newMetaData.resolutions = MathUtil.unionDoubles(newMetaData.resolutions, appendResolutions);
        }
        if (appendBounds != null) {
            newMetaData.bounds = Rectangle2D.union(new Rectangle2D[]{newMetaData.bounds, appendBounds});
        }
        return newMetaData;
    }

    /**
     * Builds single-level metadata in which one tile covers the whole viewer: the tile size is the
     * viewer's pixel size and the origin is the top-left of parameter.bounds. Example: scale
     * 0.0001 gives denominator 10000, and view bounds 1000 units wide in a 500-pixel viewer give
     * resolution 2. parameter and its bounds, viewBounds and viewer must be non-null.
     */
    public static MetaData from(MapParameter parameter, ImageOutputOption option) {
        double[] scaleDenominators = new double[]{1.0 / parameter.scale};
        Point2D originalPoint = new Point2D(parameter.bounds.getLeft(), parameter.bounds.getTop());
        String mapStatusHashCode = String.valueOf(parameter.toMapStatusHashCode());
        double[] resolutions = new double[]{parameter.viewBounds.getWidth() / parameter.viewer.getWidth()};
        return new MetaData(parameter.name, parameter.viewer.getWidth(), parameter.viewer.getHeight(), option.format, option.transparent,
                resolutions, scaleDenominators, originalPoint, parameter.prjCoordSys, mapStatusHashCode,
                parameter.bounds, parameter);
    }

    public MetaData copy() {
        return new MetaData(this);
    }

}
