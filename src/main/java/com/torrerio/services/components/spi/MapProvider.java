/*
 * Declares what the map component needs from a map source: the names of the maps it serves, map
 * parameters, rendered images and overviews, resources, distance and area measurement, several
 * kinds of feature query, and cache clearing. Most operations name the map explicitly, while image
 * and overview calls take everything from a MapParameter. MapNameSelector picks providers by
 * looking for the map name in getNames.
 */
package com.torrerio.services.components.spi;

import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.MeasureParameter;
import com.torrerio.services.components.commontypes.MeasureResult;
import com.torrerio.services.components.commontypes.Overview;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.QueryParameterSet;
import com.torrerio.services.components.commontypes.QueryResult;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.ResourceParameter;
import com.torrerio.services.components.commontypes.SpatialQueryMode;

import java.util.List;

/**
 * 地图提供者：地图组件通过它读取一个地图服务的地图。
 */
public interface MapProvider {

    /**
     * Names of the maps this provider serves; MapNameSelector treats a null list as serving no
     * map.
     */
    List<String> getNames();

    MapParameter getDefaultMapParameter(String mapName);

    MapParameter getMapParameter(String mapName);

    MapParameter setDefaultMapParameter(MapParameter mapParam);

    MapImage getMapImage(MapParameter mapParam, ImageOutputOption option);

    MapImage viewEntire(String mapName, MapParameter mapParam, ImageOutputOption option);

    Overview getOverview(MapParameter mapParam, ImageOutputOption option);

    String getResource(String mapName, ResourceParameter resourceParameter);

    MeasureResult measureDistance(String mapName, Point2D[] point2Ds, MeasureParameter measureParameter);

    MeasureResult measureArea(String mapName, Point2D[] point2Ds, MeasureParameter measureParameter);

    QueryResult queryByDistance(String mapName, Geometry geometry, double distance, QueryParameterSet queryParameterSet);

    QueryResult queryByGeometry(String mapName, Geometry geometry, SpatialQueryMode spatialQueryMode,
            QueryParameterSet queryParameterSet);

    QueryResult queryBySQL(String mapName, QueryParameterSet queryParameterSet);

    QueryResult queryByBounds(String mapName, Rectangle2D bounds, QueryParameterSet queryParameterSet);

    QueryResult findNearest(String mapName, Geometry geometry, double distance, QueryParameterSet queryParameterSet);

    void clearCache(String mapName, Rectangle2D bounds);
}
