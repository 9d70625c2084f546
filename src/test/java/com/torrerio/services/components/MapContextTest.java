/*
 * Checks how MapContext turns provider settings into providers, and how it picks one provider when
 * several are set. The helper contextWith feeds a single setting through setMapProviderSettings,
 * and restSetting builds the REST setting that the tests register. The first test reads the result
 * back with getProviders. The second sets two providers directly and calls getProvider many times.
 */
package com.torrerio.services.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrerio.services.components.spi.MapProvider;
import com.torrerio.services.components.spi.MapProviderSetting;
import com.torrerio.services.providers.RestMapProvider;
import com.torrerio.services.providers.RestMapProviderSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MapContextTest {

    /**
     * Wraps the setting in a one-element immutable list, so each call gives a fresh context with
     * exactly one configured setting.
     */
    private static MapContext contextWith(MapProviderSetting setting) {
        MapContext context = new MapContext();
        context.setMapProviderSettings(Collections.singletonList(setting));
        return context;
    }

    private static RestMapProviderSetting restSetting() {
        RestMapProviderSetting setting = new RestMapProviderSetting();
        setting.restServiceRootURL = "http://127.0.0.1:1/";
        return setting;
    }

    @Test
    public void registeredSettingYieldsItsProviderAndUnregisteredNone() {
        List<MapProvider> providers = contextWith(restSetting()).getProviders();
        assertEquals(1, providers.size());
        assertTrue(providers.get(0) instanceof RestMapProvider);

        // The base MapProviderSetting type yields no provider here, and the assertion expects an
        // empty list rather than a failure.
        assertTrue(contextWith(new MapProviderSetting()).getProviders().isEmpty());

        // an unregistered setting before a registered one does not stop it
        MapContext context = new MapContext();
        context.setMapProviderSettings(Arrays.asList(new MapProviderSetting(), restSetting()));
        assertEquals(1, context.getProviders().size());
    }

    @Test
    public void randomPickAmongSeveralProvidersStaysInRange() {
        MapContext context = new MapContext();
        List<MapProvider> providers = new ArrayList<MapProvider>();
        providers.add(new RestMapProvider(restSetting()));
        providers.add(new RestMapProvider(restSetting()));
        context.setProviders(providers);
        // The test name calls the pick random, so it is repeated 64 times; a pick outside the two
        // providers would surface as an exception or a null.
        for (int i = 0; i < 64; i++) {
            assertNotNull(context.getProvider(MapProvider.class, null));
        }
    }
}
