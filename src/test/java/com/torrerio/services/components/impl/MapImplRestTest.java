/*
 * Drives the map view calls of MapImpl against the stubbed map service from StubbedMapTest,
 * checking both the returned parameters and the rendered pixels. Expected view bounds are traced
 * from the viewer size and a resolution in metres or degrees a pixel, and scale() turns a
 * resolution into a 96 dpi scale. The inherited helpers picture, rgb and download decode images,
 * so the colour constants can be compared at chosen pixels. The tests cover default-parameter
 * caching, images returned as bytes or as a URL, pan, zoom and the view calls, dynamic projection,
 * the tracking layer, overviews, and errors up to a service that cannot be reached.
 */
package com.torrerio.services.components.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrerio.services.components.MapContext;
import com.torrerio.services.components.MapException;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometryType;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.Overview;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.RectifyType;
import com.torrerio.services.components.commontypes.ReturnType;
import com.torrerio.services.components.commontypes.TrackingLayer;
import com.torrerio.services.components.commontypes.Unit;
import com.torrerio.services.components.spi.MapProviderSetting;
import com.torrerio.services.components.spi.ServiceRuntimeException;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The map jobs through MapImpl -> RestMapProvider -> the REST map service stand-in. The City is
 * 10000 m square and shows at 25 m a pixel in its 400 x 400 viewer; the World spans
 * [-180, 180] x [-85, 85] degrees at 0.5 degree a pixel in 720 x 340.
 */
public class MapImplRestTest extends StubbedMapTest {

    /**
     * 24-bit RGB values, compared with rgb() readings of rendered pixels.
     */
    private static final int CITY_BACKGROUND = 0xF0F0E6;
    private static final int SCHOOL = 0x147828;
    private static final int DISTRICT = 0xE6C896;
    private static final int WORLD_BACKGROUND = 0xC8E1FF;
    private static final int COUNTRY = 0x96C878;

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own option.
     */
    private final ImageOutputOption option = new ImageOutputOption();

    /** The scale of a resolution in metres a pixel at 96 dpi. */
    private static double scale(double metresPerPixel) {
        // This equals 0.0254 / 96 / r; for 25 m a pixel it gives 0.0254 / 2400, about 1.06e-5.
        return 0.0254 / (96 * metresPerPixel);
    }

    private static void assertBounds(Rectangle2D expected, Rectangle2D actual) {
        assertEquals(expected.getLeft(), actual.getLeft(), 1e-6);
        assertEquals(expected.getBottom(), actual.getBottom(), 1e-6);
        assertEquals(expected.getRight(), actual.getRight(), 1e-6);
        assertEquals(expected.getTop(), actual.getTop(), 1e-6);
    }

    private static List<String> names(List<Layer> layers) {
        List<String> names = new ArrayList<String>();
        for (Layer layer : layers) {
            names.add(layer.name);
        }
        return names;
    }

    @Test
    public void namesAndParameters() throws Exception {
        assertEquals(Arrays.asList("World", "City"), map.getMapNames());
        MapParameter city = map.getDefaultMapParameter("City");
        assertEquals(3857, city.prjCoordSys.epsgCode);
        assertEquals(Unit.METER, city.coordUnit);
        assertEquals(new Rectangle(0, 0, 400, 400), city.viewer);
        assertBounds(new Rectangle2D(1110000, 6440000, 1120000, 6450000), city.viewBounds);
        assertEquals(new Point2D(1115000, 6445000), city.center);
        // 25 m a pixel is the 10000 m City over its 400 pixels.
        assertEquals(scale(25), city.scale, 1e-15);
        assertEquals(Arrays.asList("Districts", "Roads", "Schools"), names(city.layers));
        assertBounds(new Rectangle2D(1112000, 6442000, 1116000, 6448000), city.layers.get(2).bounds);
        // Before any change, getMapParameter returns a value equal to the default.
        assertEquals(city, map.getMapParameter("City"));

        // With the cache on, MapImpl keeps the first default even after the provider's changes.
        map.useCachedDefaultMapParams(true);
        MapParameter cached = map.getDefaultMapParameter("City");
        cached.center = new Point2D(1112000, 6448000);
        cached.rectifyType = RectifyType.BYCENTERANDMAPSCALE;
        MapParameter set = map.setDefaultMapParameter(cached);
        // The new center at 25 m a pixel over 400 pixels spans 10000 m, which gives 1107000 to
        // 1117000 and 6443000 to 6453000.
        assertBounds(new Rectangle2D(1107000, 6443000, 1117000, 6453000), set.viewBounds);
        assertEquals(new Point2D(1115000, 6445000), map.getDefaultMapParameter("City").center);
        map.useCachedDefaultMapParams(false);
        // With the cache off, the provider's stored default, now the one just set, comes back, and
        // getMapParameter uses it too.
        assertEquals(set, map.getDefaultMapParameter("City"));
        assertEquals(set.center, map.getMapParameter("City").center);
    }

