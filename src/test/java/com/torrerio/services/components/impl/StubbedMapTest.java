/*
 * Base for map tests: one MapServiceStub serves the whole test class, while each test gets a new
 * MapImpl whose single RestMapProvider points at it and writes output into that test's temporary
 * folder. The map is disposed after each test and the stub stopped after the class; the helpers
 * decode, fetch and read pixels of pictures.
 */
package com.torrerio.services.components.impl;

import com.torrerio.services.components.MapContext;
import com.torrerio.services.components.spi.MapProviderSetting;
import com.torrerio.services.providers.RestMapProviderSetting;
import com.torrerio.stubs.MapServiceStub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A MapImpl over a RestMapProvider on the REST map service stand-in, started on a free port.
 */
public abstract class StubbedMapTest {

    /**
     * Static because it is started once for the class and shared by all its tests.
     */
    protected static MapServiceStub stub;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected RestMapProviderSetting setting;
    protected MapImpl map;

    @BeforeClass
    public static void startStub() throws IOException {
        stub = MapServiceStub.start(0);
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void createMap() {
        setting = new RestMapProviderSetting();
        setting.restServiceRootURL = stub.getRootUrl();
        setting.setOutputPath(folder.getRoot().getAbsolutePath());
        setting.setOutputSite("http://maps.example/output");
        MapContext context = new MapContext();
        context.setMapProviderSettings(Collections.<MapProviderSetting>singletonList(setting));
        map = new MapImpl(context);
        // Cleared last, so any requests made while building the map do not show in a test's
        // counts.
        stub.clearRequests();
    }

    @After
    public void disposeMap() {
        // map stays null if createMap failed before assigning it.
        if (map != null) {
            map.dispose();
        }
    }

    protected static BufferedImage picture(byte[] png) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    protected static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The colour of a pixel as 0xRRGGBB. */
    protected static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xFFFFFF;
    }
}
