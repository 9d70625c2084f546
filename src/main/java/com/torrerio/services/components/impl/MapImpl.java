/*
 * Routes map operations to a MapProvider picked by map name, checks arguments first and throws
 * MapException when no provider serves the name. Providers come from a MapContext given to the
 * constructor, as a fixed list with a random pick among matches, or from a ComponentContext set
 * later, which then does the selection. When config enables caching and a request is cacheable,
 * getMapImage hands off to the inner TileOperator. It cuts the view into fixed-size tiles, reads
 * each from the shared TileCache or renders and stores it through the provider, then stitches and
 * trims the result. Default map parameters come from per-map generators built from cache configs
 * or from the provider, can be memoized, and are handed out as copies.
 */
package com.torrerio.services.components.impl;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.components.CacheConfig;
import com.torrerio.services.components.Component;
import com.torrerio.services.components.ComponentContext;
import com.torrerio.services.components.ComponentContextAware;
import com.torrerio.services.components.Map;
import com.torrerio.services.components.MapConfig;
import com.torrerio.services.components.MapContext;
import com.torrerio.services.components.MapException;
import com.torrerio.services.components.Tileable;
import com.torrerio.services.components.commontypes.ChartFeatureInfoSpec;
import com.torrerio.services.components.commontypes.ChartQueryParameterSet;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.MeasureParameter;
import com.torrerio.services.components.commontypes.MeasureResult;
import com.torrerio.services.components.commontypes.OutputFormat;
import com.torrerio.services.components.commontypes.Overview;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.QueryParameterSet;
import com.torrerio.services.components.commontypes.QueryResult;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.RectifyType;
import com.torrerio.services.components.commontypes.ResourceParameter;
import com.torrerio.services.components.commontypes.ReturnType;
import com.torrerio.services.components.commontypes.SpatialQueryMode;
import com.torrerio.services.components.spi.ChartMapProvider;
import com.torrerio.services.components.spi.Disposable;
import com.torrerio.services.components.spi.DynamicProjectionable;
import com.torrerio.services.components.spi.MapProvider;
import com.torrerio.services.components.tilecache.DefaultTileCacheFactory;
import com.torrerio.services.components.tilecache.TileCache;
import com.torrerio.services.components.tilecache.TileCacheFactory;
import com.torrerio.services.tilesource.MbtilesTileSourceInfo;
import com.torrerio.services.tilesource.TileSourceInfo;
import com.torrerio.services.tilesource.TilesetInfo;
import com.torrerio.services.util.IterableUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.TileTool;
import com.torrerio.services.util.Tool;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

@Component(type = "Map", providerTypes = MapProvider.class, optional = false, nameMapping = MapNameMapping.class, digestMapping = MapDigestMapping.class)
public class MapImpl implements ComponentContextAware, Map, Tileable, Disposable {

    /**
     * Null until setComponentContext runs. While non-null, provider selection, config lookup and
     * the map-name list are delegated to it instead of the local providers list.
     */
    private ComponentContext componentContext;

    protected static final String PROVIDERFACTORY = "MapProviderFactory";

    /**
     * Set only by the MapContext constructor. While present, collectMapNames returns the names
     * gathered once at construction rather than asking providers again.
     */
    private MapContext mapContext;

    /**
     * Local provider list, filled by initProviders unless clustering is on. Used for random
     * selection when there is no componentContext, by clearCache in that mode, and by dispose.
     */
    private List<MapProvider> providers = new ArrayList<MapProvider>();

    /**
     * Set from the MapContext property "clustering", compared ignoring case, so only the text
     * "true" turns it on. When on, providers and mapNames stay empty and every lookup without a
     * componentContext finds no provider.
     */
    private boolean clustering = false;

    /**
     * Names that clearCache walks. In MapContext mode it is filled once at construction and a name
     * appears once per provider that lists it. In ComponentContext mode it is rebuilt,
     * deduplicated, under its own lock on each collectMapNames call, so clearCache sees the names
     * from the last getMapNames call.
     */
    private List<String> mapNames = new ArrayList<String>();

    /**
     * Turns the message keys below into exception and log texts, with the map or parameter name
     * filled in where a second argument is given.
     */
    private ResourceManager resourceManager = new ResourceManager(
            "com.torrerio.services.components.components");

    /**
     * These names are passed to checkParameter so the null-argument message says which argument
     * was missing.
     */
    private String queryParameterSetName = "queryParameterSet";

    private String queryParamsName = "queryParameterSet.queryParams";

    /**
     * Message key for a query whose queryParams array is present but has length zero.
     */
    private String queryParamsNullKey = "MapImpl.parameter.queryParameters.queryParams.null";

    /**
     * Message key used with the map name whenever provider lookup returns null.
     */
    private String mapProviderNullKey = "MapImpl.getmapProvider.null";

    private String mapParameterName = "mapParameter";

    private String outputOptionName = "outputOption";

    /**
     * Built by initTileCache only when the resolved config enables caching, otherwise null. Each
     * shown use checks for null first, and getTileFromCache throws IllegalStateException when it
     * is missing.
     */
    private TileCache<TileSourceInfo> tileCache;

    /**
     * Generators keyed by map name, rebuilt from CacheConfig entries on each setComponentContext.
     * When a map has one, getDefaultMapParameterNoCache uses it instead of the provider passed in.
     */
    private ConcurrentHashMap<String, DefaultMapParameterGenerator> defaultGenerators = new ConcurrentHashMap<String, DefaultMapParameterGenerator>();

    /**
     * When true, tiles rendered on a cache miss are still returned but not written to tileCache.
     */
    private boolean tileCacheWriteDisabled = false;

    /**
     * Memo of default parameters keyed by map name. It is read and written only while
     * cacheDefaultMapParams is true. It holds the stored instance, and callers only ever get
     * copies of it.
     */
    private ConcurrentHashMap<String, MapParameter> cachedDefaultParameters = new ConcurrentHashMap<String, MapParameter>();
    /**
     * False by default, so defaults are rebuilt on every request until
     * useCachedDefaultMapParams(true) is called.
     */
    private boolean cacheDefaultMapParams;

