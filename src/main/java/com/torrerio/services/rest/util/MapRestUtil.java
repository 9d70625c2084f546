/*
 * Builds a MapParameter from a MapContent by copying its display settings one field at a time,
 * then attaches a new list holding the given layers. A null mapContent throws
 * IllegalArgumentException, so no partly filled MapParameter is returned. The copy is shallow:
 * fields holding object references are shared with mapContent rather than cloned. The new layer
 * list holds the same Layer objects.
 */
package com.torrerio.services.rest.util;

import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.rest.commontypes.MapContent;

import java.util.ArrayList;
import java.util.List;

public class MapRestUtil {

	public static MapParameter getMapParameter(MapContent mapContent, List<Layer> layers) {
		MapParameter mapParameter = new MapParameter();
		if (mapContent != null) {
			mapParameter.angle = mapContent.angle;
			mapParameter.antialias = mapContent.antialias;
			mapParameter.backgroundStyle = mapContent.backgroundStyle;
			mapParameter.bounds = mapContent.bounds;
			mapParameter.cacheEnabled = mapContent.cacheEnabled;
			mapParameter.center = mapContent.center;
			mapParameter.clipRegion = mapContent.clipRegion;
			mapParameter.clipRegionEnabled = mapContent.clipRegionEnabled;
			mapParameter.coordUnit = mapContent.coordUnit;
			mapParameter.customEntireBounds = mapContent.customEntireBounds;
			mapParameter.customEntireBoundsEnabled = mapContent.customEntireBoundsEnabled;
			mapParameter.customParams = mapContent.customParams;
			mapParameter.colorMode = mapContent.colorMode;
			mapParameter.description = mapContent.description;
			mapParameter.distanceUnit = mapContent.distanceUnit;
			mapParameter.dynamicProjection = mapContent.dynamicProjection;
			mapParameter.name = mapContent.name;
			mapParameter.scale = mapContent.scale;
			mapParameter.minScale = mapContent.minScale;
			mapParameter.maxScale = mapContent.maxScale;
			mapParameter.markerAngleFixed = mapContent.markerAngleFixed;
			mapParameter.maxVisibleTextSize = mapContent.maxVisibleTextSize;
			mapParameter.minVisibleTextSize = mapContent.minVisibleTextSize;
			mapParameter.maxVisibleVertex = mapContent.maxVisibleVertex;
			mapParameter.overlapDisplayed = mapContent.overlapDisplayed;
			mapParameter.overlapDisplayedOptions = mapContent.overlapDisplayedOptions;
			mapParameter.prjCoordSys = mapContent.prjCoordSys;
			mapParameter.paintBackground = mapContent.paintBackground;
			mapParameter.textAngleFixed = mapContent.textAngleFixed;
			mapParameter.textOrientationFixed = mapContent.textOrientationFixed;
			mapParameter.userToken = mapContent.userToken;
			mapParameter.viewer = mapContent.viewer;
			mapParameter.viewBounds = mapContent.viewBounds;
			mapParameter.visibleScales = mapContent.visibleScales;
			mapParameter.visibleScalesEnabled = mapContent.visibleScalesEnabled;
		} else{
			throw new IllegalArgumentException("The argument mapContent is null");
		}
		// Null stays distinct from empty here. A null argument leaves layers null, while an empty
		// list produces a new empty list.
		if (layers == null) {
			mapParameter.layers = null;
		} else {
			// Because the list is new, later adds or removes on the caller's list do not affect
			// mapParameter.layers, but changes made to a shared Layer object do show.
			ArrayList<Layer> newLayers = new ArrayList<Layer>();
			for (int i = 0; i < layers.size(); i++) {
				newLayers.add(layers.get(i));
			}
			mapParameter.layers = newLayers;
		}
		return mapParameter;
	}
}
