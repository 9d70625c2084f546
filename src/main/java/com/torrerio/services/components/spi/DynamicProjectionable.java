/*
 * Lets a map provider list the projected coordinate systems that a named map can be dynamically
 * reprojected to.
 */
package com.torrerio.services.components.spi;

import com.torrerio.services.components.commontypes.PrjCoordSys;

import java.util.List;

/**
 * 支持动态投影的地图提供者。
 */
public interface DynamicProjectionable {

    List<PrjCoordSys> getDynamicPrjCoordsyses(String mapName);
}