    /**
     * Static cal10n conveyor bound to the JVM default locale at class load. The localized logger
     * factory below is built from it.
     */
    private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());

    private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);

    /**
     * Package-visible static logger shared by MapImpl and its inner TileOperator.
     */
    static LocLogger logger = loggerFactory.getLocLogger(MapImpl.class);

    /**
     * Leaves mapContext and providers empty. Until setComponentContext is called, every provider
     * lookup returns null and routed operations throw MapException.
     */
    public MapImpl() {
    }

    /**
     * A null context is rejected with IllegalArgumentException before any field is set. Then
     * providers and names are loaded once from the context.
     */
    public MapImpl(MapContext mapContext) {
        if (mapContext == null) {
            throw new IllegalArgumentException(resourceManager
                    .getMessage("MapImpl.create.argument.mapContext.null"));
        }

        this.mapContext = mapContext;
        initProviders();
    }

    /**
     * Only flips the flag. Turning it off does not empty cachedDefaultParameters; the stored
     * entries are just ignored until it is turned back on.
     */
    public void useCachedDefaultMapParams(boolean usingCache) {
        this.cacheDefaultMapParams = usingCache;
    }

    /**
     * Reads the clustering flag and, when it is off, copies the context's provider list and
     * appends every provider's names. No deduplication is done, so a name served by three
     * providers appears three times in mapNames.
     */
    private void initProviders() {
        clustering = ("true".equalsIgnoreCase(mapContext.getProperty("clustering")));
        if (!clustering) {
            providers = mapContext.getProviders();
            for (int i = 0; i < providers.size(); i++) {
                mapNames.addAll(providers.get(i).getNames());
            }
        }
    }

    /**
     * Without a componentContext the pick comes from the local list through selectProvider. With
     * one, a single MapNameSelector for the name is passed to the context, which decides which
     * provider to return. Either path may return null, and every caller turns that into
     * MapException.
     */
    protected MapProvider getProvider(String mapName) {
        MapNameSelector selector = null;
        MapProvider provider = null;
        if (componentContext == null) {
            provider = selectProvider(providers, mapName);
        } else {
            selector = new MapNameSelector(mapName);
            List selectors = new ArrayList();
            selectors.add(selector);
            provider = componentContext.getProvider(MapProvider.class, selectors);
        }

        return provider;
    }

    /**
     * Resolves providers for the query methods by the same two paths as getProvider.
     */
    protected MapProvider getQueryProvider(String mapName) {
        MapNameSelector selector = null;
        MapProvider provider = null;
        if (componentContext == null) {
            provider = selectProvider(providers, mapName);
        } else {
            selector = new MapNameSelector(mapName);
            List selectors = new ArrayList();
            selectors.add(selector);
            provider = componentContext.getProvider(MapProvider.class, selectors);
        }

        return provider;
    }

    /**
     * Chooses one matching provider at random to spread load. Example: three matching entries and
     * a random value of -7 give abs 7 % 3 = 1, so the second entry is used. Returns null when
     * nothing matches.
     */
    private MapProvider selectProvider(List<MapProvider> providers, String mapName) {
        List<MapProvider> suitableProviders = filterProvidersByName(providers, mapName);
        MapProvider provider = null;
        if (suitableProviders.size() > 0) {
            provider = suitableProviders.get((int) (Math.abs(Tool.getRandom())
                    % suitableProviders.size()));
        }
        return provider;
    }

    /**
     * Keeps list order and adds a provider once per matching name it lists. A provider that lists
     * the same name twice appears twice and so is picked more often by selectProvider. Null names
     * never match.
     */
    private List<MapProvider> filterProvidersByName(List<MapProvider> providers, String mapName) {
        List<MapProvider> result = new ArrayList<MapProvider>();

        for (int i = 0; i < providers.size(); i++) {
            MapProvider provider = providers.get(i);
            for (String name : provider.getNames()) {
                if (name != null && name.equals(mapName)) {
                    result.add(provider);
                }
            }
        }
        return result;
    }

    /*
     * 清空服务端的地图缓存区域
     */
    @Override
    public void clearCache(Rectangle2D bounds) throws MapException {
        // Does nothing while mapNames is empty. In ComponentContext mode that list is filled only
        // by getMapNames, so a clear before any getMapNames call reaches no provider.
        if (mapNames.size() > 0) {
            List<MapProvider> providers = null;
            if (componentContext != null) {
                // Takes the full provider list rather than one selected provider, so every
                // provider serving a name clears its cache, not just one at random.
                providers = componentContext.getProviders(MapProvider.class);
            } else {
                providers = this.providers;
            }

            for (String mapName : mapNames) {

                // The component tile cache for the name is cleared before the providers' own
                // caches. A failure there is logged and does not stop the provider clears.
                clearTileCache(mapName, bounds);
                for (MapProvider provider : filterProvidersByName(providers, mapName)) {
                    provider.clearCache(mapName, bounds);
                }
            }
        }
    }

    /**
     * Only checks that mapParameter is non-null. Its map name and the output option are not used,
     * so every known map is cleared within bounds.
     */
    @Override
    public void clearCache(Rectangle2D bounds, MapParameter mapParameter, ImageOutputOption option)
            throws MapException {
        checkParameter(mapParameter, mapParameterName);
        clearCache(bounds);
    }

    /**
     * 清除组件层瓦片缓存中指定地图的指定范围
     */
    private void clearTileCache(String mapName, Rectangle2D bounds) {
        // Catches every exception and logs it with the message key text, so clearCache keeps going
        // to the providers.
        try {
            if (tileCache != null) {
                tileCache.clear(mapName, bounds);
            }
        } catch (Exception e) {
            logger.error(resourceManager
                    .getMessage("MapImpl.clearComponentCache.clearMBTiles.failed")
                    + e.getMessage());
        }
    }

    @Override
    public QueryResult findNearest(Geometry geometry, double maxDistance,
            QueryParameterSet queryParameterSet, String mapName) throws MapException {
        // The set is checked before its queryParams field so the second check cannot hit a null
        // set. Distance must be strictly positive and the query list non-empty, both as
        // IllegalArgumentException. Only then is a provider looked up.
        checkParameter(queryParameterSet, queryParameterSetName);
        checkParameter(queryParameterSet.queryParams, queryParamsName);
        checkParameter(geometry, "geometry");
        checkParameter(mapName, "mapName");
        if (maxDistance <= 0) {
            String message = resourceManager.getMessage("MapImpl.parameter.maxDistance.incompetent");
            throw new IllegalArgumentException(message);
        }
        if (queryParameterSet.queryParams.length == 0) {
            String message = resourceManager.getMessage(queryParamsNullKey);
            throw new IllegalArgumentException(message);
        }

        MapProvider provider = getProvider(mapName);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }

        return provider.findNearest(mapName, geometry, maxDistance, queryParameterSet);
    }

    /**
     * The provider is resolved first, so an unknown map name throws MapException even when a
     * default is already cached.
     */
    @Override
    public MapParameter getDefaultMapParameter(String mapName) throws MapException {
        MapParameter mapParam = null;
        MapProvider provider = getProvider(mapName);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }

        // Cache lookup applies only with caching on. A miss or a cached null falls through to a
        // fresh build.
        if (cacheDefaultMapParams && cachedDefaultParameters.containsKey(mapName)) {
            mapParam = cachedDefaultParameters.get(mapName);
        }

        if (null == mapParam) {
            mapParam = getDefaultMapParameterNoCache(provider, mapName);
        }
        // The uncopied instance is cached, and the caller always gets a new MapParameter built
        // from it. Changes a caller makes to the result therefore never reach later callers.
        if (null != mapParam) {
            if (cacheDefaultMapParams) {
                cachedDefaultParameters.put(mapName, mapParam);
            }
            mapParam = new MapParameter(mapParam);
        }
        return mapParam;
    }

    /**
     * 若配置了策略，此方法总是检查config配置的策略，总是获取最新的算法。
     * 若未配置策略，使用MapProvider的获取默认参数方法
     */
    public MapParameter getDefaultMapParameterNoCache(MapProvider mapProvider, String mapName)
            throws MapException {
        // A generator registered for the name wins, and DefaultGenerator looks up its own
        // provider, so mapProvider is not used on that path. Only the provider fallback requires
        // mapProvider to be non-null.
        DefaultMapParameterGenerator mapParamGenerator = defaultGenerators.get(mapName);
        if (null != mapParamGenerator) {
            return mapParamGenerator.generator();
        } else {
            if (mapProvider == null) {
                String message = resourceManager.getMessage(mapProviderNullKey, mapName);
                throw new MapException(message);
            }
            // Whatever the provider returns is copied. A null result is returned as null.
            MapParameter mapParam = mapProvider.getDefaultMapParameter(mapName);

            if (null != mapParam) {

                mapParam = new MapParameter(mapParam);
            }
            return mapParam;
        }

    }

    /**
     * Config exists only through componentContext, so in MapContext mode caching is off and every
     * image comes straight from a provider. The tile path needs all three of: caching enabled in
     * config, returnImage and cacheEnabled on the request.
     */
    @Override
    public MapImage getMapImage(MapParameter mapParameter, ImageOutputOption option)
            throws MapException {
        checkParameter(mapParameter, mapParameterName);
        checkParameter(option, outputOptionName);
        MapConfig config = null;
        if (componentContext != null) {
            config = componentContext.getConfig(MapConfig.class);
        }

        String outputPath = "";
        boolean isUseCache = false;
        if (config != null) {
            outputPath = config.getOutputPath();
            isUseCache = config.isUseCache();
        }

        if (isUseCache && mapParameter.returnImage && mapParameter.cacheEnabled) {
            logger.debug("MapImpl: using Tile");
            // Tile size is taken from the tileset metadata matching the viewer, so tileOperator
            // must be built before takeImage.
            TileOperator tileOperator = createTileOperator(mapParameter);
            tileOperator.setOutputPath(outputPath);
            // The map's defaults are fetched and passed to TileTool.rectifyMapParameter along with
            // the request before tiling. That fetch throws MapException when no provider serves
            // the name.
            TileTool.rectifyMapParameter(mapParameter, this.getDefaultMapParameter(mapParameter.name));
            return tileOperator.takeImage(mapParameter, option);
        } else {
            return getImageFromProvider(mapParameter, option);
        }
    }

    /**
     * Direct, uncached render through the selected provider. TileOperator also uses it for each
     * tile on a cache miss.
     */
    private MapImage getImageFromProvider(MapParameter mapParameter, ImageOutputOption option)
            throws MapException {
        MapProvider provider = getProvider(mapParameter.name);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapParameter.name);
            throw new MapException(message);
        }

        return provider.getMapImage(mapParameter, option);
    }

    /**
     * Returns a new list each time, so callers may change it without affecting mapNames.
     */
    @Override
    public List<String> getMapNames() {
        return collectMapNames();
    }

    @Override
    public MapParameter getMapParameter(String mapName) throws MapException {
        MapProvider provider = getProvider(mapName);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }

        return provider.getMapParameter(mapName);
    }

    /**
     * Routed by resourceParameter.mapName. Only the parameter object itself is null-checked here.
     */
    @Override
    public String getResource(ResourceParameter resourceParameter) throws MapException {
        checkParameter(resourceParameter, "resourceParameter");
        if (mapNames.size() < 0) {
            throw new MapException(resourceManager.getMessage("MapImpl.getResource.noMap.contained"));
        }

        MapProvider provider = getProvider(resourceParameter.mapName);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey,
                    resourceParameter.mapName);
            throw new MapException(message);
        }
        return provider.getResource(resourceParameter.mapName, resourceParameter);
    }

    /**
     * Works on a copy with layers set to null, so the caller's parameter keeps its layers. A
     * tracking layer with at least one highlight target and view bounds are required before the
     * image is requested.
     */
    @Override
    public MapImage getTrackingLayerImage(MapParameter mapParameter, ImageOutputOption option)
            throws MapException {
        checkParameter(mapParameter, mapParameterName);
        checkParameter(option, outputOptionName);
        MapProvider provider = getProvider(mapParameter.name);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapParameter.name);
            throw new MapException(message);
        }

        MapParameter tempMapParameter = new MapParameter(mapParameter);
        tempMapParameter.layers = null;
        checkParameter(tempMapParameter.trackingLayer, "tempMapParameter.trackingLayer");
        checkParameter(tempMapParameter.trackingLayer.highlightTargets,
                "tempMapParameter.trackingLayer.highlightTargets");
        checkParameter(tempMapParameter.viewBounds, "tempMapParameter.bounds ");

        // An empty target list is rejected here. Because isCacheable rejects requests with
        // highlight targets, a tile-path render of this image still renders each tile rather than
        // reading or filling the cache.
        if (tempMapParameter.trackingLayer.highlightTargets.size() == 0) {
            throw new IllegalArgumentException(
                    resourceManager
                            .getMessage("MapImpl.getTrackingLayerImage.trackingLayer.highlightTargets.null"));
        }
        // Goes through getMapImage, so the cached-tile path can still apply when config and the
        // request allow it.
        return getMapImage(tempMapParameter, option);
    }

    @Override
    public MeasureResult measureArea(String mapName, Point2D[] points,
            MeasureParameter measureParameter) throws MapException {
        // Only null arrays are rejected here; the provider handles the point count and the
        // measuring.
        checkParameter(points, "points");
        checkParameter(measureParameter, "measureParameter");
        MapProvider provider = getProvider(mapName);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }
        return provider.measureArea(mapName, points, measureParameter);
    }

    @Override
    public MeasureResult measureDistance(String mapName, Point2D[] points,
            MeasureParameter measureParameter) throws MapException {
        // Same argument checks as measureArea. The distance is computed by the provider picked for
        // mapName.
        checkParameter(points, "points");
        checkParameter(measureParameter, "measureParameter");
        MapProvider provider = getProvider(mapName);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }
        return provider.measureDistance(mapName, points, measureParameter);
    }

    @Override
    public MapImage pan(double newLeft, double newTop, MapParameter mapParameter,
            ImageOutputOption option) throws MapException {
        checkParameter(mapParameter, mapParameterName);
        checkParameter(option, outputOptionName);
        // Builds a new MapParameter from the caller's one and shifts its center by the offsets in
        // map units, then re-rectifies by center and scale. Example: center (100, 50) with newLeft
        // 10 and newTop -5 becomes (110, 45).
        MapParameter newMapParameter = new MapParameter(mapParameter);
        newMapParameter.center.x = newMapParameter.center.x + newLeft;
        newMapParameter.center.y = newMapParameter.center.y + newTop;
        newMapParameter.rectifyType = RectifyType.BYCENTERANDMAPSCALE;

        // The provider is only looked up to reject unknown map names early. Rendering itself goes
        // through getMapImage.
        MapProvider mapProvider = getProvider(newMapParameter.name);
        if (mapProvider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapParameter.name);
            throw new MapException(message);
        }
        return getMapImage(newMapParameter, option);
    }

    @Override
    public QueryResult queryByDistance(String mapName, Geometry geometry, double maxDistance,
            QueryParameterSet queryParameterSet) throws MapException {
        // maxDistance must be strictly positive and queryParams non-empty, both reported as
        // IllegalArgumentException, before the query provider is looked up.
        checkParameter(queryParameterSet, queryParameterSetName);
        checkParameter(queryParameterSet.queryParams, queryParamsName);
        checkParameter(geometry, "geometry");
        if (maxDistance <= 0) {
            String message = resourceManager.getMessage("MapImpl.parameter.maxDistance.incompetent");
            throw new IllegalArgumentException(message);
        }
        if (queryParameterSet.queryParams.length == 0) {
            String message = resourceManager.getMessage(queryParamsNullKey);
            throw new IllegalArgumentException(message);
        }

        MapProvider provider = getQueryProvider(mapName);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }
        return provider.queryByDistance(mapName, geometry, maxDistance, queryParameterSet);
    }

    @Override
    public QueryResult queryByGeometry(String mapName, Geometry geometry,
            SpatialQueryMode spatialQueryMode, QueryParameterSet queryParameterSet)
            throws MapException {
        checkParameter(queryParameterSet, queryParameterSetName);
        checkParameter(queryParameterSet.queryParams, queryParamsName);
        checkParameter(geometry, "geometry");
        checkParameter(spatialQueryMode, "spatialQueryMode");

        // An empty query list raises MapException here, while the other query methods raise
        // IllegalArgumentException for the same case.
        if (queryParameterSet.queryParams.length == 0) {
            String message = resourceManager.getMessage(queryParamsNullKey);
            throw new MapException(message);

        }

        MapProvider provider = getQueryProvider(mapName);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }
        return provider.queryByGeometry(mapName, geometry, spatialQueryMode, queryParameterSet);
    }

    @Override
    public QueryResult queryBySQL(String mapName, QueryParameterSet queryParameterSet)
            throws MapException {
        // Only the parameter set and its query list are checked. The SQL content is left to the
        // provider.
        checkParameter(queryParameterSet, queryParameterSetName);
        checkParameter(queryParameterSet.queryParams, queryParamsName);
        if (queryParameterSet.queryParams.length == 0) {
            String message = resourceManager.getMessage(queryParamsNullKey);
            throw new IllegalArgumentException(message);
        }

        MapProvider provider = getQueryProvider(mapName);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }

        return provider.queryBySQL(mapName, queryParameterSet);
    }

    @Override
    public QueryResult queryByBounds(String mapName, Rectangle2D bounds,
            QueryParameterSet queryParameterSet) throws MapException {
        checkParameter(queryParameterSet, queryParameterSetName);
        checkParameter(queryParameterSet.queryParams, queryParamsName);
        checkParameter(bounds, "bounds");
        // Beyond checkParameter's equal-corner check, both width and height must be strictly
        // positive. Example: a bounds 10 wide and 0 high is rejected here.
        if (bounds.getHeight() <= 0 || bounds.getWidth() <= 0) {
            String message = resourceManager.getMessage("MapImpl.parameter.bounds.invalid");
            throw new IllegalArgumentException(message);
        }
        if (queryParameterSet.queryParams.length == 0) {
            String message = resourceManager.getMessage(queryParamsNullKey);
            throw new IllegalArgumentException(message);
        }

        MapProvider provider = getQueryProvider(mapName);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }
        return provider.queryByBounds(mapName, bounds, queryParameterSet);
    }

    @Override
    public MapParameter setDefaultMapParameter(MapParameter mapParameter) throws MapException {

        // Forwards to the provider only. Neither cachedDefaultParameters nor defaultGenerators is
        // touched, so with memoizing on, getDefaultMapParameter can keep returning the earlier
        // stored value.
        checkParameter(mapParameter, mapParameterName);
        MapProvider provider = getProvider(mapParameter.name);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapParameter.name);
            throw new MapException(message);
        }

        return provider.setDefaultMapParameter(mapParameter);
    }

    @Override
    public MapImage viewByBounds(Rectangle2D bounds, MapParameter mapParameter,
            ImageOutputOption option) throws MapException {
        logger.debug("enter MapImpl.viewByBounds");
        checkParameter(bounds, "bounds");
        checkParameter(mapParameter, mapParameterName);
        checkParameter(option, outputOptionName);
        MapProvider provider = getProvider(mapParameter.name);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapParameter.name);
            throw new MapException(message);
        }

        // Writes the bounds and rectify mode into the caller's own parameter, so the caller sees
        // these changes after the call.
        mapParameter.viewBounds = bounds;
        mapParameter.rectifyType = RectifyType.BYVIEWBOUNDS;
        return getMapImage(mapParameter, option);
    }

    @Override
    public MapImage viewByScale(Point2D newCenter, double newScale, MapParameter mapParameter,
            ImageOutputOption option) throws MapException {
        checkParameter(newCenter, "center");
        checkParameter(mapParameter, mapParameterName);
        checkParameter(option, outputOptionName);
        // A zero or negative scale is rejected. Center, scale and rectify mode are then written
        // into the caller's parameter before rendering.
        if (newScale <= 0) {
            String message = resourceManager.getMessage("MapImpl.parameter.scale.null");
            throw new IllegalArgumentException(message);
        }
        MapProvider provider = getProvider(mapParameter.name);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapParameter.name);
            throw new MapException(message);
        }

        mapParameter.scale = newScale;
        mapParameter.center = newCenter;
        mapParameter.rectifyType = RectifyType.BYCENTERANDMAPSCALE;

        return getMapImage(mapParameter, option);
    }

    @Override
    public MapImage viewEntire(MapParameter targetMapParameter, ImageOutputOption option)
            throws MapException {
        checkParameter(targetMapParameter, mapParameterName);
        checkParameter(option, outputOptionName);

        MapProvider provider = getProvider(targetMapParameter.name);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, targetMapParameter.name);
            throw new MapException(message);
        }

        // Passes null as the map name, and the provider is picked by targetMapParameter.name.
        return provider.viewEntire(null, targetMapParameter, option);
    }

    @Override
    public MapImage viewEntire(String mapName, MapParameter targetMapParameter,
            ImageOutputOption option) throws MapException {
        checkParameter(targetMapParameter, mapParameterName);
        checkParameter(option, outputOptionName);

        // The provider is chosen by targetMapParameter.name, while the separate mapName argument
        // is only forwarded to it.
        MapProvider provider = getProvider(targetMapParameter.name);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, targetMapParameter.name);
            throw new MapException(message);
        }

        return provider.viewEntire(mapName, targetMapParameter, option);
    }

    @Override
    public MapImage zoom(Point2D center, double ratio, MapParameter mapParameter,
            ImageOutputOption option) throws MapException {
        checkParameter(center, "center");
        checkParameter(mapParameter, mapParameterName);
        checkParameter(option, outputOptionName);
        // Only exactly zero is rejected. The new scale is the old one times ratio. Example: scale
        // 1/5000 with ratio 2 becomes 1/2500. The caller's parameter is changed before the
        // provider check, so it stays changed even when MapException follows.
        if (ratio == 0) {
            String message = resourceManager.getMessage("MapImpl.parameter.ratio.incompetent");
            throw new IllegalArgumentException(message);
        }

        mapParameter.center = center;
        mapParameter.scale = mapParameter.scale * ratio;
        mapParameter.rectifyType = RectifyType.BYCENTERANDMAPSCALE;

        MapProvider provider = getProvider(mapParameter.name);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapParameter.name);
            throw new MapException(message);
        }
        return getMapImage(mapParameter, option);
    }

    @Override
    public Overview getOverview(MapParameter mapParameter, ImageOutputOption option)
            throws MapException {
        checkParameter(mapParameter, mapParameterName);
        checkParameter(mapParameter, outputOptionName);
        // Forwards to the selected provider's overview rendering.
        MapProvider provider = getProvider(mapParameter.name);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapParameter.name);
            throw new MapException(message);
        }
        return provider.getOverview(mapParameter, option);
    }

    /**
     * Null arguments raise IllegalArgumentException with the localized message naming paramName. A
     * Rectangle2D whose leftBottom equals rightTop, a single point, is also rejected. Other thin
     * or inverted rectangles pass and are left to the callers' own checks.
     */
    private void checkParameter(Object paramObject, String paramName) {
        if (paramObject == null) {
            String message = resourceManager.getMessage("MapImpl.parameter.null", paramName);
            throw new IllegalArgumentException(message);
        }

        if (paramObject instanceof Rectangle2D) {
            Rectangle2D bounds = (Rectangle2D) paramObject;
            if (bounds.leftBottom != null && bounds.leftBottom.equals(bounds.rightTop)) {
                String message = resourceManager
                        .getMessage("MapImpl.parameter.bounds.unvalid", paramName);
                throw new IllegalArgumentException(message);
            }
        }
    }

    @Override
    public void dispose() {
        // The tile cache is released first. Each disposable provider in the local list is then
        // disposed, with failures logged so the rest still run. Providers reached only through
        // componentContext are not in that list.
        if (tileCache != null) {
            tileCache.dispose();
        }
        for (MapProvider provider : providers) {
            if (provider instanceof Disposable) {
                try {
                    ((Disposable) provider).dispose();
                } catch (Exception e) {
                    logger.warn(e.getMessage(), e.getCause());
                }
            }
        }
    }

    @Override
    public void setComponentContext(ComponentContext componentContext) {
        // The context must be stored before initTileCache, because resolveConfig reads it to
        // decide whether caching is on.
        this.componentContext = componentContext;
        //init tileCache
        initTileCache();

        MapConfig config = resolveConfig();
        // Generators are cleared on every call, but new ones are registered only when config lists
        // cache entries and a tile cache exists. Each entry maps its mapName to a CachedGenerator,
        // and a later entry with the same name replaces an earlier one.
        this.defaultGenerators.clear();
        CacheConfig[] caches = config.getCacheConfigs();
        if (caches != null && tileCache != null) {
            IterableUtil.iterate(caches, new IterableUtil.Visitor<CacheConfig>() {

                @Override
                public boolean visit(CacheConfig item) {
                    CachedGenerator g = new CachedGenerator(item.mapName, item.scales);
                    defaultGenerators.put(item.mapName, g);
                    return false;
                }
            });

        }
    }

    /**
     * Returns early when caching is off, leaving any earlier tileCache as it was. With no tile
     * source configured, an MBTiles source is assumed.
     */
    private void initTileCache() {
        MapConfig config = resolveConfig();
        if (!config.isUseCache()) {
            return;
        }

        TileCacheFactory tileCacheFactory = new DefaultTileCacheFactory<TileSourceInfo>();
        TileSourceInfo tileCacheConfig = config.getTileCacheConfig();
        if (null == tileCacheConfig) {
            MbtilesTileSourceInfo mbtilesTileSourceInfo = new MbtilesTileSourceInfo();
            mbtilesTileSourceInfo.setOutputPath(config.getOutputPath());
            tileCacheConfig = mbtilesTileSourceInfo;
        }
        // MBTiles files go into a "sqlite" folder under the output path, or under
        // Tool.getOutputPath("output") when the path is null or empty. Example: "/data/out"
        // becomes "/data/out" + File.separator + "sqlite".
        if (tileCacheConfig instanceof MbtilesTileSourceInfo) {
            String outputPath = config.getOutputPath();
            if ("".equals(outputPath) || null == outputPath) {
                outputPath = Tool.getOutputPath("output");
            }
            outputPath = outputPath + File.separator + "sqlite";
            ((MbtilesTileSourceInfo) tileCacheConfig).setOutputPath(outputPath);
        }
        // Releases a cache left by an earlier call before building the new one, so repeated
        // setComponentContext calls do not keep two caches open.
        if (tileCache != null) {
            tileCache.dispose();
        }
        tileCache = tileCacheFactory.newInstance(tileCacheConfig);
    }

    /**
     * Precedence is componentContext, then mapContext, then a default. A null result from either
     * context also falls back to the default, so callers never receive null.
     */
    private MapConfig resolveConfig() {
        MapConfig config = componentContext != null ? componentContext
                .getConfig(MapConfig.class) : mapContext != null ? mapContext.getConfig() : createDefaultConfig();
        return null != config ? config : createDefaultConfig();
    }

    /**
     * Default used when no config is found: caching off and an empty output path.
     */
    private MapConfig createDefaultConfig() {
        MapConfig config = new MapConfig();
        config.setOutputPath("");
        config.setUseCache(false);
        return config;
    }

    /**
     * MapContext mode returns a copy of the names fixed at construction. ComponentContext mode
     * rebuilds the shared list under its lock, skipping null providers, null lists, null names and
     * duplicates. With neither context the result is empty.
     */
    private List<String> collectMapNames() {
        List<String> mapNames = new ArrayList<String>();

        if (mapContext != null) {
            mapNames.addAll(this.mapNames);
        } else if (componentContext != null) {
            // 动态获取
            synchronized (this.mapNames) {
                this.mapNames.clear();
                List<MapProvider> providers = componentContext.getProviders(MapProvider.class);
                for (int i = 0; i < providers.size(); i++) {
                    MapProvider provider = providers.get(i);
                    if (provider != null) {
                        List<String> names = provider.getNames();
                        if (names != null) {
                            for (String name : names) {
                                if (!this.mapNames.contains(name) && name != null) {
                                    this.mapNames.add(name);
                                }
                            }
                        }
                    }
                }
                mapNames.addAll(this.mapNames);
            }
        }
        return mapNames;
    }

    /**
     * Providers that support dynamic projection supply their own list. Any other provider yields a
     * one-element list holding its default parameter's coordinate system, read straight from the
     * provider without the generators or the memo.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<PrjCoordSys> getDynamicPrjCoordsyses(String mapName) throws MapException {
        MapProvider provider = getProvider(mapName);
        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }
        final List<PrjCoordSys> prjCoordSysList;
        if (provider instanceof DynamicProjectionable) {
            prjCoordSysList = ((DynamicProjectionable) provider).getDynamicPrjCoordsyses(mapName);
        } else {
            prjCoordSysList = new ArrayList<PrjCoordSys>();
            prjCoordSysList.add(provider.getDefaultMapParameter(mapName).prjCoordSys);
        }
        return prjCoordSysList;
    }

    /**
     * Strategy for building a map's default parameters, looked up per map name in
     * defaultGenerators.
     */
    private interface DefaultMapParameterGenerator {
        MapParameter generator() throws MapException;
    }

    /**
     * Resolves the provider on every call, so it follows the current context, and returns a copy
     * of the provider's default or null.
     */
    private class DefaultGenerator implements DefaultMapParameterGenerator {

        private String mapName;

        public DefaultGenerator(String mapName) {
            this.mapName = mapName;
        }

        @Override
        public MapParameter generator() throws MapException {

            MapProvider provider = getProvider(this.mapName);

            if (provider == null) {
                String message = resourceManager.getMessage(mapProviderNullKey, mapName);
                throw new MapException(message);
            }
            MapParameter mapParam = provider.getDefaultMapParameter(this.mapName);

            if (null != mapParam) {

                mapParam = new MapParameter(mapParam);
            }
            return mapParam;
        }

    }

    /**
     * Adds the configured cache scales to the provider's default. The scales are copied and sorted
     * ascending once at construction.
     */
    private class CachedGenerator extends DefaultGenerator {
        private double[] scales;

        public CachedGenerator(String name, double[] scales) {
            super(name);
            this.scales = Arrays.copyOf(scales, scales.length);
            Arrays.sort(this.scales);
        }

        @Override
        public MapParameter generator() throws MapException {
            MapParameter param = super.generator();
            // With visible scales off, they are turned on and set to exactly the configured
            // scales.
            if (!param.visibleScalesEnabled) {
                param.visibleScalesEnabled = true;
                param.visibleScales = Arrays.copyOf(scales, scales.length);
            } else {
                // combine
                Set<Double> allScales = new HashSet<Double>();
                for (int i = 0; param.visibleScales != null && i < param.visibleScales.length; i++) {
                    allScales.add(param.visibleScales[i]);
                }
                for (int j = 0; j < scales.length; j++) {
                    allScales.add(scales[j]);
                }
                List<Double> scaleList = new ArrayList<Double>(allScales);
                Collections.sort(scaleList);
                param.visibleScales = new double[scaleList.size()];
                for (int i = 0; i < param.visibleScales.length; i++) {
                    param.visibleScales[i] = scaleList.get(i);
                }
            }
            return param;
        }

    }
    /**
     * One instance is created per tiled getMapImage request. Tile pixel size starts at 256 x 256
     * and is set by createTileOperator from tileset metadata before use.
     */
    class TileOperator {
        public int tilePixWidth = 256;
        public int tilePixHeight = 256;
        private String outputPath = "./";
        public int defaultDPI = 96;

        public TileOperator() {
        }

        /**
         * Adds a trailing "/" to a non-empty path and stores the result back in the field.
         * Example: "out" becomes "out/". A null or empty path is returned unchanged.
         */
        public String getOutputPath() {
            if (null != this.outputPath && this.outputPath.length() > 0) {
                if (!this.outputPath.endsWith("/")) {
                    outputPath = outputPath + "/";
                }
            }
            return outputPath;
        }

        public void setOutputPath(String outputPath) {
            this.outputPath = outputPath;
        }

        protected class TileIndex {
            /**
             * 地图请求范围rectangle内的第一个rowIndex
             */
            public int rowIndex;
            /**
             * 地图请求范围rectangle内的第一个colIndex
             */
            public int colIndex;
        }

        /*
         * 判断查询条件是否可缓存
         */
        private boolean isCacheable(MapParameter mapParameter) {
            // A tile may be read from or written to the cache only when caching is enabled on the
            // request, there are no highlight targets and no clip region is in use.
            if (!mapParameter.cacheEnabled) {
                return false;
            }

            if (mapParameter.trackingLayer != null
                    && mapParameter.trackingLayer.highlightTargets.size() > 0) {
                return false;
            }

            if (mapParameter.clipRegionEnabled) {
                return false;
            }

            return true;
        }

        public MapImage takeImage(MapParameter mapParam, ImageOutputOption option)
                throws MapException {
            // A failed default lookup is only logged, so rectify runs with a null default. The
            // request is rectified in place using its own rectifyType.
            logger.debug("MapImpl.TileOp: enter takeImage");
            MapImage image = new MapImage();
            String mapName = mapParam.name;

            MapParameter defaultMapParam = null;
            try {
                defaultMapParam = getDefaultMapParameter(mapName);
            } catch (MapException e) {
                logger.warn(e.getMessage(), e.getCause());
            }
            mapParam.rectify(defaultMapParam, mapParam.rectifyType);

            // Without returnImage only a copy of the parameter is returned, and no tiles are
            // rendered.
            if (!mapParam.returnImage) {
                image.mapParam = new MapParameter(mapParam);
            } else {
                // resolution is map units per screen pixel, derived from the requested
                // view width over the viewer pixel width. Example: a 1000-unit view in a 500-pixel
                // viewer gives 2.0. Every tile index below depends on this ratio.
                double resolution = mapParam.viewBounds.getWidth() / mapParam.viewer.getWidth();
                // The request object itself is kept, not a copy, so the tileversion that
                // renderSingleTile writes back shows on the returned image.
                image.mapParam = mapParam;
                image.imageData = renderTiles(mapParam, resolution, option);

                image.lastModified = System.currentTimeMillis();
                image.imageUrl = null;
            }
            return image;
        }

        private byte[] renderTiles(MapParameter mapParam, double resolution, ImageOutputOption option)
                throws MapException {
            // Changes the caller's option: only PNG output keeps transparency, and every other
            // format is rendered opaque.
            if (option.format != OutputFormat.PNG) {
                option.transparent = false;
            }

            String mapName = mapParam.name;
            int width = mapParam.viewer.getWidth();
            int height = mapParam.viewer.getHeight();
            Rectangle2D mapBounds = mapParam.bounds;
            // Tile rows and columns are counted from the top-left corner of the full map bounds,
            // not of the view.
            Point2D mapOrigin = new Point2D(mapBounds.getLeft(), mapBounds.getTop());

            BufferedImage result = null;
            boolean trim = true;

            // When the view lies wholly outside the map bounds, no tiles are fetched and a blank
            // image of the viewer's size is encoded instead.
            if (!(mapParam.viewBounds.getRight() < mapBounds.getLeft()
                    || mapParam.viewBounds.getLeft() > mapBounds.getRight()
                    || mapParam.viewBounds.getTop() < mapBounds.getBottom() || mapParam.viewBounds
                        .getBottom() > mapBounds.getTop())) {
                // Tiles are square in map units, so the row step equals the column step.
                double dx = resolution * tilePixWidth;
                double dy = dx;
                /**
                 * 按瓦片补齐后的行列范围，以地图左上角为原点
                 */
                int left = TileTool.getLeft(mapParam.viewBounds.getLeft(), mapOrigin.x, resolution,
                        tilePixWidth);
                int right = TileTool.getRight(mapParam.viewBounds.getRight(), mapOrigin.x, resolution,
                        tilePixWidth);
                int top = TileTool.getTop(mapOrigin.y, mapParam.viewBounds.getTop(), resolution,
                        tilePixHeight);
                int bottom = TileTool.getBottom(mapOrigin.y, mapParam.viewBounds.getBottom(), resolution,
                        tilePixHeight);

                // Column and row indexes of the map's own edges. Tiles outside these limits are
                // drawn blank without asking the cache or a provider.
                int validLeftColIndex = TileTool.getTileIndex(mapBounds.getLeft(), mapOrigin.x,
                        dx, tilePixWidth, false);
                int validRightColIndex = TileTool.getTileIndex(mapBounds.getRight(), mapOrigin.x,
                        dx, tilePixWidth, false);
                int validTopRowIndex = TileTool.getTileIndex(mapOrigin.y, mapBounds.getTop(),
                        dy, tilePixHeight, false);
                int validBottomRowIndex = TileTool.getTileIndex(mapOrigin.y, mapBounds.getBottom(),
                        dy, tilePixHeight, false);
                // An empty tile range yields an empty byte array rather than an image.
                if ((right - left) * (bottom - top) <= 0) {
                    return new byte[0];
                } else if (right - left == 1 && bottom - top == 1
                        && mapParam.viewer.equals(new Rectangle(0, 0, tilePixWidth, tilePixHeight))) {
                    return renderSingleTile(mapName, left, top, resolution, mapParam, option);
                }

                BufferedImage canvas = null;

                // Transparent output uses an ARGB canvas. Opaque output uses RGB painted white, so
                // gaps between tiles show white.
                if (option.transparent) {
                    canvas = new BufferedImage((right - left) * tilePixWidth, (bottom - top)
                            * tilePixHeight, BufferedImage.TYPE_INT_ARGB);
                } else {
                    canvas = new BufferedImage((right - left) * tilePixWidth, (bottom - top)
                            * tilePixHeight, BufferedImage.TYPE_INT_RGB);
                    Graphics g = canvas.createGraphics();
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, (right - left) * tilePixWidth, (bottom - top) * tilePixHeight);
                }
                BufferedImage single = null;
                byte[] singleData = null;
                int tileIndexX = 0;

                int tileIndexY;

                // Columns are the outer loop and rows the inner one. tileIndexX and tileIndexY are
                // the tile's position on the canvas. Example: left 3, right 5, top 7, bottom 9
                // gives a 512 x 512 canvas, and tile (4, 8) is drawn at pixel (256, 256).
                for (int i = left; i < right; i++) {
                    tileIndexY = 0;
                    for (int j = top; j < bottom; j++) {
                        if (i > validRightColIndex || i < validLeftColIndex
                                || j < validTopRowIndex || j > validBottomRowIndex) {
                            single = TileTool.getBlankImage(tilePixWidth, tilePixHeight,
                                    option.transparent);
                        } else {
                            singleData = renderSingleTile(mapName, i, j, resolution, mapParam, option);
                            // Bytes that do not decode to an image are replaced by a blank tile,
                            // so one bad tile does not fail the whole image.
                            single = TileTool.getBufferedImageFromBytes(singleData);
                            if (null == single) {
                                single = TileTool.getBlankImage(tilePixWidth, tilePixHeight,
                                        option.transparent);
                            }
                        }
                        Graphics tileGraphics = canvas.getGraphics();
                        tileGraphics.drawImage(single, tileIndexX * tilePixWidth,
                                tileIndexY * tilePixHeight, tilePixWidth, tilePixHeight, null);
                        tileGraphics.dispose();
                        tileIndexY++;
                    }
                    tileIndexX++;
                }

                // Cuts the padded canvas down to the viewer's width and height using the map
                // origin and resolution.
                result = TileTool.spiltImage(mapParam, resolution, width, height, canvas, trim,
                        option.transparent, mapOrigin, tilePixWidth, tilePixHeight);

            } else {
                result = TileTool.getBlankImage(width, height, option.transparent);
            }

            // A null or DEFAULT format is encoded as PNG, and other formats use their own name.
            OutputFormat format = option.format == null || OutputFormat.DEFAULT.equals(option.format)
                    ? OutputFormat.PNG : option.format;
            return TileTool.getBytesFromBufferedImage(result, format.toString());
        }

        /**
         * 通过瓦片操作类读取图片缓存
         */
        private byte[] getTileFromCache(MapParameter mapParam, ImageOutputOption option)
                throws MapException {

            logger.debug("MapImpl.TileOp: enter getTileImageFromCache");
            byte[] imageData = null;

            // Requires the tile cache built by initTileCache. Without it this throws
            // IllegalStateException, which is not a MapException.
            if (tileCache == null) {
                IllegalStateException exception = new IllegalStateException(
                        "tile cache is not initialized");
                logger.debug("MapImpl.TileOp: exception", exception);
                throw exception;
            }

            // Requests that are not cacheable skip the lookup, so they always render fresh and are
            // never stored.
            imageData = isCacheable(mapParam) ? tileCache.getImageCache(mapParam, option) : null;

            if (imageData != null && imageData.length > 0) {
                logger.debug("\u5730\u56fe\u8303\u56f4:" + mapParam.bounds + ",\u8bf7\u6c42\u7684\u8303\u56f4:" + mapParam.viewBounds
                        + ",\u4f7f\u7528\u7ec4\u4ef6\u5c42\u7f13\u5b58");
            } else {
                logger.debug("\u5730\u56fe\u8303\u56f4:" + mapParam.bounds + ",\u8bf7\u6c42\u7684\u8303\u56f4:" + mapParam.viewBounds
                        + ",\u672a\u4f7f\u7528\u7ec4\u4ef6\u5c42\u7f13\u5b58");
                // On a miss the tile is rendered by a provider. An image marked "blankImage" in
                // customParams has the marker cleared and is returned without being cached. Other
                // non-empty data is stored when writes are allowed and the request is cacheable.
                MapImage image = getImageFromMap(mapParam, option);
                if (image != null) {
                    imageData = image.imageData;
                    if (imageData != null && imageData.length > 0) {
                        if (image.mapParam.customParams.equals("blankImage")) {
                            image.mapParam.customParams = "";
                        } else if (!tileCacheWriteDisabled && isCacheable(mapParam)) {
                            tileCache.cacheImage(mapParam, option, imageData);
                        }
                    } else {
                        // Empty render results are only logged. The empty or null data is returned
                        // and the caller substitutes a blank tile.
                        logger.warn(resourceManager.getMessage("MapImpl.getByteDataFromMBTiles.failed"));
                    }
                }
            }

            return imageData;

        }

        /**
         * 渲染单个瓦片，返回二进制图片数据
         */
        private byte[] renderSingleTile(String mapName, int colIndex, int rowIndex, double resolution,
                MapParameter mapParam, ImageOutputOption option) throws MapException {
            // Returns empty bytes for an empty map name or when no default parameters can be
            // found. A lookup failure is logged rather than thrown, so other tiles can still
            // render.
            byte[] imageData = new byte[0];
            MapParameter singleParam = null;
            MapParameter defaultMapParam = null;
            try {

                if (mapName.isEmpty()) {
                    return imageData;
                }
                defaultMapParam = getDefaultMapParameter(mapName);

            } catch (MapException e) {
                logger.error(e.getMessage(), e);
            }
            if (defaultMapParam == null) {
                return imageData;
            }
            singleParam = buildTileParameter(resolution, colIndex, rowIndex, mapParam);
            imageData = getTileFromCache(singleParam, option);
            // Copies the tile's version back onto the request, so after the loop the request
            // carries the version of the last tile fetched.
            if (imageData != null) {
                mapParam.tileversion = singleParam.tileversion;
            }
            return imageData;
        }

        /**
         * A MapException from the provider is logged and turned into null, so a failed tile does
         * not abort the stitched image.
         */
        private MapImage getImageFromMap(MapParameter singleParam, ImageOutputOption option) {
            MapImage image = null;
            try {
                image = getImageFromProvider(singleParam, option);
            } catch (MapException e) {
                logger.warn(e.getMessage(), e.getCause());
            }
            return image;
        }

        private MapParameter buildTileParameter(double resolution, int colIndex, int rowIndex,
                MapParameter oldParam) {
            // A copy of the request shaped as one tile: a tile-sized viewer, tile extent as view
            // bounds, rectified by those bounds and returned as binary data.
            MapParameter mapParam = new MapParameter(oldParam);
            mapParam.viewer = new Rectangle(0, 0, tilePixWidth, tilePixHeight);
            mapParam.viewBounds = computeTileBounds(new Point2D(oldParam.bounds.getLeft(),
                    oldParam.bounds.getTop()), resolution, colIndex, rowIndex);
            mapParam.rectifyType = RectifyType.BYVIEWBOUNDS;
            mapParam.returnType = ReturnType.BINARY;
            return mapParam;
        }

        private Rectangle2D computeTileBounds(Point2D mapOrigin, double resolution, int colIndex,
                int rowIndex) {
            // resolution here is map units per pixel (viewBounds width / viewer width), so one tile
            // covers resolution * tilePixWidth map units. Example: 0.5 units/pixel and 256-pixel tiles
            // give a span of 128 units per tile.
            double tileSpanX = resolution * tilePixWidth;

            Rectangle2D rectangle2d = new Rectangle2D();
            // Columns grow right from the origin and rows grow down from it, so top decreases with
            // each row. Example: origin (0, 1000), span 128, column 2, row 1 give left 256, right
            // 384, top 872, bottom 744.
            rectangle2d.setLeft(mapOrigin.x + colIndex * tileSpanX);
            rectangle2d.setRight(rectangle2d.getLeft() + tileSpanX);
            rectangle2d.setTop(mapOrigin.y - rowIndex * tileSpanX);
            rectangle2d.setBottom(rectangle2d.getTop() - tileSpanX);
            return rectangle2d;
        }
    }

    /**
     * Returns null when the selected provider is not a ChartMapProvider. The map name is used only
     * to pick the provider.
     */
    @Override
    public List<ChartFeatureInfoSpec> getChartFeatureInfoSpecs(String mapName)
            throws MapException {
        MapProvider provider = getProvider(mapName);

        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }

        if (provider instanceof ChartMapProvider) {
            return ((ChartMapProvider) provider).getChartFeatureInfoSpecs();
        }

        return null;
    }

    /**
     * Forwards to a chart-capable provider and returns null for any other provider.
     */
    @Override
    public QueryResult queryChart(String mapName, String[] layerName,
                                  ChartQueryParameterSet chartQueryParameterSet)
            throws MapException {
        MapProvider provider = getProvider(mapName);

        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }

        if (provider instanceof ChartMapProvider) {
            return ((ChartMapProvider) provider).queryChart(mapName, layerName,
                    chartQueryParameterSet);
        }
        return null;
    }

    /**
     * Bounded variant. Bounds pass through unchecked, and a provider that is not chart-capable
     * yields null.
     */
    @Override
    public QueryResult queryChart(String mapName, String[] layerNames,
                                  ChartQueryParameterSet parameterSet, Rectangle2D bounds)
            throws MapException {
        MapProvider provider = getProvider(mapName);

        if (provider == null) {
            String message = resourceManager.getMessage(mapProviderNullKey, mapName);
            throw new MapException(message);
        }

        if (provider instanceof ChartMapProvider) {
            return ((ChartMapProvider) provider).queryChart(mapName, layerNames,
                    parameterSet, bounds);
        }

        return null;
    }

    @Override
    public TilesetInfo[] getTilesetInfos(String mapName) {
        // An empty array, not null, when caching is off, so callers can iterate the result without
        // a null check.
        if (null == tileCache) {
            return new TilesetInfo[0];
        }
        return tileCache.getTilesetInfos(mapName);
    }

    /**
     * Prefers the tileset whose tile size equals the viewer size, otherwise falls back to the
     * first tileset's metadata, and with no tilesets keeps 256 x 256. Example: a 512 x 512 viewer
     * with tilesets of 256 and 512 uses 512.
     */
    private TileOperator createTileOperator(MapParameter mapParam) {
        TileOperator tileOperator = new TileOperator();
        TilesetInfo[] infoTilesets = getTilesetInfos(mapParam.name);
        if (infoTilesets.length == 0) {
            return tileOperator;
        }else {
            for (TilesetInfo infoTileset : infoTilesets) {
                if (infoTileset.metaData != null
                        && infoTileset.metaData.tileWidth == mapParam.viewer.getWidth()
                        && infoTileset.metaData.tileHeight == mapParam.viewer.getHeight()) {
                    tileOperator.tilePixWidth = infoTileset.metaData.tileWidth;
                    tileOperator.tilePixHeight = infoTileset.metaData.tileHeight;
                    return tileOperator;
                }
            }
        }

        TilesetInfo tilesetInfo = infoTilesets[0];
        if (tilesetInfo.metaData != null) {
            tileOperator.tilePixWidth = tilesetInfo.metaData.tileWidth;
            tileOperator.tilePixHeight = tilesetInfo.metaData.tileHeight;
        }
        return tileOperator;
    }
}
