package com.torrerio.example;

import android.app.Activity;
import android.os.Bundle;

import com.torrerio.android.maps.LayerView;
import com.torrerio.android.maps.MapView;

/**
 * The example: shows a MapView with one LayerView on a map of the REST map service (the stand-in
 * of stubs/). The map's URL comes from the Intent extra "mapUrl", else the stand-in's World map on
 * its default port.
 */
public class MapActivity extends Activity {

    public static final String EXTRA_MAP_URL = "mapUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_MAP_URL);
        MapView mapView = new MapView(this);
        mapView.addLayer(new LayerView(url != null ? url : "http://127.0.0.1:8090/maps/World"));
        setContentView(mapView);
    }
}
