/*
 * Runs the measure, query, symbol resource and chart spec calls of MapImpl against the stubbed map
 * service inherited from StubbedMapTest, whose map and setting fields every test uses. Helpers
 * build request objects from flat arguments: layers pairs layer names with attribute filters,
 * geometry pairs coordinates into points, and names reads the first field of each record. Expected
 * values come from formulas on a sphere of radius R or from distances in the City's metre plane.
 * Bad calls are checked by the exception type each one raises.
 */
package com.torrerio.services.components.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrerio.services.components.MapException;
import com.torrerio.services.components.commontypes.ChartFeatureInfoSpec;
import com.torrerio.services.components.commontypes.Color;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometryType;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MeasureParameter;
import com.torrerio.services.components.commontypes.OutputFormat;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.QueryParameterSet;
import com.torrerio.services.components.commontypes.QueryResult;
import com.torrerio.services.components.commontypes.Recordset;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.ResourceParameter;
import com.torrerio.services.components.commontypes.ResourceType;
import com.torrerio.services.components.commontypes.SpatialQueryMode;
import com.torrerio.services.components.commontypes.Style;
import com.torrerio.services.components.commontypes.Unit;
import com.torrerio.services.components.spi.ServiceRuntimeException;
import com.torrerio.services.providers.RestMapProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Measure, query, symbol resource and chart specs through MapImpl -> RestMapProvider -> the REST
 * map service stand-in, on the features of stubs/resources/stub-maps.json.
 */
public class MapImplQueryTest extends StubbedMapTest {

    /**
     * Sphere radius in metres used by the expected distance and area formulas; 6378137 is the
     * WGS84 semi-major axis.
     */
    private static final double R = 6378137;

    /**
     * Arguments come as name and filter pairs, and a null filter is passed on as it is. An odd
     * trailing argument is dropped by the integer division, so layers("Capitals", null) gives one
     * QueryParameter.
     */
    private static QueryParameterSet layers(String... nameAndFilter) {
        QueryParameterSet set = new QueryParameterSet();
        set.queryParams = new QueryParameter[nameAndFilter.length / 2];
        for (int i = 0; i < set.queryParams.length; i++) {
            set.queryParams[i] = new QueryParameter(nameAndFilter[2 * i], nameAndFilter[2 * i + 1]);
        }
        return set;
    }

    /**
     * Same pairing for coordinates: geometry(POINT, 1113000, 6443000) gives one point, and an odd
     * trailing value is ignored.
     */
    private static Geometry geometry(GeometryType type, double... xy) {
        Geometry geometry = new Geometry();
        geometry.type = type;
        geometry.points = new Point2D[xy.length / 2];
        for (int i = 0; i < geometry.points.length; i++) {
            geometry.points[i] = new Point2D(xy[2 * i], xy[2 * i + 1]);
        }
        return geometry;
    }

    /** The first field (NAME) of each record. */
    private static List<String> names(Recordset recordset) {
        List<String> names = new ArrayList<String>();
        for (String[] record : recordset.records) {
            names.add(record[0]);
        }
        return names;
    }

    @Test
    public void measures() throws Exception {
        // Ten degrees along a meridian of the sphere; 3000 by 4000 m in the City's plane.
        Point2D[] meridian = {new Point2D(0, 0), new Point2D(0, 10)};
        // Ten degrees of arc on radius R is R * 0.17453, about 1113195 m.
        assertEquals(R * Math.toRadians(10), map.measureDistance("World", meridian, new MeasureParameter(Unit.METER)).distance, 1e-6);
        Point2D[] street = {new Point2D(1110000, 6440000), new Point2D(1113000, 6444000)};
        // Legs of 3000 and 4000 m form a 3-4-5 triangle, so 5000 m is expected as 5 in kilometres.
        assertEquals(5, map.measureDistance("City", street, new MeasureParameter(Unit.KILOMETER)).distance, 1e-12);
        // A square of one degree at the equator: R^2 * (1 degree in radians) * sin(1 degree).
        Point2D[] square = {new Point2D(0, 0), new Point2D(1, 0), new Point2D(1, 1), new Point2D(0, 1)};
        assertEquals(R * R * Math.toRadians(1) * Math.sin(Math.toRadians(1)),
                map.measureArea("World", square, new MeasureParameter(Unit.METER)).area, 1e-3);
        Point2D[] block = {new Point2D(1110000, 6440000), new Point2D(1112000, 6440000), new Point2D(1112000, 6440500)};
        // A right triangle with legs of 2000 m and 500 m has an area of 500000 square metres,
        // expected as 0.5 in the KILOMETER unit.
        assertEquals(0.5, map.measureArea("City", block, new MeasureParameter(Unit.KILOMETER)).area, 1e-12);
    }

