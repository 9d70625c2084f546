/*
 * Converts a rectangle between two coordinate systems, each named by its EPSG code, through
 * proj4j. The result is the box that encloses the transformed sample points, and each call builds
 * a fresh transform from the two static factories.
 */
package com.torrerio.services.util;

import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.Rectangle2D;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * 坐标系之间的坐标转换，由 proj4j 按 EPSG 编码完成。
 */
public final class CoordinateConversionTool {

    private static final CRSFactory crsFactory = new CRSFactory();
    private static final CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();
    /**
     * Points taken along each edge, so that the envelope of a curved projected edge is kept.
     */
    private static final int EDGE_STEPS = 8;

    private CoordinateConversionTool() {
    }

    /**
     * 把范围从一个坐标系转换到另一个坐标系，返回转换后各点的外包矩形。
     */
    public static Rectangle2D convert(Rectangle2D bounds, PrjCoordSys from, PrjCoordSys to) {
        // With a null argument or the same EPSG code on both sides, no transform is built. The
        // caller gets a copy of the bounds, or null for null bounds.
        if (bounds == null || from == null || to == null || from.epsgCode == to.epsgCode) {
            return bounds == null ? null : new Rectangle2D(bounds);
        }
        CoordinateReferenceSystem source = crsFactory.createFromName("EPSG:" + from.epsgCode);
        CoordinateReferenceSystem target = crsFactory.createFromName("EPSG:" + to.epsgCode);
        CoordinateTransform transform = transformFactory.createTransform(source, target);
        // The extremes start at opposite limits, so the first transformed point sets all four.
        // Double.MIN_VALUE would not work as a lower start, because it is positive.
        double left = Double.MAX_VALUE, bottom = Double.MAX_VALUE;
        double right = -Double.MAX_VALUE, top = -Double.MAX_VALUE;
        ProjCoordinate result = new ProjCoordinate();
        // Because i runs inclusively from 0 to EDGE_STEPS, there are 9 points on each edge,
        // counting both corners. For example, left 10 and width 80 give x = 10, 20, …, 90.
        for (int i = 0; i <= EDGE_STEPS; i++) {
            double x = bounds.getLeft() + bounds.getWidth() * i / EDGE_STEPS;
            double y = bounds.getBottom() + bounds.getHeight() * i / EDGE_STEPS;
            double[][] points = {{x, bounds.getBottom()}, {x, bounds.getTop()}, {bounds.getLeft(), y},
                    {bounds.getRight(), y}};
            for (double[] point : points) {
                // The transform writes into the one reused result, so its x and y must be read
                // before the next call.
                transform.transform(new ProjCoordinate(point[0], point[1]), result);
                left = Math.min(left, result.x);
                right = Math.max(right, result.x);
                bottom = Math.min(bottom, result.y);
                top = Math.max(top, result.y);
            }
        }
        return new Rectangle2D(left, bottom, right, top);
    }
}
