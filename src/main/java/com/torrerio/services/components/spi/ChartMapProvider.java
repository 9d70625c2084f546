/*
 * Declares the chart operations a map provider may offer: listing chart feature info specs, and
 * querying chart layers of a named map with or without a bounds limit.
 */
package com.torrerio.services.components.spi;

import com.torrerio.services.components.commontypes.ChartFeatureInfoSpec;
import com.torrerio.services.components.commontypes.ChartQueryParameterSet;
import com.torrerio.services.components.commontypes.QueryResult;
import com.torrerio.services.components.commontypes.Rectangle2D;

import java.util.List;

/**
 * 提供海图的地图提供者。
 */
public interface ChartMapProvider {

    List<ChartFeatureInfoSpec> getChartFeatureInfoSpecs();

    QueryResult queryChart(String mapName, String[] layerNames, ChartQueryParameterSet queryParams);

    /**
     * Same query as the overload above, with queryBounds added as an extra argument.
     */
    QueryResult queryChart(String mapName, String[] layerNames, ChartQueryParameterSet queryParams,
            Rectangle2D queryBounds);
}
