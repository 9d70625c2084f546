/*
 * Connects the map-provider interfaces to a remote REST map service over HTTP. It builds URLs
 * under the configured root, such as root/maps/{name}/image.json?..., sends them through one
 * shared Restlet client, and decodes the JSON or Java-serialized replies into the common map
 * types. A setting must first be applied, through the constructor or setProviderContext, and most
 * map calls check for it before doing anything. Map names and default map parameters are fetched
 * lazily and kept in instance maps. The defaults are also written to a JSON cache file, so names
 * can still be restored when the root URL does not answer HTTP 200. Image requests send only the
 * MapParameter fields that differ from the map's defaults, and every non-success reply is turned
 * into a ServiceRuntimeException by checkResponse.
 */
package com.torrerio.services.providers;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.components.commontypes.ChartFeatureInfoSpec;
import com.torrerio.services.components.commontypes.ChartQueryParameterSet;
import com.torrerio.services.components.commontypes.Color;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.LayerCollection;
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
import com.torrerio.services.components.commontypes.ResourceType;
import com.torrerio.services.components.commontypes.ReturnType;
import com.torrerio.services.components.commontypes.SpatialQueryMode;
import com.torrerio.services.components.commontypes.Style;
import com.torrerio.services.components.commontypes.UGCLayer;
import com.torrerio.services.components.spi.ChartMapProvider;
import com.torrerio.services.components.spi.Disposable;
import com.torrerio.services.components.spi.DynamicProjectionable;
import com.torrerio.services.components.spi.MapProvider;
import com.torrerio.services.components.spi.ProviderContext;
import com.torrerio.services.components.spi.ProviderContextAware;
import com.torrerio.services.components.spi.ServiceRuntimeException;
import com.torrerio.services.providers.resource.RMPResource;
import com.torrerio.services.rest.MethodResult;
import com.torrerio.services.rest.commontypes.ChildResourceInfo;
import com.torrerio.services.rest.commontypes.MapContent;
import com.torrerio.services.rest.commontypes.QueryMode;
import com.torrerio.services.rest.decoders.JsonDecoder;
import com.torrerio.services.rest.encoders.JsonEncoder;
import com.torrerio.services.rest.util.JavaStreamConverter;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.rest.util.MapRestUtil;
import com.torrerio.services.util.CoordinateConversionTool;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.TileTool;
import com.torrerio.services.util.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * One instance serves the chart, projection, map and disposal contracts at once. All of them share
 * the same client, root URL and per-map caches, so state set up through one interface affects the
 * others.
 */
public class RestMapProvider implements ChartMapProvider, Disposable, DynamicProjectionable, MapProvider, ProviderContextAware {

    private static final String mapsRoot = "/maps";
    private static final String layersPath = "/layers";
    private static final String queryStart = "?";
    private static final String encoding = "UTF-8";
    private static final String mapNameKey = "mapName";
    private static final String mapsPrefix = "/maps/";
    private static final String geometryKey = "geometry";
    private static final String queryModeKey = "queryMode";
    private static final String queryParameterSetKey = "queryParameterSet";
    private static final String queryResultsPath = "/queryResults";
    private static final String trueParam = "=true";
    private static final String queryParametersKey = "queryParameters";
    private static final String resourcesKey = "resources";
    /**
     * Shared by all instances; used to encode styles, points and cached default parameters to JSON
     * text.
     */
    private static final JsonEncoder jsonEncoder = new JsonEncoder();

    private static final Method getMethod = Method.GET;

    private static final String jsonSuffix = ".json";
    private static final String javaSuffix = ".java";

    /**
     * Per-instance converter used for query bodies, measure points and the JSON query-string
     * values built by toJsonString.
     */
    private JsonConverter jsonConverter = new JsonConverter();

    /**
     * Static and shared by every instance, so the type restriction registered in applySetting
     * applies to all of them once any instance is configured.
     */
    private static final JsonDecoder jsonDecoder = new JsonDecoder();
    private static final JavaStreamConverter javaStreamConverter = new JavaStreamConverter();
    private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
    private static LocLoggerFactory locLoggerFactory = new LocLoggerFactory(messageConveyor);
    private static LocLogger logger = locLoggerFactory.getLocLogger(RestMapProvider.class);

    /**
     * Looks up localized error and log messages by key from the bundle named here.
     */
    private static ResourceManager resourceManager = new ResourceManager("com.torrerio.services.providers.RMPResource");

    /**
     * Becomes true only at the end of applySetting, after a non-blank root URL has been accepted.
     * Until then, checkInitialized makes the guarded public methods throw.
     */
    private boolean initialized = false;

    @Override
    public void setProviderContext(ProviderContext providerContext) {
        // Only a RestMapProviderSetting config is applied. Any other type is logged, and the
        // instance stays uninitialized.
        Object config = providerContext.getConfig(Object.class);
        if (config instanceof RestMapProviderSetting) {
            RestMapProviderSetting configT = (RestMapProviderSetting) config;
            this.applySetting(configT);
        } else {
            logger.error(resourceManager.getMessage(RMPResource.INVALID_CONFIG_TYPE.toString()));
        }
    }

