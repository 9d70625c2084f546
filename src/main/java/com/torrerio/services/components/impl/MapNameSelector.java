/*
 * Picks the providers that serve a given map. A provider matches only if it is a MapProvider whose
 * name list contains the map name.
 */
package com.torrerio.services.components.impl;

import com.torrerio.services.components.spi.MapProvider;
import com.torrerio.services.components.spi.ProviderSelector;

import java.util.List;

/**
 * 选出提供指定地图的地图提供者。
 */
public class MapNameSelector implements ProviderSelector {

    private String mapName;

    public MapNameSelector(String mapName) {
        this.mapName = mapName;
    }

    @Override
    public boolean select(Object provider) {
        if (!(provider instanceof MapProvider)) {
            return false;
        }
        List<String> names = ((MapProvider) provider).getNames();
        // A null name list never matches; a null mapName matches only a list that holds a null
        // entry.
        return names != null && names.contains(mapName);
    }
}