    @Test
    public void imagesAndViews() throws Exception {
        MapParameter param = map.getDefaultMapParameter("City");
        param.returnType = ReturnType.BINARY;
        MapImage image = map.getMapImage(param, option);
        // A BINARY return puts the bytes in imageData and leaves imageUrl null.
        assertNull(image.imageUrl);
        BufferedImage picture = picture(image.imageData);
        assertEquals(400, picture.getWidth());
        assertEquals(400, picture.getHeight());
        assertEquals(CITY_BACKGROUND, rgb(picture, 390, 10));
        assertEquals(SCHOOL, rgb(picture, 80, 80));
        assertEquals(DISTRICT, rgb(picture, 100, 300));

        param.returnType = ReturnType.URL;
        param.viewer = new Rectangle(0, 0, 200, 100);
        image = map.getMapImage(param, option);
        assertTrue(image.imageUrl.startsWith(stub.getRootUrl() + "/maps/City/image.png?"));
        // The whole City in 200 x 100 pixels: 100 m a pixel, the width grows to 20000 m.
        assertBounds(new Rectangle2D(1105000, 6440000, 1125000, 6450000), image.mapParam.viewBounds);
        picture = picture(download(image.imageUrl));
        assertEquals(200, picture.getWidth());
        assertEquals(100, picture.getHeight());
        assertEquals(SCHOOL, rgb(picture, 70, 20));

        MapParameter view = map.getDefaultMapParameter("City");
        image = map.pan(1000, -500, view, option);
        assertBounds(new Rectangle2D(1111000, 6439500, 1121000, 6449500), image.mapParam.viewBounds);
        // The parameter passed to pan keeps its center, so each later call starts from the same
        // default view.
        assertEquals(new Point2D(1115000, 6445000), view.center);
        image = map.zoom(new Point2D(1112000, 6448000), 2, view, option);
        assertEquals(scale(12.5), image.mapParam.scale, 1e-15);
        // Zooming by 2 about (1112000, 6448000) gives 12.5 m a pixel. The 400 pixels then span
        // 5000 m about that point, which gives 1109500 to 1114500 and 6445500 to 6450500.
        assertBounds(new Rectangle2D(1109500, 6445500, 1114500, 6450500), image.mapParam.viewBounds);
        image = map.viewByScale(new Point2D(1115000, 6445000), scale(50), view, option);
        // At 50 m a pixel the 400 pixels span 20000 m about the City center.
        assertBounds(new Rectangle2D(1105000, 6435000, 1125000, 6455000), image.mapParam.viewBounds);
        // 2000 x 1000 m in 400 x 400 pixels: 5 m a pixel, the height grows to 2000 m.
        image = map.viewByBounds(new Rectangle2D(1111000, 6441000, 1113000, 6442000), view, option);
        assertBounds(new Rectangle2D(1111000, 6440500, 1113000, 6442500), image.mapParam.viewBounds);

        image = map.viewEntire(view, option);
        // The whole City fits the 400 x 400 viewer exactly at 25 m a pixel.
        assertBounds(new Rectangle2D(1110000, 6440000, 1120000, 6450000), image.mapParam.viewBounds);
        // The Schools layer spans 4000 x 6000 m: 15 m a pixel.
        image = map.viewEntire("Schools", view, option);
        // 6000 m over 400 pixels is 15 m a pixel. The width then also spans 6000 m about the
        // layer's center x of 1114000, which gives 1111000 to 1117000.
        assertBounds(new Rectangle2D(1111000, 6442000, 1117000, 6448000), image.mapParam.viewBounds);
    }