    /**
     * Guard called at the start of the main public map methods; it throws IllegalStateException
     * while no valid setting has been applied.
     */
    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException(resourceManager.getMessage(RMPResource.NOT_INITED.toString()));
        }
    }

    /**
     * Last parameters used for each map name. getMapImage writes to it and getMapParameter reads
     * from it, and entries are stored as copies.
     */
    private Map<String, MapParameter> mapParameterCache = new HashMap<String, MapParameter>();

    /**
     * Default parameters for each map name, as read from the server or as set by
     * setDefaultMapParameter. loadNamesFromCache replaces the whole map, and saveCache persists
     * it.
     */
    private Map<String, MapParameter> defaultMapParameters = new HashMap<String, MapParameter>();

    /**
     * Root URL, trimmed and with no trailing slash, so paths such as "/maps" can be appended
     * directly.
     */
    private String serviceRootUrl;

    /**
     * Single HTTP client used by every Restlet request; dispose stops it.
     */
    private Client client = new Client(Protocol.HTTP);
    /**
     * Stays null until the first getNames call. After it is set, it is never fetched again for the
     * life of the instance.
     */
    private String[] names;

    private RestMapProviderSetting setting;
    /**
     * Projections that the server lists for each map. An entry is filled once per map name, the
     * first time getDefaultMapParameter loads that map.
     */
    private Map<String, List<PrjCoordSys>> dynamicPrjCoordSyses = new HashMap<String, List<PrjCoordSys>>();

    public RestMapProvider(RestMapProviderSetting setting) {
        // Applies the setting right away; a blank root URL leaves the instance uninitialized.
        this.applySetting(setting);
    }

    /**
     * For use with setProviderContext, which supplies the setting later; until then every guarded
     * call throws.
     */
    public RestMapProvider() {

    }

    private void applySetting(RestMapProviderSetting setting) {
        String serviceRootUrl = null;
        // The setting is stored even when the URL is rejected below, but initialized stays false
        // in that case.
        this.setting = setting;
        if (setting.restServiceRootURL == null || setting.restServiceRootURL.trim().length() == 0) {
            logger.error(resourceManager.getMessage(RMPResource.INVALID_SERVICE_URL.toString(), setting.restServiceRootURL));
            return;
        }
        serviceRootUrl = setting.restServiceRootURL.trim();
        // Strips every trailing slash. For example, "root/rest//" becomes "root/rest", and a value
        // made only of slashes ends up empty and is rejected just below.
        while (serviceRootUrl.endsWith("/")) {
            serviceRootUrl = serviceRootUrl.substring(0, serviceRootUrl.length() - 1);
        }
        if (serviceRootUrl.length() == 0) {
            logger.error(resourceManager.getMessage(RMPResource.INVALID_SERVICE_URL.toString(), setting.restServiceRootURL));
            return;
        }

        this.serviceRootUrl = serviceRootUrl;

        // Declares that MapParameter.layers decodes as an ArrayList of Layer. Without this, the
        // decoder cannot tell the element type of that field.
        JsonConverter.FieldInfo info = new JsonConverter.FieldInfo();
        info.type = ArrayList.class;
        info.elementTypes = new Class<?>[]{Layer.class};
        jsonDecoder.addTypeRestrict(MapParameter.class, "layers", info);
        initialized = true;
    }

    @Override
    public MapParameter getDefaultMapParameter(String mapName) {

        checkInitialized();

        // An unknown map name gives null rather than an exception.
        if (!getNames().contains(mapName)) {
            return null;
        }

        MapParameter result = defaultMapParameters.get(mapName);

        if (result == null) {
            // On a cache miss, GET root/maps/{name}.json is fetched and decoded as MapContent.
            StringBuilder requestUrl = new StringBuilder(serviceRootUrl);
            requestUrl.append(RestMapProvider.mapsRoot);
            requestUrl.append("/");
            requestUrl.append(mapName);
            requestUrl.append(RestMapProvider.jsonSuffix);

            Request request = new Request(getMethod, requestUrl.toString());


            MapContent mapContent = requestObject(request, MapContent.class);

            if (!dynamicPrjCoordSyses.containsKey(mapName)) {
                // Sends the same GET request a second time, this time reading only its
                // dynamicPrjCoordSyses array.
                List<PrjCoordSys> prjCoordSyses = requestDynamicPrjCoordSyses(request);
                dynamicPrjCoordSyses.put(mapName, prjCoordSyses);
            }

            // Layers come from a separate endpoint as a Java-serialized list, because MapContent
            // alone is not enough to build the parameter.
            List<Layer> layers = getLayers(mapName);

            if (mapContent != null && layers != null) {
                ArrayList<Layer> argument = new ArrayList<Layer>();
                argument.addAll(layers);
                result = MapRestUtil.getMapParameter(mapContent, argument);
            }

            if (result != null) {
                // Keyed by the name the server returned. The whole defaults map is then rewritten
                // to the cache file.
                defaultMapParameters.put(result.name, result);
                saveCache();
            }
        }
        // Returns a copy, so a caller who changes the result cannot alter the cached default.
        return new MapParameter(result);
    }

    protected List<Layer> getLayers(String mapName) {
        // Builds root/maps/{name}/layers.java; the ".java" suffix makes requestList deserialize a
        // Java object stream.
        StringBuilder requestUrl = new StringBuilder(serviceRootUrl);
        requestUrl.append(RestMapProvider.mapsRoot);
        requestUrl.append("/");
        requestUrl.append(mapName);
        requestUrl.append(RestMapProvider.layersPath);
        requestUrl.append(RestMapProvider.javaSuffix);

        Request request = new Request(getMethod, requestUrl.toString());
        return requestList(request, Layer.class, javaSuffix);
    }


    private <T> T requestObject(Request request, Class<T> requiredClass) {
        Response response = null;
        String result;
        T resultT = null;
        try {

            // getJSONText has already checked the status and released the response when it
            // returns. A decode failure is logged and rethrown with the request URL in the
            // message.
            result = getJSONText(request);
            resultT = (T) jsonDecoder.toObject(result, requiredClass);

        } catch (JSONException e) {
            logger.error(e.getMessage());
            throw new ServiceRuntimeException(resourceManager.getMessage(
                    RMPResource.DECODE_RESULT_EXCEPTION.toString(),
                    request.getResourceRef().toString()), e);
        } finally {
            releaseResponse(response);
        }
        return resultT;
    }

    /**
     * Returns an empty list when the map JSON has no dynamicPrjCoordSyses key. Otherwise each
     * array element is decoded on its own, so {"dynamicPrjCoordSyses":[{...},{...}]} gives a
     * two-element list.
     */
    private List<PrjCoordSys> requestDynamicPrjCoordSyses(Request request) {
        Response response = null;
        String result;
        List<PrjCoordSys> prjCoordSyses=new ArrayList<PrjCoordSys>();
        final String DYNAMICPRJCOORDSYSES = "dynamicPrjCoordSyses";
        try {
            result = getJSONText(request);
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has(DYNAMICPRJCOORDSYSES)) {
                String dynamicPrjCoordSys = jsonObject.get(DYNAMICPRJCOORDSYSES).toString();
                JSONArray jsons = new JSONArray(dynamicPrjCoordSys);
                if (jsons != null) {
                    for (int i = 0; i < jsons.length(); i++) {
                        String json = jsons.get(i).toString();
                        PrjCoordSys prjCoordSys = (PrjCoordSys) jsonDecoder.toObject(json, PrjCoordSys.class);
                        prjCoordSyses.add(prjCoordSys);
                    }
                }
            }
        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager.getMessage(
                    RMPResource.DECODE_RESULT_EXCEPTION.toString(),
                    request.getResourceRef().toString()), e);
        } finally {
            releaseResponse(response);
        }
        return prjCoordSyses;
    }

    /**
     * Sends the request, lets checkResponse turn any non-success status into an exception, and
     * reads the whole body as text. An IOException is wrapped with the request URL, and the
     * response is released after the text has been read.
     */
    public String getJSONText(Request request) {
        Response response = null;
        String result;
        try {
            response = client.handle(request);
            checkResponse(request.getResourceRef().getPath(), response);
            result = response.getEntity().getText();
        } catch (IOException e) {
            throw new ServiceRuntimeException(resourceManager.getMessage(RMPResource.IO_EXCEPTION.toString(), request.getResourceRef().toString()), e);
        } finally {
            releaseResponse(response);
        }
        return result;
    }

    /**
     * The format argument selects the decoder. With ".java", the list and its element types come
     * from the serialized stream itself. With ".json", the text is decoded into a list of
     * requiredClass. Any other format returns null.
     */
    private <T> List<T> requestList(Request request, Class<T> requiredClass, String format) {
        List<T> result = null;
        Response response = null;
        try {

            response = client.handle(request);
            checkResponse(request.getResourceRef().getPath(), response);
            if (format.equals(RestMapProvider.javaSuffix)) {
                InputStream responseStream = response.getEntity().getStream();
                result = javaStreamConverter.toObject(responseStream, List.class);
            } else if (format.equals(RestMapProvider.jsonSuffix)) {
                String responseText = readResponseText(response);
                result = jsonDecoder.toList(responseText, requiredClass);
            }

        } catch (JSONException e) {
            throw new ServiceRuntimeException(resourceManager.getMessage(
                    RMPResource.DECODE_RESULT_EXCEPTION.toString(),
                    request.getResourceRef().toString()), e);
        } catch (IOException e) {
            throw new ServiceRuntimeException(resourceManager.getMessage(RMPResource.IO_EXCEPTION.toString(), request.getResourceRef().toString()), e);
        } finally {
            releaseResponse(response);
        }
        return result;
    }

    private String readResponseText(Response response) throws IOException {
        Representation representation = response.getEntity();
        // A reply with no entity is treated as an empty body.
        return representation == null ? "" : representation.getText();
    }

    /**
     * Joins the image base URL, ".json" and the query string. For example, root/maps/World/image
     * and "?angle=30&noLayers=true" give root/maps/World/image.json?angle=30&noLayers=true.
     */
    private String buildImageKey(MapParameter mapParam, ImageOutputOption imageOutputOption) {
        String baseUrl = buildImageBaseUrl(mapParam.name).toString();
        String param = createMapParamKVPPart(mapParam, imageOutputOption.format, imageOutputOption.transparent);
        return baseUrl + jsonSuffix + param;
    }

    @Override
    public MapImage getMapImage(MapParameter mapParam, ImageOutputOption option) {

        checkInitialized();

        // Both inputs are validated and copied first, so the work below uses copies. The caller's
        // layer list may still be filled in by validateMapParameter.
        MapParameter validMapParam = validateMapParameter(mapParam);
        ImageOutputOption validOption = normalizeOption(option);

        MapImage result = null;

        // When no image is wanted, nothing is requested: the copy is only rectified against the
        // map defaults and returned inside an image-less MapImage.
        if (!mapParam.returnImage) {

            TileTool.rectifyMapParameter(validMapParam, getDefaultMapParameter(validMapParam.name));
            result = new MapImage();
            result.mapParam = validMapParam;

        } else {

            // A non-empty set of highlight targets switches to the three-step tracking-layer flow
            // instead of the plain image request.
            if (mapParam.trackingLayer != null && mapParam.trackingLayer.highlightTargets.size() > 0) {
                result = renderTrackingLayer(mapParam, option);

            }
            else {
                String imageKey = buildImageKey(validMapParam, validOption);

                result = requestMapImage(imageKey, mapParam, mapParam.name);
            }

            // The returned parameter takes the validated layer list, whatever layers the server's
            // reply carried.
            result.mapParam.layers = validMapParam.layers;
            // For a BINARY return type, the bytes are downloaded from the image URL when the
            // server did not send them. The timestamp is set to now and the URL is cleared, so the
            // caller gets only the data.
            if (mapParam.returnType != null
                    && mapParam.returnType.equals(ReturnType.BINARY)) {

                if (result.imageData == null)
                    result.imageData = downloadBytes(result.imageUrl);

                result.lastModified = System.currentTimeMillis();

                result.imageUrl = null;
            }

            // A copy of the parameter actually rendered becomes the map's current parameter, which
            // getMapParameter then returns.
            mapParameterCache.put(result.mapParam.name, new MapParameter(
                    result.mapParam));

        }

        return result;
    }


    private MapImage renderTrackingLayer(MapParameter mapParam, ImageOutputOption option) {

        // Rectifies the caller's own MapParameter in place against the map defaults before its
        // center, scale and size are read below.
        mapParam.rectify(getDefaultMapParameter(mapParam.name), mapParam.rectifyType);

        final String SUCCESS = "succeed";
        final String RETURNRESOURCELOCATION = "newResourceID";

        // First step: the highlight targets are POSTed as JSON to
        // root/maps/{name}/trackingLayer.json. A reply whose "succeed" is false is raised as
        // IllegalArgumentException carrying the server's errorMsg, and so is any reply that cannot
        // be parsed.
        StringBuilder postUrl = buildMapUrl(mapParam.name, "highlightImage").append(jsonSuffix);

        StringBuilder url = buildMapUrl(mapParam.name, "trackingLayer");
        url.append(jsonSuffix);
        String objectsJSON = toJsonString(mapParam.trackingLayer.highlightTargets);
        String result = getJSONText(new Request(Method.POST, url.toString(), new StringRepresentation(objectsJSON)));

        String resourceLocation = null;
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (!jsonObject.getBoolean(SUCCESS)) {
                JSONObject error = (JSONObject) jsonObject.get("error");
                String errorMsg = error.getString("errorMsg");
                throw new IllegalArgumentException(errorMsg);
            }
            resourceLocation = jsonObject.getString(RETURNRESOURCELOCATION);

        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        // Second step: the image is requested from highlightImage.json using the new set id and
        // the view's center, scale and pixel size. For example, a center of (100.5, 30) is sent as
        // {"x":100.500000 ,"y":30.000000}, URL-encoded.
        postUrl.append((("?&highlightTargetSetID=") + resourceLocation));
        postUrl.append((("&center=" + urlEncode(String.format("{\"x\":%f ,\"y\":%f}", mapParam.viewBounds.getCenter().x, mapParam.viewBounds.getCenter().y)))));
        postUrl.append(("&scale=" + mapParam.scale));
        postUrl.append(("&width=" + mapParam.viewer.getWidth()));
        postUrl.append(("&height=" + mapParam.viewer.getHeight()));
        // The projection is sent only when it has a positive EPSG code.
        if (mapParam.prjCoordSys.epsgCode > 0) {
            postUrl.append(("&prjCoordSys=" + urlEncode(String.format("{\"epsgCode\":%d}", mapParam.prjCoordSys.epsgCode))));
        }


        MapImage mapImage = requestMapImage(postUrl.toString(), mapParam, mapParam.name);

        // Third step: once the image has been requested, the temporary target set is removed with
        // a DELETE request that also carries _method=DELETE.
        executeRequestForEntityText(new Request(Method.DELETE, buildMapUrl(mapParam.name, "trackingLayer").append(String.format("/%s", resourceLocation)).append("?_method=DELETE").toString()));

        return mapImage;
    }

    protected String getImagePostfix(ImageOutputOption option) {

        // A null, BINARY or DEFAULT format gives ".png". Any other format becomes a dot followed
        // by its lower-cased constant name.
        if (option.format == null)
            return ".png";

        OutputFormat format = option.format;

        if (format.equals(OutputFormat.BINARY))
            return ".png";
        if (format.equals(OutputFormat.DEFAULT))
            return ".png";

        return "." + format.name().toLowerCase();
    }

    private void releaseResponse(Response response) {
        // Tolerates null, because every request helper releases in finally even when client.handle
        // itself failed.
        if (response != null)
            response.release();
    }

    private MapImage requestMapImage(String requestUrl, MapParameter mapParam, String mapName) {
        MapImage result = null;
        Request request = new Request(getMethod, requestUrl);

        result = requestObject(request, MapImage.class);
        // When the reply decodes to nothing, a MapImage is built that points at the request URL
        // itself and carries the given parameter.
        if (result == null) {
            result = new MapImage();
            result.imageUrl = requestUrl;
            result.mapParam = mapParam;
        }
        return result;
    }

    protected String createMapParamKVPPart(MapParameter mapParam,
                                           OutputFormat imageFormat, boolean transparent) {
        // The builder starts with "?", so appendParam adds no '&' before the first pair.
        StringBuilder url = new StringBuilder("?");
        appendMapParams(url, mapParam, imageFormat, transparent);
        return url.toString();
    }

    private byte[] downloadBytes(String urlString) {

        InputStream in = null;
        ByteArrayOutputStream out = null;

        try {
            // Reads through java.net.URL rather than the Restlet client, so any URL scheme the JDK
            // supports can be downloaded.
            URL url = new URL(urlString);
            in = url.openStream();
            out = new ByteArrayOutputStream();
            byte[] temp = new byte[4096];
            int size;
            // Copies each chunk of up to 4096 bytes into the buffer until read returns 0 or -1.
            while ((size = in.read(temp)) > 0) {
                byte[] subarray = new byte[size];
                System.arraycopy(temp, 0, subarray, 0, size);
                out.write(subarray);
            }
            return out.toByteArray();
        } catch (MalformedURLException e) {
            // A malformed URL becomes an IllegalStateException, while a read failure becomes a
            // ServiceRuntimeException that names the URL.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new ServiceRuntimeException(resourceManager.getMessage(RMPResource.IO_EXCEPTION.toString(), urlString), e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                throw new IllegalStateException(resourceManager.getMessage(RMPResource.IO_EXCEPTION.toString(), urlString), e);
            } finally {
                // The nested finally still closes the output buffer when closing the input stream
                // throws.
                try {
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    throw new IllegalStateException(resourceManager.getMessage(RMPResource.IO_EXCEPTION.toString(), urlString), e);
                }
            }

        }
    }

    private String toJsonString(Object object) {
        // A null value gives null, which appendMapParams treats as a field to leave out.
        if (object == null) {
            return null;
        }
        try {
            String result = "";
            // Rectangles are written with only their two corner points, leftBottom/rightTop for
            // Rectangle2D and leftTop/rightBottom for Rectangle, rather than with every field the
            // converter would emit.
            if (object instanceof Rectangle2D) {
                Rectangle2D rect = (Rectangle2D) object;
                JSONObject jsonObject = new JSONObject();
                JSONObject leftBottom = (JSONObject) jsonConverter.toFormatedObject(rect.leftBottom);
                JSONObject rightTop = (JSONObject) jsonConverter.toFormatedObject(rect.rightTop);
                jsonObject.put("leftBottom", leftBottom);
                jsonObject.put("rightTop", rightTop);
                result = jsonObject.toString();
            } else if (object instanceof Rectangle) {
                Rectangle rect = (Rectangle) object;
                JSONObject jsonObject = new JSONObject();
                JSONObject leftTop = (JSONObject) jsonConverter.toFormatedObject(rect.leftTop);
                JSONObject rightBottom = (JSONObject) jsonConverter.toFormatedObject(rect.rightBottom);
                jsonObject.put("leftTop", leftTop);
                jsonObject.put("rightBottom", rightBottom);
                result = jsonObject.toString();
            } else {
                result = jsonConverter.toFormatedObject(object).toString();
            }
            // Blank JSON counts as absent. Any encoding failure is wrapped with the value's
            // toString.
            if (result == null || result.trim().length() == 0) {
                return null;
            }
            return result;
        } catch (Exception e) {
            throw new ServiceRuntimeException(resourceManager.getMessage(RMPResource.ENCODE_EXCEPTION.toString(), object.toString()), e);
        }
    }

    private void appendMapParams(StringBuilder url, MapParameter mapParam,
                                 OutputFormat imageFormat, boolean transparent) {
        // Uses reflection over the public fields of MapParameter, and only names in the list below
        // are considered. A field whose value equals the map default is not sent, so the URL
        // carries only overrides. For example, an angle of 30 against a default of 0 adds
        // angle=30.
        Field[] fields = MapParameter.class.getFields();
        String[] urlParamNames = {"viewer", "customParams", "rectifyType",
                "clipRegion", "customEntireBounds", "colorMode",
                "cacheEnabled", "clipRegionEnabled", "customEntireBoundsEnabled",
                "angle", "antialias", "markerAngleFixed",
                "dynamicProjection", "maxVisibleTextSize", "maxVisibleVertex",
                "minVisibleTextSize", "overlapDisplayed", "paintBackground",
                "textAngleFixed", "textOrientationFixed"};
        String mapName = mapParam.name;
        MapParameter defaultMapParam = getDefaultMapParameter(mapName);
        List<String> paramNames = Arrays.asList(urlParamNames);

        for (Field field : fields) {
            String name = field.getName();
            if (paramNames.contains(name)) {
                Class<?> fieldType = field.getType();
                String urlParam = null;
                try {

                    Object paramValue = field.get(mapParam);
                    Object defaultValue = field.get(defaultMapParam);
                    // A null non-primitive value reaches toJsonString, comes back null and is
                    // skipped, so null fields are never sent.
                    if (paramValue != null && paramValue.equals(defaultValue))
                        continue;
                    // Primitive values are sent as plain text, for example "true" or "12.5", and
                    // object values as JSON.
                    if (fieldType.isPrimitive()) {
                        urlParam = paramValue.toString();
                    } else {
                        urlParam = toJsonString(paramValue);
                        if (urlParam == null) {
                            continue;
                        }
                    }

                } catch (IllegalArgumentException e) {
                    continue;
                } catch (IllegalAccessException e) {
                    continue;
                }
                appendParam(url, name, urlParam);

            }
        }

        String name = mapParam.name;

        if (defaultMapParam == null)
            throw new ServiceRuntimeException(resourceManager.getMessage(
                    RMPResource.MAP_NAME_NOT_EXIST.toString(), name));


        // The background style is sent only when it is set and differs from the default's.
        if (mapParam.backgroundStyle != null && !defaultMapParam.backgroundStyle.equals(mapParam.backgroundStyle))
            appendParam(url, "backgroundStyle", toJsonString(mapParam.backgroundStyle));

        // The projection is sent only when dynamic projection is on.
        if (mapParam.dynamicProjection) {
            appendParam(url, "prjCoordSys", toJsonString(mapParam.prjCoordSys));
        }

        // The rectify type decides the extent that is sent: viewBounds for BYVIEWBOUNDS, or center
        // and scale for BYCENTERANDMAPSCALE. For any other type, neither is sent.
        if (RectifyType.BYVIEWBOUNDS.equals(mapParam.rectifyType)) {
            appendParam(url, "viewBounds", toJsonString(mapParam.viewBounds));
        } else if (RectifyType.BYCENTERANDMAPSCALE.equals(mapParam.rectifyType)) {
            appendParam(url, "center", toJsonString(mapParam.center));
            appendParam(url, "scale", toJsonString(mapParam.scale));
        }
        // Layer ids are sent only when the requested layers differ from the default list by count
        // or by position.
        if (!layersMatch((ArrayList<Layer>) mapParam.layers, mapParam.name)) {
            String params = buildLayerIds(mapParam);
            appendParam(url, "layersID", params);
        }

        // The image format is sent only for a real format; BINARY and DEFAULT are left to the
        // server.
        if (imageFormat != null
                && !imageFormat.equals(OutputFormat.BINARY)
                && !imageFormat.equals(OutputFormat.DEFAULT))
            appendParam(url, "imageFormat", imageFormat.name());
        // noLayers and transparent are appended on every call, as the final pairs of the query
        // string.
        appendParam(url, "noLayers", "true");
        appendParam(url, "transparent", String.valueOf(transparent));
    }

    private boolean layersMatch(ArrayList<Layer> layers, String mapname) {
        // A null layer list is rejected; validateMapParameter normally fills it in before this
        // point.
        if (layers == null)
            throw new ServiceRuntimeException(resourceManager
                    .getMessage(RMPResource.LAYERSNULL.toString()));

        MapParameter defaultParameter = defaultMapParameters.get(mapname);

        // Falls back to fetching the defaults and fails if the map is still unknown.
        if (defaultParameter == null) {
            defaultParameter = getDefaultMapParameter(mapname);
            if (defaultParameter == null)
                throw new ServiceRuntimeException(resourceManager.getMessage(
                        RMPResource.MAP_NOTEXIST.toString(),
                        RestMapProvider.mapNameKey));
        }
        List<Layer> defaultLayers = defaultParameter.layers;
        boolean result = true;


        // The lists must have the same size and equal layers at each position. For example, a
        // default of [A,B] against [B,A] does not match. Two nulls at the same index count as
        // equal; a null opposite a non-null does not.
        if (defaultLayers.size() != layers.size())
            return false;
        for (int i = 0; i < defaultLayers.size(); i++) {
            Layer defaultLayer = defaultLayers.get(i);
            Layer layer = layers.get(i);
            if (defaultLayer != null || layer != null) {
                if (defaultLayer != null && layer != null) {
                    if (!defaultLayer.equals(layer)) {
                        result = false;
                        break;
                    }
                } else {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Builds "[i:s,s,i:...]", where i is the layer's index in the default list and each s is a
     * sublayer index. For example, layers at default indexes 0 and 2, with the second keeping
     * sublayers 1 and 3 and the first having an empty sublayer list, give "[0:,2:1,3]". Layers not
     * found in the defaults are left out.
     */
    private String buildLayerIds(MapParameter mapParam) {
        if (mapParam.layers == null) return "";
        MapParameter defaultParameter = getDefaultMapParameter(mapParam.name);
        StringBuilder paramLayerIds = new StringBuilder();

        for (Layer layer : mapParam.layers) {
            int index = indexOfLayer(layer, defaultParameter.layers);
            if (index < 0) {
                continue;
            }

            if (paramLayerIds.length() != 0) {
                paramLayerIds.append(",");
            }

            paramLayerIds.append(index).append(":");
            // A layer whose sublayer list is null still appears, as "i:" with nothing after it.
            if (layer.subLayers == null) {
                continue;
            }

            StringBuilder subLayerIds = new StringBuilder();
            for (int i = 0; i < layer.subLayers.size(); i++) {
                // Sublayer indexes are looked up among the sublayers of the matching default
                // layer, not among the top-level layers.
                int subIndex = indexOfLayer(layer.subLayers.get(i), defaultParameter.layers.get(index).subLayers);
                if (subIndex < 0) {
                    continue;
                }
                if (subLayerIds.length() != 0) {
                    subLayerIds.append(",");
                }
                subLayerIds.append(subIndex);
            }

            paramLayerIds.append(subLayerIds.toString());
        }

        return "[" + paramLayerIds.toString() + "]";
    }

    /**
     * Returns the index of the first layer with the same name, or -1 when there is no match or
     * either argument is null.
     */
    private int indexOfLayer(Layer subLayer, List<Layer> subLayers) {
        if (subLayer == null || subLayers == null)
            return -1;

        for (int i = 0; i < subLayers.size(); i++) {
            if (subLayers.get(i).name.equals(subLayer.name))
                return i;
        }
        return -1;
    }

    // Also matches a renamed UGC layer by its content and takes over the collection's name.
    private int indexOfLayer(Layer component, LayerCollection components) {

        if (component == null || components == null)
            return -1;

        // The name is compared first at each index. The content comparison below is tried only
        // when both layers are UGCLayer.
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i).name.equals(component.name))
                return i;
            if ((component instanceof UGCLayer) && (components.get(i) instanceof UGCLayer)) {
                // The copy holds the candidate's content under the caller's name, so equals checks
                // everything except the name.
                UGCLayer copy = new UGCLayer((UGCLayer) components.get(i));
                copy.name = component.name;
                if (copy.equals(component)) {
                    component.name = components.get(i).name;
                    return i;
                }
            }
        }
        return -1;
    }

    private StringBuilder appendParam(StringBuilder url, String name, String value) {
        // Adds '?' to an empty builder, nothing after a trailing '?', and '&' otherwise. For
        // example, "?" plus angle=30 and then transparent=true gives "?angle=30&transparent=true".
        if (url.length() == 0) {
            url.append('?');
        } else if (url.charAt(url.length() - 1) != '?') {
            url.append('&');
        }
        try {
            // Name and value are form-encoded as UTF-8, so a space becomes '+'. If that encoding
            // were unavailable, the raw text would be appended instead.
            url.append(URLEncoder.encode(name, encoding));
        } catch (UnsupportedEncodingException e) {
            url.append(name);
        }
        url.append('=');
        try {
            url.append(URLEncoder.encode(value, encoding));
        } catch (UnsupportedEncodingException e) {
            url.append(value);
        }

        return url;
    }

    private StringBuilder buildImageBaseUrl(String mapName) {
        return buildMapUrl(mapName, "image");
    }

    private StringBuilder buildMapUrl(String mapName, String middlePath) {
        String encodedMapName = mapName;
        try {
            // The map name is form-encoded, so "World Map" becomes "World+Map" in
            // root/maps/World+Map/image. If encoding fails, the raw name is kept and a warning is
            // logged.
            encodedMapName = URLEncoder.encode(mapName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            logger.warn("encoding utf-8 is not supported");
        }
        return new StringBuilder(serviceRootUrl).append(RestMapProvider.mapsPrefix)
                .append(encodedMapName).append('/').append(middlePath);
    }

    private ImageOutputOption normalizeOption(ImageOutputOption option) {
        if (option == null)
            throw new IllegalArgumentException(resourceManager
                    .getMessage(RMPResource.NULL_MAPPARAMETER.toString()));

        // Works on a copy so the caller's option stays unchanged. A missing background color
        // becomes white (255,255,255), and a null or DEFAULT format becomes PNG.
        ImageOutputOption opt = new ImageOutputOption(option);
        if (opt.backColor == null)
            opt.backColor = new Color(255, 255, 255);
        if (option.format == null || OutputFormat.DEFAULT.equals(option.format))
            opt.format = OutputFormat.PNG;

        return opt;
    }

    private MapParameter validateMapParameter(MapParameter mapParam) {
        // A null parameter, an unknown map name or an invalid viewer each give an
        // IllegalArgumentException.
        if (mapParam != null) {
            if (getNames().contains(mapParam.name)) {
                if (mapParam.viewer != null && mapParam.viewer.isValid()) {
                    if (mapParam.layers == null) {
                        // Missing layers are fetched from the server and stored on the caller's
                        // object before it is copied.
                        mapParam.layers = (ArrayList<Layer>) getLayers(mapParam.name);
                    }
                    mapParam = new MapParameter(mapParam);
                } else {
                    throw new IllegalArgumentException(
                            resourceManager.getMessage(
                                    RMPResource.MAP_NAME_NOT_EXIST.toString(),
                                    mapParam.name));
                }
            } else {
                throw new IllegalArgumentException(resourceManager.getMessage(
                        RMPResource.MAP_NAME_NOT_EXIST.toString(), mapParam.name));
            }
        } else {
            throw new IllegalArgumentException(resourceManager
                    .getMessage(RMPResource.NULL_MAPPARAMETER.toString()));
        }
        return mapParam;
    }

    public static class PostTempLayerSetResult {
        public boolean succeed;
        public String newResourceLocation;
    }



    @Override
    public MapParameter getMapParameter(String mapName) {

        checkInitialized();

        if (!getNames().contains(mapName)) {
            return null;
        }
        // On a cache hit, the stored object itself is returned. On a miss, the defaults are loaded
        // and a copy of them is cached.
        MapParameter mapParam = mapParameterCache.get(mapName);
        if (mapParam == null) {
            mapParam = getDefaultMapParameter(mapName);
            mapParameterCache.put(mapName, new MapParameter(mapParam));
        }
        return mapParam;
    }


    @Override
    public Overview getOverview(MapParameter mapParam, ImageOutputOption option) {
        // Initialization is not checked here, but validateMapParameter calls getNames, which is
        // guarded.
        mapParam = validateMapParameter(mapParam);
        option = normalizeOption(option);
        // Sends the same override query string that an image request would send, against
        // root/maps/{name}/overview.json.
        String imageKey = createMapParamKVPPart(mapParam, option.format, option.transparent);
        StringBuilder requestUrl = buildOverviewUrl(mapParam.name);
        return requestOverview(requestUrl.append(jsonSuffix).append(imageKey).toString());
    }

    private Overview requestOverview(String requestUrl) {
        Overview result = null;
        Request request = new Request(getMethod, requestUrl);

        // Whatever requestObject decodes, including null, is returned unchanged.
        result = requestObject(request, Overview.class);

        return result;
    }

    private StringBuilder buildOverviewUrl(String mapName) {
        // Unlike buildMapUrl, this appends the map name as given, without encoding it.
        StringBuilder url = new StringBuilder(serviceRootUrl);
        url.append(RestMapProvider.mapsRoot).append('/').append(mapName)
                .append('/').append("overview");
        return url;
    }


    @Override
    public MapImage viewEntire(String workspaceName,
                               MapParameter mapParam, ImageOutputOption option) {

        checkInitialized();

        MapParameter entireMapParam = getDefaultMapParameter(mapParam.name);

        List<Layer> layers = entireMapParam.layers;
        // Starts from an inverted rectangle, so the first layer's bounds replace it on every side.
        Rectangle2D maxBound = new Rectangle2D(Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE);

        // Collects the union of all layer bounds. For example, (0,0,10,10) and (-5,2,8,20) give
        // (-5,0,10,20). When a layer named workspaceName is reached, its bounds alone are used and
        // the loop stops, discarding the union built so far.
        for (Layer layer : layers) {
            if (layer.name.equals(workspaceName)) {
                maxBound = new Rectangle2D(layer.bounds);
                break;
            } else {
                Rectangle2D layerBound = layer.bounds;
                if (maxBound.leftBottom.x > layerBound.leftBottom.x)
                    maxBound.leftBottom.x = layerBound.leftBottom.x;
                if (maxBound.leftBottom.y > layerBound.leftBottom.y)
                    maxBound.leftBottom.y = layerBound.leftBottom.y;
                if (maxBound.rightTop.x < layerBound.rightTop.x)
                    maxBound.rightTop.x = layerBound.rightTop.x;
                if (maxBound.rightTop.y < layerBound.rightTop.y)
                    maxBound.rightTop.y = layerBound.rightTop.y;
            }
        }

        MapParameter inputMapParam = new MapParameter(mapParam);
        inputMapParam.viewBounds = maxBound;

        // With no workspace name, the map's own bounds are used instead of the union.
        if (workspaceName == null)
            inputMapParam.viewBounds = new Rectangle2D(inputMapParam.bounds);

        // Bounds from the defaults are in the map's own projection, so they are converted into the
        // requested projection before use.
        if (mapParam.dynamicProjection)
            inputMapParam.viewBounds = CoordinateConversionTool.convert(
                    inputMapParam.viewBounds, getDefaultMapParameter(mapParam.name).prjCoordSys,
                    inputMapParam.prjCoordSys);
        // Forces BYVIEWBOUNDS so that appendMapParams sends the computed viewBounds rather than
        // center and scale.
        inputMapParam.rectifyType = RectifyType.BYVIEWBOUNDS;
        return getMapImage(inputMapParam, option);
    }


    @Override
    public List<String> getNames() {

        checkInitialized();

        // Names are fetched once. When the root URL does not answer 200, they are read from the
        // cache file, which also replaces the stored defaults.
        if (names == null) {
            if (isServiceReachable()) {
                names = fetchMapNames();
            } else {
                logger.warn(resourceManager.getMessage("REMOTE_SERVICE_UNAVAILABLE", serviceRootUrl));
                loadNamesFromCache();
            }
        }

        // Returns a fixed-size list view of the array, or a new empty list when no names could be
        // found.
        return names != null ? Arrays.asList(names) : new ArrayList<String>();
    }

    private String[] fetchMapNames() {
        List<String> result = new ArrayList<String>();

        StringBuilder requestUrl = new StringBuilder(serviceRootUrl);
        requestUrl.append(RestMapProvider.mapsRoot);
        requestUrl.append(RestMapProvider.jsonSuffix);

        Request request = new Request(getMethod, requestUrl.toString());
        // GET root/maps.json returns child resource entries, and their names are kept in the
        // server's order.
        List<ChildResourceInfo> infos = requestList(request, ChildResourceInfo.class, jsonSuffix);

        for (ChildResourceInfo info : infos) {
            result.add(info.name);
        }

        return result.toArray(new String[result.size()]);

    }


    @Override
    public MapParameter setDefaultMapParameter(MapParameter mapParam) {

        checkInitialized();

        // Renders once with a default output option, and the parameter actually rendered becomes
        // the new default. This method does not rewrite the cache file.
        MapImage mapImage = getMapImage(mapParam, new ImageOutputOption());
        mapParam = mapImage.mapParam;
        defaultMapParameters.put(mapParam.name, mapParam);


        // Returns a copy so later changes by the caller do not reach the stored default.
        return new MapParameter(mapParam);
    }



    @Override
    public QueryResult findNearest(String mapName, Geometry geometry,
                                   double radius, QueryParameterSet queryParams) {
        checkParameterNull(mapName, RestMapProvider.mapNameKey);
        checkParameterNull(geometry, RestMapProvider.geometryKey);
        checkParameterNull(queryParams, RestMapProvider.queryParameterSetKey);

        StringBuilder url = new StringBuilder(serviceRootUrl);
        // POSTs to root/maps/{name}/queryResults.java?returnContent=true. The .java suffix makes
        // executeRequestForMap read a Java-serialized QueryResult.
        url.append(RestMapProvider.mapsPrefix).append(mapName)
                .append(RestMapProvider.queryResultsPath)
                .append(RestMapProvider.javaSuffix).append(RestMapProvider.queryStart)
                .append("returnContent")
                .append(RestMapProvider.trueParam);
        Request request = new Request(Method.POST, url.toString());

        // The body carries distance, queryMode FindNearest, geometry and queryParameters. A JSON
        // build failure is logged, and the method returns null without sending anything.
        JSONObject json = new JSONObject();
        try {
            json.put("distance", radius);
            json.put(RestMapProvider.queryModeKey, QueryMode.FindNearest);
            json.put(RestMapProvider.geometryKey,
                    jsonConverter.toFormatedObject(geometry));
            json.put(RestMapProvider.queryParametersKey,
                    jsonConverter.toFormatedObject(queryParams));
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            return null;
        }

        JsonRepresentation entity = new JsonRepresentation(json);
        request.setEntity(entity);
        return executeRequestForMap(request, QueryResult.class);
    }


    @Override
    public String getResource(String mapName, ResourceParameter resource) {
        // Works out the relative path first, such as resources/{map}/{TYPE}/_{hash}.png, and
        // resolves it under the output path.
        String fullPath = getSymbolRelativePath(mapName, resource);

        String resourcePath = setting.getOutputPath() + "/" + fullPath;
        File resourceFile = new File(resourcePath);
        File parentFile = new File(resourceFile.getParent());
        // After normalizing, the file must lie under output/resources. A map name such as
        // "../../x" resolves outside it and is rejected before any download starts.
        if (!resourceFile.toPath().normalize().startsWith(new File(setting.getOutputPath() + "/" + resourcesKey).toPath().normalize())) {
            throw new IllegalArgumentException(resourceManager.getMessage(RMPResource.MAP_NAME_NOT_EXIST.toString(),
                    resource.mapName != null && resource.mapName.length() > 0 ? resource.mapName : mapName));
        }
        String requestUrl = requestSymbolUrl(mapName, resource);
        byte[] bytes = downloadBytes(requestUrl);

        // An existing file with the same name is replaced by the new download.
        if (resourceFile.exists()) {
            resourceFile.delete();
        }

        if (!parentFile.exists()) {
            // A failure to create the directory is only logged; opening the file stream below then
            // fails and is wrapped as ServiceRuntimeException.
            boolean created = parentFile.mkdirs();
            if (!created) {
                logger.error(String.format("Create dir(%s) failed", parentFile.getAbsolutePath()));
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(resourceFile);
            fos.write(bytes);
            fos.close();
        } catch (FileNotFoundException e) {

            throw new ServiceRuntimeException(e.getMessage(), e);
        } catch (IOException e) {
            throw new ServiceRuntimeException(e.getMessage(), e);
        } finally {
            // closeQuietly also covers the exception paths, and calling it after close on the
            // success path is harmless.
            IOUtils.closeQuietly(fos);
        }
        return toPublicUrl(fullPath);
    }

    private String toPublicUrl(String fullPath) {
        final String slash = "/";

        String root = setting.getOutputSite();
        // Adds a trailing slash to the site, turns backslash separators into '/', and encodes the
        // path. For example, "site" and "resources\World\POINT\_7.png" give "site/" followed by
        // the encoded "resources/World/POINT/_7.png".
        if (!root.endsWith(slash))
            root = root + slash;

        fullPath = fullPath.replaceAll("\\\\", slash);
        return root + Tool.encodeURLWithUTF_8(fullPath);
    }


    public String getSymbolRelativePath(String mapName, ResourceParameter resourceParameter) {
        Style style = resourceParameter.style;
        int width = resourceParameter.width;
        int height = resourceParameter.height;
        ResourceType type = resourceParameter.type;
        String format = resourceParameter.outputOption.format.name();

        StringBuffer fullPath = new StringBuffer();
        fullPath.append(resourcesKey)
                .append(File.separator);
        // The map name set on the resource parameter takes precedence over the mapName argument.
        if (resourceParameter.mapName != null && resourceParameter.mapName.length() > 0) {
            fullPath.append(resourceParameter.mapName);
        } else {
            fullPath.append(mapName);
        }
        fullPath.append(File.separator)
                .append(type.name())
                .append(File.separator);

        // The file name comes from the style's hash plus the hash of ",width,height", using int
        // addition that wraps on overflow. For example, a 16x16 symbol adds the hash of ",16,16".
        // Different styles or sizes usually give different names, so repeated requests reuse the
        // same file.
        int useStyleHash = style.hashCode();
        int useStyleHashResult = useStyleHash + (String.valueOf(',') + String.valueOf(width) + String.valueOf(',') + String.valueOf(height)).hashCode();

        fullPath.append("_").append(useStyleHashResult).append(".").append(format.toLowerCase());
        return fullPath.toString();
    }


    private String requestSymbolUrl(String mapName, ResourceParameter resource) {
        StringBuilder requestUrl = new StringBuilder();
        // Builds a GET to root/maps/{name}/symbol.json carrying the resource type, the style as
        // JSON, the picture size and transparency. If the style cannot be read as text, the stack
        // trace is printed and the style is left out.
        requestUrl.append(serviceRootUrl).append("/maps/").append(mapName).append("/symbol").append(jsonSuffix).append("?");
        requestUrl.append("resourceType=" + urlEncode(resource.type.toString()));
        Representation rep = jsonEncoder.toRepresentation(MediaType.APPLICATION_JSON, resource.style);
        try {
            requestUrl.append("&style=" + urlEncode(rep.getText()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        requestUrl.append("&picWidth=" + resource.width);
        requestUrl.append("&&picHeight=" + resource.height);
        requestUrl.append("&transparent=" + resource.outputOption.transparent);

        String getSymbolUrlResultInJSON = getJSONText(new Request(getMethod, requestUrl.toString()));
        try {
            JSONObject resultJson = new JSONObject(getSymbolUrlResultInJSON);
            // A reply that contains a "success" key is treated as an error and raised with its
            // errorMsg. Otherwise the reply's resourceImageUrl is the address to download.
            if (resultJson.has("success")) {
                String errorMsg = "";
                JSONObject error = (JSONObject) resultJson.get("error");
                errorMsg = error.getString("errorMsg");
                throw new IllegalArgumentException(errorMsg);
            }
            return resultJson.getString("resourceImageUrl");

        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

    }

    /**
     * Form-encodes the value as UTF-8, or returns it unchanged, with a warning, if that encoding
     * is unsupported.
     */
    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            logger.warn("encoding utf-8 is not supported");
            return value;
        }
    }

    @Override
    public void clearCache(String mapName, Rectangle2D bounds) {
    }



    @Override
    public QueryResult queryByDistance(String mapName, Geometry geometry, double radius, QueryParameterSet queryInfo) {
        // A null mode routes query() into its distance branch.
        return query(mapName, geometry, null, radius, queryInfo);
    }


    @Override
    public QueryResult queryByGeometry(String mapName, Geometry geometry, SpatialQueryMode spatialQueryMode, QueryParameterSet queryInfo) {
        // The -1 distance is ignored when a mode is given. With a null mode, this call would
        // become a distance query with -1.
        return query(mapName, geometry, spatialQueryMode, -1, queryInfo);
    }

    /**
     * Both query kinds POST to the same queryResults.java endpoint. The JSON body carries either
     * spatialQueryMode with SpatialQuery or distance with DistanceQuery, plus the parameters and
     * the geometry. A body that fails to build returns null.
     */
    private QueryResult query(String mapName, Geometry geometry, SpatialQueryMode spatialQueryMode, double distance, QueryParameterSet queryInfo) {
        checkParameterNull(mapName, mapNameKey);
        checkParameterNull(geometry, geometryKey);
        checkParameterNull(queryInfo, queryParameterSetKey);

        StringBuilder url = new StringBuilder(serviceRootUrl);
        url.append(mapsPrefix).append(mapName).append(queryResultsPath)
                .append(javaSuffix).append(queryStart)
                .append("returnContent").append(trueParam);
        Request request = new Request(Method.POST, url.toString());

        JSONObject json = new JSONObject();
        try {
            if (spatialQueryMode != null) {
                json.put("spatialQueryMode", spatialQueryMode);
                json.put(queryModeKey, QueryMode.SpatialQuery);
            } else {
                json.put("distance", distance);
                json.put(queryModeKey, QueryMode.DistanceQuery);
            }
            json.put(queryParametersKey, jsonConverter.toFormatedObject(queryInfo));
            json.put(geometryKey, jsonConverter.toFormatedObject(geometry));
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            return null;
        }

        JsonRepresentation entity = new JsonRepresentation(json);
        request.setEntity(entity);

        return executeRequestForMap(request, QueryResult.class);
    }



    @Override
    public QueryResult queryBySQL(String mapName, QueryParameterSet queryInfo) {
        // Same endpoint and flow as query(), but the body holds only the SqlQuery mode and the
        // parameter set.
        checkParameterNull(mapName, mapNameKey);
        checkParameterNull(queryInfo, queryParameterSetKey);
        StringBuilder url = new StringBuilder(serviceRootUrl);
        url.append(RestMapProvider.mapsPrefix).append(mapName)
                .append(RestMapProvider.queryResultsPath)
                .append(RestMapProvider.javaSuffix).append(RestMapProvider.queryStart)
                .append("returnContent")
                .append(RestMapProvider.trueParam);
        Request request = new Request(Method.POST, url.toString());

        JSONObject json = new JSONObject();
        try {
            json.put(RestMapProvider.queryModeKey, QueryMode.SqlQuery);
            json.put(RestMapProvider.queryParametersKey,
                    jsonConverter.toFormatedObject(queryInfo));
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            return null;
        }

        JsonRepresentation entity = new JsonRepresentation(json);
        request.setEntity(entity);
        return executeRequestForMap(request, QueryResult.class);
    }

    @Override
    public QueryResult queryByBounds(String mapName, Rectangle2D bounds, QueryParameterSet queryInfo) {
        // Same flow again, with the bounds sent as JSON under the key "bounds".
        checkParameterNull(mapName, mapNameKey);
        checkParameterNull(bounds, "bounds");
        checkParameterNull(queryInfo, RestMapProvider.queryParameterSetKey);
        StringBuilder url = new StringBuilder(serviceRootUrl);
        url.append(RestMapProvider.mapsPrefix).append(mapName)
                .append(RestMapProvider.queryResultsPath)
                .append(RestMapProvider.javaSuffix).append(RestMapProvider.queryStart)
                .append("returnContent")
                .append(RestMapProvider.trueParam);
        Request request = new Request(Method.POST, url.toString());

        JSONObject json = new JSONObject();
        try {
            json.put(RestMapProvider.queryModeKey, QueryMode.BoundsQuery);
            json.put("bounds",
                    jsonConverter.toFormatedObject(bounds));
            json.put(RestMapProvider.queryParametersKey,
                    jsonConverter.toFormatedObject(queryInfo));
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            return null;
        }

        JsonRepresentation entity = new JsonRepresentation(json);
        request.setEntity(entity);
        return executeRequestForMap(request, QueryResult.class);

    }

    protected <T> T executeRequestForMap(Request request, Class<T> requiredClass) {
        // The last path extension picks the decoder. For example, .../queryResults.java gives
        // "java" and a Java-stream decode, and ".json" gives a JSON decode. Any other extension
        // returns null without sending the request.
        String requestFormat = requestFormat(request);
        if (requestFormat.equals("java")) {
            InputStream responseStream = requestStream(request);
            return javaStreamConverter.toObject(responseStream, requiredClass);
        } else if (requestFormat.equals("json")) {
            String responseText = executeRequestForEntityText(request);
            try {
                return (T) jsonConverter.toObject(responseText, requiredClass);
            } catch (JSONException e) {
                throw new ServiceRuntimeException(resourceManager.getMessage(
                        RMPResource.DECODERENTITY_JSONEXCEPTION.toString()), e);
            }
        }
        return null;
    }

    private String requestFormat(Request request) {
        String path = request.getResourceRef().getPath();
        return extensionOf(path);
    }

    /**
     * Takes the last path segment and returns everything after its first dot. For example,
     * "image.json" gives "json", "a.b.json" gives "b.json", and a segment with no dot gives "".
     * The query string is not part of the path.
     */
    private String extensionOf(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int index = name.indexOf('.');
        return index == -1 ? "" : name.substring(index + 1);
    }

    protected String executeRequestForEntityText(Request request) {
        Response response = null;
        String result;
        try {
            // Same send, check and release cycle as getJSONText, but it reads the entity through
            // getEntityAsText.
            response = client.handle(request);
            checkResponse(request.getResourceRef().getPath(), response);
            result = response.getEntityAsText();
        } catch (IOException e) {
            throw new ServiceRuntimeException(resourceManager.getMessage(
                    RMPResource.IO_EXCEPTION.toString(), request.getResourceRef()
                    .toString()), e);
        } finally {
            releaseResponse(response);
        }
        return result;
    }

    private void checkResponse(String path, Response response) throws IOException {
        Status status = response.getStatus();
        // Only failing statuses are handled here; success returns silently.
        if (!status.isSuccess()) {
            String format = extensionOf(path);
            String errorMsg = null;
            String code = null;
            // A ".java" endpoint sends its error as a serialized MethodResult, which supplies both
            // the code and the message.
            if (format.equals("java")) {
                Representation representation = response.getEntity();
                if (representation == null)
                    throw new ServiceRuntimeException(resourceManager.getMessage(
                            RMPResource.ERRORMSG_NULL.toString(), response.getRequest()
                            .getResourceRef().toString()));
                InputStream inputStream = representation.getStream();
                MethodResult result = javaStreamConverter.toObject(
                        inputStream, MethodResult.class);
                errorMsg = result.getError().getErrorMsg();
                code = String.valueOf(result.getError().getCode());
            } else if (format.equals("json")) {
                String error = response.getEntityAsText();
                if (error == null)
                    throw new ServiceRuntimeException(resourceManager.getMessage(
                            RMPResource.ERRORMSG_NULL.toString(), new String[]{
                            response.getRequest().getResourceRef().toString(),
                            String.valueOf(status.getCode())}));
                code = String.valueOf(status.getCode());
                try {
                    JSONObject jsonObj = new JSONObject(error);
                    errorMsg = jsonObj.getJSONObject("error").getString(
                            "errorMsg");
                } catch (JSONException e) {
                    throw new ServiceRuntimeException(e.getMessage(), e);
                }

            }
            // Reached for every failing status, including extensions other than java and json,
            // where the code and message stay null.
            throw new ServiceRuntimeException(resourceManager.getMessage(
                    RMPResource.REQUEST_NOT_SUCCESS.toString(), new String[]{
                    code, errorMsg,
                    response.getRequest().getResourceRef().toString()}));
        }
    }

    private InputStream requestStream(Request request) {
        Response response = null;
        InputStream result;
        try {
            response = client.handle(request);
            checkResponse(request.getResourceRef().getPath(), response);
            // Copies the whole body into memory, so the stream stays readable after the response
            // is released in finally.
            result = IOUtils.toBufferedInputStream(response.getEntity().getStream());
        } catch (IOException e) {
            throw new ServiceRuntimeException(resourceManager.getMessage(
                    RMPResource.IO_EXCEPTION.toString(), request.getResourceRef()
                    .toString()), e);
        } finally {
            releaseResponse(response);
        }
        return result;
    }

    protected static void checkParameterNull(Object param, String paramName) {
        if (param == null)
            throw new IllegalArgumentException(resourceManager.getMessage(
                    RMPResource.PARAM_NULL.toString(), paramName));
    }


    @Override
    public void dispose() {
        if (client != null) {
            try {
                client.stop();
            } catch (Exception e) {
                logger.error(RMPResource.STOP_CLIENT_EXCEPTION,
                        Tool.getExceptionMsg("", e));
            }
        }
    }

    @Override
    public MeasureResult measureDistance(String mapName, Point2D[] point2Ds, MeasureParameter measureParameter) {
        return measure(mapName, point2Ds, measureParameter, "distance");
    }

    @Override
    public MeasureResult measureArea(String mapName, Point2D[] point2Ds, MeasureParameter measureParameter) {
        return measure(mapName, point2Ds, measureParameter, "area");
    }

    /**
     * Distance and area share one GET to root/maps/{name}/{distance|area}.json. The points go in
     * as URL-encoded JSON, and the unit is appended through its toString. Null or empty points
     * send an empty point2Ds value.
     */
    private MeasureResult measure(String mapName, Point2D[] point2Ds, MeasureParameter measureParameter, String function) {


        checkParameterNull(mapName, mapNameKey);
        if (measureParameter == null) {
            throw new IllegalArgumentException(messageConveyor.getMessage(RMPResource.PARAM_NULL, "measureParam"));
        }
        StringBuilder requestUrl = new StringBuilder();
        String jsonPoint2Ds = "";
        if (point2Ds != null && point2Ds.length > 0) {
            Representation representation = jsonEncoder.toRepresentation(MediaType.APPLICATION_JSON, point2Ds);
            try {
                // The encoder's JSON text is passed through toJsonString once more before it is
                // URL-encoded.
                jsonPoint2Ds = toJsonString(representation.getText());
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        requestUrl.append(serviceRootUrl).append(mapsPrefix).append(mapName)
                .append("/").append(function).append(jsonSuffix).append("?")
                .append("point2Ds").append("=")
                .append(urlEncode(jsonPoint2Ds))
                .append("&").append("unit").append("=")
                .append(measureParameter.unit);
        return executeRequestForMap(new Request(Method.GET, requestUrl.toString()), MeasureResult.class);
    }


    @Override
    public List<ChartFeatureInfoSpec> getChartFeatureInfoSpecs() {
        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(serviceRootUrl);
        requestUrl.append("/maps/");
        // The specs are read from the first map name the service lists. With no names, get(0)
        // throws IndexOutOfBoundsException.
        requestUrl.append(getNames().get(0));
        requestUrl.append("/chartFeatureInfoSpecs" + jsonSuffix + "?");
        Request request = new Request(getMethod, requestUrl.toString());

        ChartFeatureInfoSpec[] chartFeatureInfoSpecs = requestObject(request, ChartFeatureInfoSpec[].class);
        List<ChartFeatureInfoSpec> chartFeatureInfoSpecList = new ArrayList<ChartFeatureInfoSpec>();
        // A reply that decodes to null gives an empty list instead of null.
        if (chartFeatureInfoSpecs == null) {
            return chartFeatureInfoSpecList;
        }
        for (ChartFeatureInfoSpec chartFeatureInfoSpec : chartFeatureInfoSpecs) {
            chartFeatureInfoSpecList.add(chartFeatureInfoSpec);
        }
        return chartFeatureInfoSpecList;
    }

    @Override
    public QueryResult queryChart(String mapName, String[] layerNames, ChartQueryParameterSet queryParams) {
        return null;
    }

    @Override
    public QueryResult queryChart(String mapName, String[] layerNames, ChartQueryParameterSet queryParams, Rectangle2D queryBounds) {
        return null;
    }

    @Override
    public List<PrjCoordSys> getDynamicPrjCoordsyses(String mapName) {
        // Once getDefaultMapParameter has loaded the map, the stored server list is returned,
        // which may be empty. Before that, a one-element list with the default projection is
        // returned, and making that call also fills the stored entry.
        if (dynamicPrjCoordSyses.containsKey(mapName)) {
            return dynamicPrjCoordSyses.get(mapName);
        } else {
            List<PrjCoordSys> prjCoordSyses = new ArrayList<PrjCoordSys>();
            prjCoordSyses.add(getDefaultMapParameter(mapName).prjCoordSys);
            return prjCoordSyses;
        }
    }

    private boolean isServiceReachable() {
        boolean reachable = false;
        try {
            // A plain request to the root URL. Only HTTP 200 counts as reachable; any other code
            // and every exception count as down.
            URL url = new URL(serviceRootUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reachable = true;
            }
        } catch (Exception e) {
            reachable = false;
        }
        return reachable;
    }

    private void loadNamesFromCache() {
        // Reads outputPath/cache/RestMapParam/{sanitized root}.json, the same file saveCache
        // writes.
        String cacheDir = setting.getOutputPath() + "/cache/RestMapParam/";
        String cacheFile = cacheFileName();
        String cachePath = cacheDir + cacheFile;
        String jsonText = readFileText(cachePath);

        try {
            List<MapParameter> mapParameters = jsonDecoder.toList(jsonText, MapParameter.class);
            List<String> mapNames = new ArrayList<String>();
            Map<String, MapParameter> defaultParams = new HashMap<String, MapParameter>();
            // Each cached default supplies both a name and its entry. On success, the whole
            // defaults map is replaced, so earlier in-memory entries are dropped.
            for (MapParameter mapParameter : mapParameters) {
                mapNames.add(mapParameter.name);
                defaultParams.put(mapParameter.name, mapParameter);
            }
            names = new String[mapNames.size()];
            names = mapNames.toArray(names);
            defaultMapParameters = defaultParams;
        } catch (JSONException e) {
            // an unreadable cache leaves the names unset
        }
    }

    private void saveCache() {
        String cacheDir = setting.getOutputPath() + "/cache/RestMapParam/";
        String cacheFile = cacheFileName();
        String cachePath = cacheDir + cacheFile;
        // If the cache directory cannot be created, the cache is skipped without any log.
        File directory = new File(cacheDir);
        if (!directory.exists()) {
            boolean success = directory.mkdirs();
            if (!success) {
                return;
            }
        }
        List<MapParameter> defaultParams = new ArrayList<MapParameter>();
        // Writes every current default as one JSON array and overwrites the previous file.
        for (Map.Entry<String, MapParameter> defaultMapParameter : defaultMapParameters.entrySet()) {
            defaultParams.add(defaultMapParameter.getValue());
        }
        Representation representation = jsonEncoder.toRepresentation(MediaType.APPLICATION_JSON, defaultParams);
        FileOutputStream outputStream = null;
        try {
            String jsonText = representation.getText();
            outputStream = new FileOutputStream(cachePath);
            IOUtils.write(jsonText, outputStream, "utf-8");
        } catch (IOException e) {
            // the cache is optional; a failed write is ignored
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    private String cacheFileName() {
        // Replaces each of \ / : * ? " < > | with an underscore, so a root written as a:b/c gives
        // the file name "a_b_c.json".
        String fileName = serviceRootUrl.replaceAll("[\\\\/:\\*\\?\\\"<>\\|]", "_");
        return fileName + ".json";
    }

    private String readFileText(String filePath) {
        File cacheFile = new File(filePath);
        // A missing file, or one that fails to read, gives an empty string rather than an
        // exception.
        if (!cacheFile.exists()) {
            return "";
        }

        try (FileInputStream cacheInputStream = new FileInputStream(filePath)) {
            return IOUtils.toString(cacheInputStream, "utf-8");
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            return "";
        }
    }
}