    @Test
    public void queries() throws Exception {
        QueryResult result = map.queryBySQL("World", layers("Capitals", "POP > 1000000", "Countries", "NAME = 'Southland'"));
        // The expected total of 3 matches the two capitals plus the Southland row from the second
        // layer.
        assertEquals(3, result.totalCount);
        assertEquals(List.of("Alpha", "Gamma"), names(result.recordsets[0]));
        assertEquals("Countries", result.recordsets[1].layerName);
        // A record holds its fields in order as strings: here the name, then the numeric field.
        assertArrayEquals(new String[]{"Southland", "20000000"}, result.recordsets[1].records[0]);

        result = map.queryByBounds("World", new Rectangle2D(-110, -30, -50, 50), layers("Capitals", null));
        assertEquals(List.of("Alpha", "Beta"), names(result.recordsets[0]));
        // Geometries come back beside the records, in the same order, so the first point belongs
        // to Alpha.
        assertEquals(new Point2D(-100, 40), result.recordsets[0].geometries[0].points[0]);

        Geometry crossing = geometry(GeometryType.POINT, 1113000, 6443000);
        // One point query spans two layers, each with its own recordset, within 600 m of the
        // crossing.
        result = map.queryByDistance("City", crossing, 600, layers("Schools", null, "Roads", null));
        assertEquals(List.of("Central School"), names(result.recordsets[0]));
        assertEquals(List.of("Main Street"), names(result.recordsets[1]));

        Geometry north = geometry(GeometryType.REGION, -130, 15, -50, 15, -50, 70, -130, 70);
        result = map.queryByGeometry("World", north, SpatialQueryMode.INTERSECT,
                layers("Countries", "POP >= 30000000", "Rivers", "", "Capitals", "NAME <> 'Alpha'"));
        assertEquals(List.of("Northland"), names(result.recordsets[0]));
        assertEquals(List.of("Long River"), names(result.recordsets[1]));
        assertEquals(0, result.recordsets[2].records.length);

        // Central School lies 1118 m off, Harbour School 2236 m: only the nearest comes back.
        result = map.findNearest(geometry(GeometryType.POINT, 1114000, 6443000), 3000, layers("Schools", null), "City");
        assertEquals(List.of("Central School"), names(result.recordsets[0]));
        // With a 1000 m limit even Central School at 1118 m is too far, so totalCount is 0.
        result = map.findNearest(geometry(GeometryType.POINT, 1114000, 6443000), 1000, layers("Schools", null), "City");
        assertEquals(0, result.totalCount);
    }

    @Test
    public void queryErrors() throws Exception {
        QueryParameterSet none = new QueryParameterSet();
        // A set whose queryParams is null, and one whose array is empty, are both refused as
        // illegal arguments.
        assertThrows(IllegalArgumentException.class, () -> map.queryBySQL("World", none));
        none.queryParams = new QueryParameter[0];
        assertThrows(IllegalArgumentException.class, () -> map.queryBySQL("World", none));
        // queryByGeometry given the same empty set raises MapException instead.
        assertThrows(MapException.class, () -> map.queryByGeometry("World", geometry(GeometryType.POINT, 0, 0),
                SpatialQueryMode.INTERSECT, none));
        Geometry point = geometry(GeometryType.POINT, 0, 0);
        // A zero distance and a negative nearest-search distance are both refused.
        assertThrows(IllegalArgumentException.class, () -> map.queryByDistance("World", point, 0, layers("Capitals", null)));
        assertThrows(IllegalArgumentException.class, () -> map.findNearest(point, -1, layers("Capitals", null), "World"));
        // A rectangle with zero height, and one collapsed to a point, are both rejected.
        assertThrows(IllegalArgumentException.class,
                () -> map.queryByBounds("World", new Rectangle2D(0, 0, 10, 0), layers("Capitals", null)));
        assertThrows(IllegalArgumentException.class,
                () -> map.queryByBounds("World", new Rectangle2D(5, 5, 5, 5), layers("Capitals", null)));
        // The service's refusal comes back as a serialized MethodResult.
        ServiceRuntimeException refused = assertThrows(ServiceRuntimeException.class,
                () -> map.queryBySQL("World", layers("Harbours", null)));
        // The message doubles as the assertion text, so a failure shows what the service returned.
        assertTrue(refused.getMessage(), refused.getMessage().contains("The layer Harbours does not exist"));
    }

    @Test
    public void symbolResourceAndChartSpecs() throws Exception {
        ResourceParameter resource = new ResourceParameter();
        resource.mapName = "City";
        resource.type = ResourceType.SYMBOLFILL;
        resource.style = new Style();
        resource.style.fillForeColor = new Color(255, 0, 0);
        resource.width = 16;
        resource.height = 8;
        resource.outputOption = new ImageOutputOption(OutputFormat.PNG);
        String url = map.getResource(resource);
        String prefix = "http://maps.example/output/resources/City/SYMBOLFILL/_";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(".png"));
        // Cutting at prefix.length() - 1 keeps the leading underscore in the file name, and the
        // directories mirror the URL path under the setting's output path.
        File file = new File(setting.getOutputPath(), "resources/City/SYMBOLFILL/" + url.substring(prefix.length() - 1));
        BufferedImage symbol = picture(Files.readAllBytes(file.toPath()));
        assertEquals(16, symbol.getWidth());
        assertEquals(8, symbol.getHeight());
        // The middle pixel (8, 4) of the 16 x 8 symbol must carry the red fill colour.
        assertEquals(0xFF0000, rgb(symbol, 8, 4));

        List<ChartFeatureInfoSpec> specs = map.getChartFeatureInfoSpecs("World");
        assertEquals(2, specs.size());
        assertEquals(17, specs.get(0).code);
        assertEquals("BOYLAT", specs.get(0).acronym);
        assertEquals("Light", specs.get(1).localName);
        // A provider asked for the specs before anything has listed its maps.
        RestMapProvider provider = new RestMapProvider(setting);
        try {
            assertEquals(2, provider.getChartFeatureInfoSpecs().size());
        } finally {
            // Disposing in finally releases the extra provider even when the assertion fails.
            provider.dispose();
        }
    }
}
