/*
 * Drives the map component from the command line against a REST map service, printing or writing
 * each result. One MapContext is shared throughout. It first carries only the provider setting,
 * and is later given a caching MapConfig and handed to the map again. The output folder receives
 * the images and is also given to both the setting and the config. The map is disposed in a
 * finally block whichever call fails.
 */
package com.torrerio.example;

import com.torrerio.services.components.MapConfig;
import com.torrerio.services.components.MapContext;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.MeasureParameter;
import com.torrerio.services.components.commontypes.MeasureResult;
import com.torrerio.services.components.commontypes.OutputFormat;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.QueryParameterSet;
import com.torrerio.services.components.commontypes.Recordset;
import com.torrerio.services.components.commontypes.ReturnType;
import com.torrerio.services.components.commontypes.Unit;
import com.torrerio.services.components.impl.MapImpl;
import com.torrerio.services.components.spi.MapProviderSetting;
import com.torrerio.services.providers.RestMapProviderSetting;
import com.torrerio.services.tilesource.MathUtil;
import com.torrerio.services.tilesource.TilesetInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * The host's part: a MapContext with a RestMapProviderSetting on a REST map service (the
 * stand-in's URL from example.url), a MapImpl over it, then the map names, the default
 * parameter, map images written under example.output, a measured distance and an SQL query;
 * then one view drawn twice with the tile cache on.
 */
public class MapExample {

    public static void main(String[] args) throws Exception {
        String url = System.getProperty("example.url", "http://127.0.0.1:8090");
        // The output path is made absolute so the setting and the config get the same full path
        // whatever the working directory.
        File output = new File(System.getProperty("example.output", "target/example")).getAbsoluteFile();
        // Creates the folder and any missing parents, since the image writes below need it.
        output.mkdirs();

        RestMapProviderSetting setting = new RestMapProviderSetting();
        setting.restServiceRootURL = url;
        setting.setOutputPath(output.getPath());
        MapContext context = new MapContext();
        // The explicit type argument fixes the list's element type as MapProviderSetting rather
        // than the subclass.
        context.setMapProviderSettings(Collections.<MapProviderSetting>singletonList(setting));
        MapImpl map = new MapImpl(context);
        try {
            System.out.println("maps: " + map.getMapNames());
            // The first map is used, and get(0) throws IndexOutOfBoundsException when the service
            // lists none.
            String name = map.getMapNames().get(0);
            MapParameter param = map.getDefaultMapParameter(name);
            System.out.println("default parameter of " + name + ": EPSG:" + param.prjCoordSys.epsgCode
                    + ", bounds " + param.bounds + ", center " + param.center + ", scale " + param.scale
                    + ", viewer " + param.viewer + ", layers " + param.layers);

            // write reads imageData, so the requests ask for a binary result.
            param.returnType = ReturnType.BINARY;
            ImageOutputOption option = new ImageOutputOption();
            write(map.getMapImage(param, option), new File(output, "map.png"));
            // Pans by a quarter of the view's width along x only: a view 360 units wide moves 90.
            write(map.pan(param.viewBounds.getWidth() / 4, 0, param, option), new File(output, "pan.png"));
            write(map.zoom(param.center, 2, param, option), new File(output, "zoom.png"));

            // The length of the map's diagonal, and the features of its first layer.
            Point2D[] diagonal = {param.bounds.leftBottom, param.bounds.rightTop};
            // Measures from the bottom-left to the top-right corner of the map's bounds, in
            // kilometres.
            MeasureResult distance = map.measureDistance(name, diagonal, new MeasureParameter(Unit.KILOMETER));
            System.out.println("diagonal of " + name + ": " + distance.distance + " " + distance.unit);
            QueryParameterSet query = new QueryParameterSet();
            // One query parameter, on the first layer of the default parameter; get(0) throws when
            // that list is empty.
            query.queryParams = new QueryParameter[]{new QueryParameter(param.layers.get(0).name, null)};
            for (Recordset recordset : map.queryBySQL(name, query).recordsets) {
                System.out.println("layer " + recordset.layerName + " " + Arrays.toString(recordset.fieldNames) + ":");
                for (String[] record : recordset.records) {
                    System.out.println("  " + Arrays.toString(record));
                }
            }

            // The same view twice with the tile cache on (MBTiles files under output/sqlite): the
            // service draws the tiles that the cache lacks, the cache keeps them for the next time.
            MapConfig config = new MapConfig();
            config.setUseCache(true);
            config.setOutputPath(output.getPath());
            context.setConfig(config);
            // The config is set on the context before the context is passed to the map again, so
            // this call carries the caching config.
            map.setComponentContext(context);
            MapParameter view = map.getDefaultMapParameter(name);
            view.returnType = ReturnType.BINARY;
            view.cacheEnabled = true;
            ImageOutputOption png = new ImageOutputOption(OutputFormat.PNG);
            // Each request is given a new MapParameter built from view, so view itself goes to
            // neither call.
            MapImage first = map.getMapImage(new MapParameter(view), png);
            write(first, new File(output, "cached-1.png"));
            // Map units per pixel of the first image: view bounds 360 wide over a 720-pixel viewer
            // give 0.5.
            double resolution = first.mapParam.viewBounds.getWidth() / first.mapParam.viewer.getWidth();
            boolean kept = false;
            for (TilesetInfo info : map.getTilesetInfos(name)) {
                // kept turns true once any tileset has the first view's status hash as a string
                // and lists its resolution; it is worked out before the second request.
                kept |= String.valueOf(first.mapParam.toMapStatusHashCode()).equals(info.metaData.mapStatusHashCode)
                        && MathUtil.containsDouble(info.metaData.resolutions, resolution);
            }
            MapImage second = map.getMapImage(new MapParameter(view), png);
            write(second, new File(output, "cached-2.png"));
            // The suffix appears only when the two images are byte for byte equal.
            System.out.println("cached-2.png came from " + (kept ? "the tile cache" : "the map service")
                    + (Arrays.equals(first.imageData, second.imageData) ? ", the same picture as cached-1.png" : ""));
        } finally {
            map.dispose();
        }
    }

    private static void write(MapImage image, File file) throws Exception {
        Files.write(file.toPath(), image.imageData);
        // Files.write with no options creates the file or truncates an existing one.
        System.out.println("wrote " + file + ": view " + image.mapParam.viewBounds + ", scale " + image.mapParam.scale);
    }
}