    @Test
    public void viewEntireInAnotherCoordinateSystem() throws Exception {
        MapParameter world = map.getDefaultMapParameter("World");
        world.dynamicProjection = true;
        world.prjCoordSys = new PrjCoordSys(map.getDefaultMapParameter("City").prjCoordSys);
        world.returnType = ReturnType.BINARY;
        MapImage image = map.viewEntire(world, option);
        // The returned parameter carries the City's EPSG code and metre unit, not the World's
        // degrees.
        assertEquals(3857, image.mapParam.prjCoordSys.epsgCode);
        assertEquals(Unit.METER, image.mapParam.coordUnit);
        // In spherical Mercator 85 degrees of latitude lie at y = R ln tan(pi/4 + 85/2 degrees);
        // the World is then taller than wide for 720 x 340 pixels, so its height fills the view.
        double top = 6378137 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(85) / 2));
        // The height of 2 * top over 340 pixels sets the resolution; the width then spans 720
        // pixels of it about x = 0.
        double resolution = 2 * top / 340;
        assertBounds(new Rectangle2D(-360 * resolution, -top, 360 * resolution, top), image.mapParam.viewBounds);
        BufferedImage picture = picture(image.imageData);
        assertEquals(720, picture.getWidth());
        // (40, 0) of Eastland is drawn where its metres fall, not where its degrees would.
        int x = 360 + (int) Math.round(6378137 * Math.toRadians(40) / resolution);
        assertEquals(COUNTRY, rgb(picture, x, 170));
        // Column 440 is where 40 degrees would fall at 0.5 degree a pixel, and there the picture
        // must show background.
        assertEquals(WORLD_BACKGROUND, rgb(picture, 440, 170));
    }

    @Test
    public void trackingLayerOverviewAndCoordinateSystems() throws Exception {
        MapParameter param = map.getDefaultMapParameter("World");
        param.returnType = ReturnType.BINARY;
        param.trackingLayer = new TrackingLayer();
        Geometry target = new Geometry();
        target.type = GeometryType.POINT;
        target.points = new Point2D[]{new Point2D(100, 0)};
        param.trackingLayer.highlightTargets.add(target);
        BufferedImage picture = picture(map.getTrackingLayerImage(param, option).imageData);
        assertEquals(720, picture.getWidth());
        // (100, 0) at 0.5 degree a pixel falls at column 360 + 200 = 560, row 170.
        assertEquals(0xFF00FF, rgb(picture, 560, 170));
        // Only the tracking layer is drawn: no capital at Alpha (-100, 40).
        assertEquals(WORLD_BACKGROUND, rgb(picture, 160, 90));
        // The highlight target set is posted, drawn, then deleted.
        List<String> requests = stub.getRequests();
        assertTrue(requests.contains("POST /maps/World/trackingLayer.json"));
        assertTrue(requests.get(requests.size() - 2).startsWith("DELETE /maps/World/trackingLayer/"));

        MapParameter city = map.getDefaultMapParameter("City");
        city.viewer = new Rectangle(0, 0, 100, 50);
        Overview overview = map.getOverview(city, option);
        // The City's 10000 m height fills the 50 rows at 200 m a pixel, and the 100 columns then
        // span 20000 m about the center x.
        assertBounds(new Rectangle2D(1105000, 6440000, 1125000, 6450000), overview.viewBounds);
        picture = picture(download(overview.imageUrl));
        assertEquals(100, picture.getWidth());
        assertEquals(50, picture.getHeight());

        List<PrjCoordSys> systems = map.getDynamicPrjCoordsyses("World");
        assertEquals(2, systems.size());
        // The systems come back in a fixed order, 4326 first.
        assertEquals(4326, systems.get(0).epsgCode);
        assertEquals(3857, systems.get(1).epsgCode);
    }

    @Test
    public void errors() throws Exception {
        // An unknown map name raises MapException.
        assertThrows(MapException.class, () -> map.getDefaultMapParameter("Atlantis"));
        assertThrows(IllegalArgumentException.class, () -> map.getMapImage(null, option));
        MapParameter city = map.getDefaultMapParameter("City");
        // A negative ratio passes MapImpl and gives a negative scale, which the service refuses.
        ServiceRuntimeException refused = assertThrows(ServiceRuntimeException.class,
                () -> map.zoom(city.center, -1, city, option));
        // The service's HTTP status 400 appears in the message.
        assertTrue(refused.getMessage(), refused.getMessage().contains("400"));
        assertTrue(refused.getMessage(), refused.getMessage().contains("no valid resolution"));
    }

    @Test
    public void unreachableServiceWithoutCache() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a local port that was free a moment
        // ago, so the URL usually reaches nothing that is listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        setting.restServiceRootURL = "http://127.0.0.1:" + port;
        MapContext context = new MapContext();
        context.setMapProviderSettings(Collections.<MapProviderSetting>singletonList(setting));
        // The inherited map is disposed before it is replaced, and the new MapImpl knows only the
        // unreachable setting.
        map.dispose();
        map = new MapImpl(context);
        // The map names come back as an empty list instead of an error, while asking for a
        // parameter fails with MapException.
        assertEquals(Collections.emptyList(), map.getMapNames());
        assertThrows(MapException.class, () -> map.getDefaultMapParameter("City"));
    }
}
