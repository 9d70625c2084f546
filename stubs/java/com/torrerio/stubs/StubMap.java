/*
 * Builds one map from a JSON object: its extent, default viewer size, scales, background and
 * layers, where each feature's id is its 1-based position in its layer. Views come from either
 * fitting bounds into a viewer or from a scale at 96 dpi; `defaultParameter` and `apply` copy a
 * view into a `MapParameter`. Drawing projects every feature from the map's coordinate system into
 * the view's, then turns it into pixels with y flipped. Lengths and areas are spherical for a
 * degree map and planar otherwise. Distances between geometries are 0 when a region holds a point
 * of the other, and otherwise the smallest distance between any two of their segments.
 */
package com.torrerio.stubs;

/*
 * Stand-in (tests and the example only) for the maps of the remote REST map service that
 * RestMapProvider draws and queries: one map of stubs/resources/stub-maps.json with its layers
 * and features, and the plain geometry, projection (EPSG:4326 <-> EPSG:3857) and drawing that
 * MapServiceStub computes its answers with.
 */

import com.torrerio.services.components.commontypes.Color;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometryType;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.SpatialRefType;
import com.torrerio.services.components.commontypes.Spheroid;
import com.torrerio.services.components.commontypes.SpheroidType;
import com.torrerio.services.components.commontypes.Style;
import com.torrerio.services.components.commontypes.UGCLayer;
import com.torrerio.services.components.commontypes.Unit;
import com.torrerio.services.util.TileTool;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubMap {

    static final double DPI = 96;
    private static final double R = 6378137;

    final String name;
    final String description;
    final PrjCoordSys prjCoordSys;
    final Rectangle2D bounds;
    final Rectangle viewer;
    final double[] visibleScales;
    final Color background;
    final List<StubLayer> layers = new ArrayList<StubLayer>();
    final JSONArray chartSpecs;

    static final class StubLayer {
        String name;
        GeometryType type;
        java.awt.Color color;
        String[] fields;
        final List<String[]> values = new ArrayList<String[]>();
        final List<Geometry> geometries = new ArrayList<Geometry>();
    }

    /** The view that a request asks for: size, coordinate system, bounds, resolution and scale. */
    static final class View {
        int width;
        int height;
        PrjCoordSys prjCoordSys;
        Rectangle2D viewBounds;
        Point2D center;
        double resolution;
        double scale;
    }

    StubMap(JSONObject json) {
        name = json.getString("name");
        description = json.optString("description");
        prjCoordSys = prjCoordSys(json.getInt("epsgCode"));
        JSONArray b = json.getJSONArray("bounds");
        bounds = new Rectangle2D(b.getDouble(0), b.getDouble(1), b.getDouble(2), b.getDouble(3));
        JSONArray v = json.getJSONArray("viewer");
        viewer = new Rectangle(0, 0, v.getInt(0), v.getInt(1));
        JSONArray s = json.getJSONArray("visibleScales");
        visibleScales = new double[s.length()];
        for (int i = 0; i < visibleScales.length; i++) {
            visibleScales[i] = s.getDouble(i);
        }
        JSONArray c = json.getJSONArray("background");
        background = new Color(c.getInt(0), c.getInt(1), c.getInt(2));
        chartSpecs = json.getJSONArray("chartFeatureInfoSpecs");
        JSONArray ls = json.getJSONArray("layers");
        for (int i = 0; i < ls.length(); i++) {
            JSONObject l = ls.getJSONObject(i);
            StubLayer layer = new StubLayer();
            layer.name = l.getString("name");
            layer.type = GeometryType.valueOf(l.getString("geometry"));
            JSONArray lc = l.getJSONArray("color");
            layer.color = new java.awt.Color(lc.getInt(0), lc.getInt(1), lc.getInt(2));
            JSONArray fs = l.getJSONArray("fields");
            layer.fields = new String[fs.length()];
            for (int j = 0; j < fs.length(); j++) {
                layer.fields[j] = fs.getString(j);
            }
            JSONArray features = l.getJSONArray("features");
            for (int j = 0; j < features.length(); j++) {
                JSONObject f = features.getJSONObject(j);
                JSONArray vs = f.getJSONArray("values");
                String[] values = new String[vs.length()];
                for (int k = 0; k < values.length; k++) {
                    values[k] = vs.getString(k);
                }
                JSONArray ps = f.getJSONArray("points");
                Geometry g = new Geometry();
                g.id = String.valueOf(j + 1);
                g.type = layer.type;
                g.points = new Point2D[ps.length()];
                for (int k = 0; k < ps.length(); k++) {
                    g.points[k] = new Point2D(ps.getJSONArray(k).getDouble(0), ps.getJSONArray(k).getDouble(1));
                }
                layer.values.add(values);
                layer.geometries.add(g);
            }
            layers.add(layer);
        }
    }

    StubLayer layer(String layerName) {
        for (StubLayer layer : layers) {
            if (layer.name.equals(layerName)) {
                return layer;
            }
        }
        return null;
    }

    /** The layers as the service lists them; each layer's bounds are those of its features. */
    ArrayList<UGCLayer> ugcLayers() {
        ArrayList<UGCLayer> result = new ArrayList<UGCLayer>();
        for (StubLayer layer : layers) {
            UGCLayer ugc = new UGCLayer();
            ugc.name = layer.name;
            ugc.caption = layer.name;
            ugc.queryable = true;
            List<Point2D> all = new ArrayList<Point2D>();
            for (Geometry g : layer.geometries) {
                all.addAll(java.util.Arrays.asList(g.points));
            }
            ugc.bounds = envelope(all.toArray(new Point2D[0]));
            result.add(ugc);
        }
        return result;
    }

    /** The map's default parameter: the whole map in its default viewer. */
    MapParameter defaultParameter() {
        MapParameter p = new MapParameter();
        p.name = name;
        p.description = description;
        p.bounds = new Rectangle2D(bounds);
        p.prjCoordSys = new PrjCoordSys(prjCoordSys);
        p.coordUnit = prjCoordSys.coordUnit;
        p.distanceUnit = Unit.METER;
        p.visibleScales = visibleScales.clone();
        p.visibleScalesEnabled = false;
        p.backgroundStyle = new Style();
        p.backgroundStyle.fillForeColor = new Color(background);
        p.cacheEnabled = true;
        p.paintBackground = true;
        p.antialias = true;
        apply(p, fit(bounds, viewer.getWidth(), viewer.getHeight(), prjCoordSys));
        return p;
    }

    static void apply(MapParameter p, View view) {
        p.viewer = new Rectangle(0, 0, view.width, view.height);
        p.viewBounds = new Rectangle2D(view.viewBounds);
        p.center = new Point2D(view.center);
        p.scale = view.scale;
    }

    /** The view of the given bounds fitted into a viewer of the given size (the larger ratio wins). */
    static View fit(Rectangle2D rect, int width, int height, PrjCoordSys prj) {
        double resolution = Math.max(rect.getWidth() / width, rect.getHeight() / height);
        return view(rect.getCenter(), resolution, width, height, prj);
    }

    /** The view around a center at a scale (96 dpi). */
    static View byScale(Point2D center, double scale, int width, int height, PrjCoordSys prj) {
        return view(center, TileTool.scaleToResolution(DPI, scale, prj.coordUnit), width, height, prj);
    }

    private static View view(Point2D center, double resolution, int width, int height, PrjCoordSys prj) {
        if (!(resolution > 0) || Double.isInfinite(resolution)) {
            throw new IllegalArgumentException("The view has no valid resolution: " + resolution);
        }
        View v = new View();
        v.width = width;
        v.height = height;
        v.prjCoordSys = prj;
        v.center = new Point2D(center);
        v.resolution = resolution;
        v.scale = TileTool.resolutionToScale(DPI, resolution, prj.coordUnit);
        v.viewBounds = new Rectangle2D(center.x - resolution * width / 2, center.y - resolution * height / 2,
                center.x + resolution * width / 2, center.y + resolution * height / 2);
        return v;
    }

    static PrjCoordSys prjCoordSys(int epsgCode) {
        PrjCoordSys prj = new PrjCoordSys();
        prj.epsgCode = epsgCode;
        prj.spheroid = new Spheroid();
        prj.spheroid.axis = R;
        prj.spheroid.type = SpheroidType.WGS_1984;
        prj.spheroid.name = "WGS_1984";
        if (epsgCode == 4326) {
            prj.type = SpatialRefType.SPATIALREF_EARTH_LONGITUDE_LATITUDE;
            prj.coordUnit = Unit.DEGREE;
            prj.spheroid.flatten = 1 / 298.257223563;
        } else if (epsgCode == 3857) {
            prj.type = SpatialRefType.SPATIALREF_EARTH_PROJECTION;
            prj.coordUnit = Unit.METER;
        } else {
            throw new IllegalArgumentException("Unsupported coordinate system EPSG:" + epsgCode);
        }
        return prj;
    }

    /** A point from one of the two coordinate systems into the other (spherical Mercator). */
    static Point2D project(Point2D p, int from, int to) {
        if (from == to) {
            return new Point2D(p);
        }
        if (from == 4326) {
            return new Point2D(Math.toRadians(p.x) * R, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p.y) / 2)) * R);
        }
        return new Point2D(Math.toDegrees(p.x / R), Math.toDegrees(2 * Math.atan(Math.exp(p.y / R)) - Math.PI / 2));
    }

    static Geometry project(Geometry g, int from, int to) {
        Geometry result = new Geometry(g);
        for (int i = 0; i < result.points.length; i++) {
            result.points[i] = project(g.points[i], from, to);
        }
        return result;
    }

    static Rectangle2D envelope(Point2D[] points) {
        Rectangle2D r = new Rectangle2D(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        for (Point2D p : points) {
            r.leftBottom.x = Math.min(r.leftBottom.x, p.x);
            r.leftBottom.y = Math.min(r.leftBottom.y, p.y);
            r.rightTop.x = Math.max(r.rightTop.x, p.x);
            r.rightTop.y = Math.max(r.rightTop.y, p.y);
        }
        return r;
    }

    // ---- drawing

    /**
     * The picture of a view: the background (unless transparent), then the features of the given
     * layers and the highlight targets (in the map's coordinate system), in plain colours.
     */
    BufferedImage draw(View view, boolean transparent, List<StubLayer> drawn, List<Geometry> highlights) {
        BufferedImage image = new BufferedImage(view.width, view.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (!transparent) {
            g.setColor(new java.awt.Color(background.red, background.green, background.blue));
            g.fillRect(0, 0, view.width, view.height);
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        for (StubLayer layer : drawn) {
            for (Geometry geometry : layer.geometries) {
                draw(g, view, geometry, layer.color, 2);
            }
        }
        for (Geometry geometry : highlights) {
            draw(g, view, geometry, java.awt.Color.MAGENTA, 3);
        }
        g.dispose();
        return image;
    }

    private void draw(Graphics2D g, View view, Geometry geometry, java.awt.Color color, float width) {
        g.setColor(color);
        g.setStroke(new BasicStroke(width));
        Geometry shown = project(geometry, prjCoordSys.epsgCode, view.prjCoordSys.epsgCode);
        for (Point2D[] part : parts(shown)) {
            Path2D.Double path = new Path2D.Double();
            for (int i = 0; i < part.length; i++) {
                double x = (part[i].x - view.viewBounds.getLeft()) / view.resolution;
                double y = (view.viewBounds.getTop() - part[i].y) / view.resolution;
                if (GeometryType.POINT.equals(shown.type)) {
                    g.fillOval((int) Math.round(x) - 4, (int) Math.round(y) - 4, 9, 9);
                } else if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (GeometryType.REGION.equals(shown.type)) {
                path.closePath();
                g.fill(path);
            } else if (GeometryType.LINE.equals(shown.type)) {
                g.draw(path);
            }
        }
    }

    // ---- measures in metres: on the sphere of radius R for a degree map, in the plane otherwise

    private boolean degrees() {
        return prjCoordSys.coordUnit == Unit.DEGREE;
    }

    double length(Point2D[] line) {
        double length = 0;
        for (int i = 1; i < line.length; i++) {
            Point2D a = line[i - 1];
            Point2D b = line[i];
            if (degrees()) {
                double h = Math.pow(Math.sin(Math.toRadians(b.y - a.y) / 2), 2) + Math.cos(Math.toRadians(a.y))
                        * Math.cos(Math.toRadians(b.y)) * Math.pow(Math.sin(Math.toRadians(b.x - a.x) / 2), 2);
                length += 2 * R * Math.asin(Math.sqrt(h));
            } else {
                length += Math.hypot(b.x - a.x, b.y - a.y);
            }
        }
        return length;
    }

    double area(Point2D[] polygon) {
        double sum = 0;
        for (int i = 0; i < polygon.length; i++) {
            Point2D a = polygon[i];
            Point2D b = polygon[(i + 1) % polygon.length];
            if (degrees()) {
                sum += Math.toRadians(b.x - a.x) * (2 + Math.sin(Math.toRadians(a.y)) + Math.sin(Math.toRadians(b.y)));
            } else {
                sum += a.x * b.y - b.x * a.y;
            }
        }
        return Math.abs(sum) / 2 * (degrees() ? R * R : 1);
    }

    // ---- geometry: parts, containment and distance in map units

    static List<Point2D[]> parts(Geometry g) {
        List<Point2D[]> parts = new ArrayList<Point2D[]>();
        if (g.parts == null || g.parts.length == 0) {
            parts.add(g.points);
            return parts;
        }
        int start = 0;
        for (int count : g.parts) {
            parts.add(java.util.Arrays.copyOfRange(g.points, start, start + count));
            start += count;
        }
        return parts;
    }

    /** The shortest distance between two geometries; 0 when they touch, cross or one holds the other. */
    static double distance(Geometry a, Geometry b) {
        if (contains(a, b) || contains(b, a)) {
            return 0;
        }
        double min = Double.MAX_VALUE;
        for (Point2D[] s : segments(a)) {
            for (Point2D[] t : segments(b)) {
                min = Math.min(min, segmentDistance(s[0], s[1], t[0], t[1]));
            }
        }
        return min;
    }

    /** Whether a region holds any point of the other geometry (even-odd rule). */
    private static boolean contains(Geometry region, Geometry other) {
        if (!GeometryType.REGION.equals(region.type)) {
            return false;
        }
        for (Point2D p : other.points) {
            boolean inside = false;
            for (Point2D[] ring : parts(region)) {
                for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
                    if ((ring[i].y > p.y) != (ring[j].y > p.y)
                            && p.x < (ring[j].x - ring[i].x) * (p.y - ring[i].y) / (ring[j].y - ring[i].y) + ring[i].x) {
                        inside = !inside;
                    }
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    private static List<Point2D[]> segments(Geometry g) {
        List<Point2D[]> segments = new ArrayList<Point2D[]>();
        for (Point2D[] part : parts(g)) {
            if (GeometryType.POINT.equals(g.type) || part.length == 1) {
                for (Point2D p : part) {
                    segments.add(new Point2D[]{p, p});
                }
                continue;
            }
            for (int i = 1; i < part.length; i++) {
                segments.add(new Point2D[]{part[i - 1], part[i]});
            }
            if (GeometryType.REGION.equals(g.type)) {
                segments.add(new Point2D[]{part[part.length - 1], part[0]});
            }
        }
        return segments;
    }

    private static double segmentDistance(Point2D a, Point2D b, Point2D c, Point2D d) {
        if (cross(a, b, c) * cross(a, b, d) < 0 && cross(c, d, a) * cross(c, d, b) < 0) {
            return 0;
        }
        return Math.min(Math.min(pointDistance(a, c, d), pointDistance(b, c, d)),
                Math.min(pointDistance(c, a, b), pointDistance(d, a, b)));
    }

    private static double cross(Point2D o, Point2D a, Point2D b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    private static double pointDistance(Point2D p, Point2D a, Point2D b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double squaredLength = dx * dx + dy * dy;
        double t = squaredLength == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / squaredLength));
        return Math.hypot(p.x - a.x - t * dx, p.y - a.y - t * dy);
    }
}
