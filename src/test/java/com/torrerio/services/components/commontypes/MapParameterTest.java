/*
 * Tests MapParameter's rectify step and its copy constructor on small parameters in metres.
 * metreParameter gives a 100 x 50 pixel viewer in metres. scaleOf turns a resolution in metres a
 * pixel into a 96 dpi scale, and assertBounds compares a Rectangle2D edge by edge within 1e-6. The
 * rectify tests check the derived center, scale and view bounds. The copy test changes every
 * nested part of the copy and then checks that the source kept its values.
 */
package com.torrerio.services.components.commontypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;

import org.junit.Test;

public class MapParameterTest {

    /** One pixel at 96 dpi is 0.0254 / 96 metres, so a resolution r metres per pixel is the scale 0.0254 / 96 / r. */
    private static double scaleOf(double resolution) {
        // For 4 metres a pixel this gives 0.0254 / 384, about 6.6e-5.
        return 0.0254 / 96 / resolution;
    }

    private static MapParameter metreParameter(RectifyType type) {
        MapParameter param = new MapParameter();
        param.viewer = new Rectangle(0, 0, 100, 50);
        param.coordUnit = Unit.METER;
        param.rectifyType = type;
        return param;
    }

    private static void assertBounds(double left, double bottom, double right, double top, Rectangle2D bounds) {
        assertEquals(left, bounds.getLeft(), 1e-6);
        assertEquals(bottom, bounds.getBottom(), 1e-6);
        assertEquals(right, bounds.getRight(), 1e-6);
        assertEquals(top, bounds.getTop(), 1e-6);
    }

    @Test
    public void rectifyByViewBoundsFitsTheBoundsInTheViewer() {
        MapParameter param = metreParameter(RectifyType.BYVIEWBOUNDS);
        // 200 x 200 metres in 100 x 50 pixels: the height needs 4 metres per pixel.
        param.viewBounds = new Rectangle2D(0, 0, 200, 200);
        // A null reference means every value comes from param itself, and its own rectifyType
        // chooses fitting by view bounds.
        param.rectify(null, param.rectifyType);
        assertEquals(100, param.center.x, 1e-9);
        assertEquals(100, param.center.y, 1e-9);
        assertEquals(scaleOf(4), param.scale, 1e-12);
        // The width is widened to 100 pixels x 4 m = 400 m about the center x of 100, which gives
        // -100 to 300; the height stays 0 to 200.
        assertBounds(-100, 0, 300, 200, param.viewBounds);
    }

    @Test
    public void rectifyByCenterAndScaleTakesWhatItLacksFromTheReference() {
        MapParameter reference = metreParameter(RectifyType.BYVIEWBOUNDS);
        reference.bounds = new Rectangle2D(-1000, -1000, 1000, 1000);
        reference.prjCoordSys = new PrjCoordSys();
        reference.prjCoordSys.epsgCode = 3857;
        MapParameter param = new MapParameter();
        param.center = new Point2D(10, 20);
        param.scale = scaleOf(2);
        // Only center and scale are set on param, so viewer, bounds and prjCoordSys have to come
        // from the reference.
        param.rectify(reference, RectifyType.BYCENTERANDMAPSCALE);
        assertEquals(reference.viewer, param.viewer);
        assertEquals(reference.bounds, param.bounds);
        assertEquals(3857, param.prjCoordSys.epsgCode);
        // At 2 m a pixel the reference's 100 x 50 viewer covers 200 x 100 m about (10, 20), which
        // gives -90 to 110 and -30 to 70.
        assertBounds(-90, -30, 110, 70, param.viewBounds);
    }

    @Test
    public void rectifySnapsToTheNearestVisibleScale() {
        MapParameter param = metreParameter(RectifyType.BYVIEWBOUNDS);
        param.visibleScalesEnabled = true;
        param.visibleScales = new double[] {scaleOf(1), scaleOf(8)};
        // 4 metres per pixel is twice as fine as 8 but four times as coarse as 1.
        param.viewBounds = new Rectangle2D(0, 0, 200, 200);
        param.rectify(null, param.rectifyType);
        assertEquals(scaleOf(8), param.scale, 1e-12);
        // At 8 m a pixel the 100 x 50 viewer covers 800 x 400 m about the center (100, 100), which
        // gives -300 to 500 and -100 to 300.
        assertBounds(-300, -100, 500, 300, param.viewBounds);
    }

    @Test
    public void copySharesNoMutablePart() {
        MapParameter source = metreParameter(RectifyType.BYVIEWBOUNDS);
        source.viewBounds = new Rectangle2D(0, 0, 10, 10);
        source.bounds = new Rectangle2D(0, 0, 100, 100);
        source.customEntireBounds = new Rectangle2D(0, 0, 50, 50);
        source.center = new Point2D(5, 5);
        source.visibleScales = new double[] {0.5};
        source.prjCoordSys = new PrjCoordSys();
        source.prjCoordSys.spheroid = new Spheroid();
        source.backgroundStyle = new Style();
        source.backgroundStyle.fillForeColor = new Color(1, 2, 3);
        Geometry geometry = new Geometry();
        geometry.points = new Point2D[] {new Point2D(1, 1)};
        source.clipRegion = geometry;
        source.trackingLayer = new TrackingLayer();
        source.trackingLayer.highlightTargets.add(new Geometry(geometry));
        UGCLayer layer = new UGCLayer();
        layer.bounds = new Rectangle2D(0, 0, 1, 1);
        source.layers = new ArrayList<Layer>();
        source.layers.add(layer);

        // The copy must first equal the source. Each nested object of the copy is then set to 7,
        // so any part still shared with the source would show up in the checks below.
        MapParameter copy = new MapParameter(source);
        assertEquals(source, copy);
        copy.viewer.rightBottom.x = 7;
        copy.viewBounds.leftBottom.x = 7;
        copy.bounds.rightTop.x = 7;
        copy.customEntireBounds.rightTop.y = 7;
        copy.center.x = 7;
        copy.visibleScales[0] = 7;
        copy.prjCoordSys.spheroid.axis = 7;
        copy.backgroundStyle.fillForeColor.red = 7;
        copy.clipRegion.points[0].x = 7;
        copy.trackingLayer.highlightTargets.get(0).points[0].y = 7;
        copy.layers.get(0).bounds.rightTop.x = 7;
        // The layer in the copied list must be a distinct object, not only an equal one.
        assertNotSame(source.layers.get(0), copy.layers.get(0));

        // Each source value is still the one set above, which shows that none of the writes to the
        // copy reached the source.
        assertEquals(100, source.viewer.getWidth());
        assertEquals(0, source.viewBounds.getLeft(), 0);
        assertEquals(100, source.bounds.getRight(), 0);
        assertEquals(50, source.customEntireBounds.getTop(), 0);
        assertEquals(5, source.center.x, 0);
        assertEquals(0.5, source.visibleScales[0], 0);
        assertEquals(0, source.prjCoordSys.spheroid.axis, 0);
        assertEquals(1, source.backgroundStyle.fillForeColor.red);
        assertEquals(1, source.clipRegion.points[0].x, 0);
        assertEquals(1, source.trackingLayer.highlightTargets.get(0).points[0].y, 0);
        assertEquals(1, source.layers.get(0).bounds.getRight(), 0);
    }
}
