/*
 * Routes each request by path and method to a handler that builds the answer from the maps loaded
 * at construction, keyed by name. Each request is first logged as METHOD path?query, and
 * getRequests copies that list under its lock. Any RuntimeException from a handler becomes an
 * error answer with the StubError code, or 400 for any other exception, written as a serialized
 * MethodResult for paths ending in .java and as JSON for all others. Highlight target sets are
 * kept in a concurrent map under ids from an atomic counter starting at 1.
 */
package com.torrerio.stubs;

/*
 * Stand-in (tests and the example only) for the remote REST map service that RestMapProvider
 * draws and queries, a renderer and spatial server that this project does not have. A JDK
 * com.sun.net.httpserver server on 127.0.0.1 that computes every answer from the request and the
 * maps of stubs/resources/stub-maps.json; the wire formats come from the project's own classes
 * (JsonConverter for JSON, Java serialization of the commontypes for .java).
 */

import com.torrerio.services.components.commontypes.ChartFeatureInfoSpec;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometryType;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.MeasureResult;
import com.torrerio.services.components.commontypes.Overview;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.QueryParameterSet;
import com.torrerio.services.components.commontypes.QueryResult;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.Recordset;
import com.torrerio.services.components.commontypes.Style;
import com.torrerio.services.components.commontypes.Unit;
import com.torrerio.services.rest.HttpError;
import com.torrerio.services.rest.MethodResult;
import com.torrerio.services.rest.PostResultType;
import com.torrerio.services.rest.commontypes.ChildResourceInfo;
import com.torrerio.services.rest.commontypes.MapContent;
import com.torrerio.services.rest.commontypes.QueryMode;
import com.torrerio.services.rest.commontypes.ResourceType;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.util.TileTool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapServiceStub {

    private static final String DATA = "/stub-maps.json";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, StubMap> maps = new LinkedHashMap<String, StubMap>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> trackingSets = new ConcurrentHashMap<String, String>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final JsonConverter converter = new JsonConverter();

    /** An answer the service refuses with: the HTTP status and the error message. */
    static final class StubError extends RuntimeException {
        final int code;

        StubError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Answer {
        final String type;
        final byte[] body;

        Answer(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private MapServiceStub(int port) throws IOException {
        try (InputStream in = MapServiceStub.class.getResourceAsStream(DATA)) {
            if (in == null) {
                throw new IOException("The stand-in's data file " + DATA + " is not on the class path");
            }
            JSONArray list = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("maps");
            for (int i = 0; i < list.length(); i++) {
                StubMap map = new StubMap(list.getJSONObject(i));
                maps.put(map.name, map);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts the stand-in on 127.0.0.1 at the port (0: a free port). */
    public static MapServiceStub start(int port) throws IOException {
        MapServiceStub stub = new MapServiceStub(port);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The service root that a RestMapProviderSetting names. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** "METHOD path?query" of each request received, in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void clearRequests() {
        requests.clear();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        MapServiceStub stub = start(Integer.getInteger("stub.port", 8090));
        System.out.println("REST map service stand-in at " + stub.getRootUrl() + " serving " + stub.maps.keySet());
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        int status = 200;
        Answer answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(method, path, params(query), body);
        } catch (RuntimeException e) {
            status = e instanceof StubError ? ((StubError) e).code : 400;
            answer = error(path, status, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer answer(String method, String path, Map<String, String> q, String body) {
        if (path.equals("/") || path.isEmpty()) {
            return new Answer("text/plain", "REST map service stand-in".getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("/maps.json")) {
            List<ChildResourceInfo> infos = new ArrayList<ChildResourceInfo>();
            for (StubMap map : maps.values()) {
                ChildResourceInfo info = new ChildResourceInfo();
                info.name = map.name;
                info.path = mapUrl(map);
                info.resourceType = ResourceType.StaticResource;
                info.supportedMediaTypes = new String[]{"application/json", "application/x-java-serialized-object"};
                infos.add(info);
            }
            return json(infos);
        }
        if (!path.startsWith("/maps/")) {
            throw new StubError(404, "No resource at " + path);
        }
        String rest = path.substring("/maps/".length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            if (!rest.endsWith(".json")) {
                throw new StubError(404, "No resource at " + path);
            }
            return json(mapContent(map(rest.substring(0, rest.length() - ".json".length()))));
        }
        StubMap map = map(rest.substring(0, slash));
        String resource = rest.substring(slash + 1);
        String call = method + " " + resource;
        if (call.equals("GET layers.java")) {
            return java(map.ugcLayers());
        } else if (call.equals("GET image.json")) {
            return json(mapImage(map, q, "image." + imageExtension(q)));
        } else if (call.startsWith("GET image.")) {
            return png(map.draw(view(map, q), transparent(q), drawnLayers(map, q), new ArrayList<Geometry>()),
                    resource.substring("image.".length()));
        } else if (call.equals("GET overview.json")) {
            return json(overview(map, q));
        } else if (call.equals("POST trackingLayer.json")) {
            return json(createTrackingSet(map, body));
        } else if (method.equals("DELETE") && resource.startsWith("trackingLayer/")) {
            return json(deleteTrackingSet(resource.substring("trackingLayer/".length())));
        } else if (call.equals("GET highlightImage.json")) {
            return json(highlightImage(map, q));
        } else if (call.equals("GET highlightImage.png")) {
            return png(map.draw(view(map, q), transparent(q), new ArrayList<StubMap.StubLayer>(), highlights(q)), "png");
        } else if (call.equals("GET distance.json") || call.equals("GET area.json")) {
            return json(measure(map, q, resource.startsWith("distance")));
        } else if (call.equals("POST queryResults.java")) {
            return java(query(map, new JSONObject(body)));
        } else if (call.equals("GET symbol.json")) {
            symbol(q);
            String picture = new JSONObject().put("resourceImageUrl", mapUrl(map) + "/symbol.png?" + query(q)).toString();
            return new Answer("application/json;charset=utf-8", picture.getBytes(StandardCharsets.UTF_8));
        } else if (call.equals("GET symbol.png")) {
            return png(symbol(q), "png");
        } else if (call.equals("GET chartFeatureInfoSpecs.json")) {
            return json(decode(map.chartSpecs.toString(), ChartFeatureInfoSpec[].class));
        }
        throw new StubError(404, "No resource at " + path + " for " + method);
    }

    private StubMap map(String encodedName) {
        String name = URLDecoder.decode(encodedName, StandardCharsets.UTF_8);
        StubMap map = maps.get(name);
        if (map == null) {
            throw new StubError(404, "The map " + name + " does not exist");
        }
        return map;
    }

    private String mapUrl(StubMap map) {
        return getRootUrl() + "/maps/" + URLEncoder.encode(map.name, StandardCharsets.UTF_8);
    }

    // ---- maps

    private MapContent mapContent(StubMap map) {
        MapContent content = new MapContent(map.defaultParameter());
        content.dynamicPrjCoordSyses = new ArrayList<PrjCoordSys>();
        content.dynamicPrjCoordSyses.add(StubMap.prjCoordSys(4326));
        content.dynamicPrjCoordSyses.add(StubMap.prjCoordSys(3857));
        return content;
    }

    /**
     * The view of a request: the size from viewer or width and height (else the map's viewer);
     * the coordinate system from prjCoordSys (else the map's); then viewBounds, or center and
     * scale, or else the whole map.
     */
    private StubMap.View view(StubMap map, Map<String, String> q) {
        int width = map.viewer.getWidth();
        int height = map.viewer.getHeight();
        if (q.containsKey("viewer")) {
            Rectangle viewer = decode(q.get("viewer"), Rectangle.class);
            width = viewer.getWidth();
            height = viewer.getHeight();
        } else if (q.containsKey("width") || q.containsKey("height")) {
            width = Integer.parseInt(param(q, "width"));
            height = Integer.parseInt(param(q, "height"));
        }
        if (width <= 0 || height <= 0) {
            throw new StubError(400, "The viewer has no size: " + width + " x " + height);
        }
        PrjCoordSys prj = map.prjCoordSys;
        if (q.containsKey("prjCoordSys")) {
            prj = StubMap.prjCoordSys(decode(q.get("prjCoordSys"), PrjCoordSys.class).epsgCode);
        }
        if (q.containsKey("viewBounds")) {
            return StubMap.fit(decode(q.get("viewBounds"), Rectangle2D.class), width, height, prj);
        } else if (q.containsKey("center")) {
            return StubMap.byScale(decode(q.get("center"), Point2D.class), Double.parseDouble(param(q, "scale")),
                    width, height, prj);
        }
        return StubMap.fit(bounds(map, prj), width, height, prj);
    }

    private static Rectangle2D bounds(StubMap map, PrjCoordSys prj) {
        int from = map.prjCoordSys.epsgCode;
        return StubMap.envelope(new Point2D[]{StubMap.project(map.bounds.leftBottom, from, prj.epsgCode),
                StubMap.project(map.bounds.rightTop, from, prj.epsgCode)});
    }

    /** The map's parameter for the view that the request asked for. */
    private MapParameter parameter(StubMap map, Map<String, String> q, StubMap.View view) {
        MapParameter param = map.defaultParameter();
        StubMap.apply(param, view);
        if (view.prjCoordSys.epsgCode != map.prjCoordSys.epsgCode) {
            param.dynamicProjection = true;
            param.prjCoordSys = new PrjCoordSys(view.prjCoordSys);
            param.coordUnit = view.prjCoordSys.coordUnit;
            param.bounds = bounds(map, view.prjCoordSys);
        }
        if (!"true".equals(q.get("noLayers"))) {
            param.layers = new ArrayList<com.torrerio.services.components.commontypes.Layer>(map.ugcLayers());
        }
        return param;
    }

    private MapImage mapImage(StubMap map, Map<String, String> q, String picture) {
        MapImage image = new MapImage();
        image.mapParam = parameter(map, q, view(map, q));
        image.imageUrl = mapUrl(map) + "/" + picture + "?" + query(q);
        image.lastModified = System.currentTimeMillis();
        return image;
    }

    private static String imageExtension(Map<String, String> q) {
        String format = q.get("imageFormat");
        return format == null || format.equals("BINARY") || format.equals("DEFAULT") ? "png" : format.toLowerCase();
    }

    private static boolean transparent(Map<String, String> q) {
        return "true".equals(q.get("transparent"));
    }

    /** The layers that layersID ("[0:,2:]", top-level indexes before the colons) names, else all. */
    private static List<StubMap.StubLayer> drawnLayers(StubMap map, Map<String, String> q) {
        String ids = q.get("layersID");
        if (ids == null) {
            return map.layers;
        }
        List<StubMap.StubLayer> drawn = new ArrayList<StubMap.StubLayer>();
        for (String token : ids.replace("[", "").replace("]", "").split(",")) {
            if (token.contains(":")) {
                drawn.add(map.layers.get(Integer.parseInt(token.substring(0, token.indexOf(':')).trim())));
            }
        }
        return drawn;
    }

    /** The whole map in the requested viewer; its picture is the matching image.png. */
    private Overview overview(StubMap map, Map<String, String> q) {
        StubMap.View asked = view(map, q);
        StubMap.View whole = StubMap.fit(bounds(map, asked.prjCoordSys), asked.width, asked.height, asked.prjCoordSys);
        Map<String, String> picture = new LinkedHashMap<String, String>();
        picture.put("viewBounds", toJson(whole.viewBounds));
        picture.put("viewer", toJson(new Rectangle(0, 0, whole.width, whole.height)));
        if (q.containsKey("prjCoordSys")) {
            picture.put("prjCoordSys", q.get("prjCoordSys"));
        }
        picture.put("transparent", String.valueOf(transparent(q)));
        Overview overview = new Overview();
        overview.viewBounds = whole.viewBounds;
        overview.viewer = new Rectangle(0, 0, whole.width, whole.height);
        overview.imageUrl = mapUrl(map) + "/image.png?" + query(picture);
        return overview;
    }

    // ---- tracking layer

    private MethodResult createTrackingSet(StubMap map, String body) {
        decode(body, Geometry[].class);
        String id = String.valueOf(nextId.getAndIncrement());
        trackingSets.put(id, body);
        MethodResult result = new MethodResult();
        result.setSucceed(true);
        result.setPostResultType(PostResultType.CreateChild);
        result.setNewResourceID(id);
        result.setNewResourceLocation(mapUrl(map) + "/trackingLayer/" + id + ".json");
        return result;
    }

    private MethodResult deleteTrackingSet(String id) {
        if (id.endsWith(".json")) {
            id = id.substring(0, id.length() - ".json".length());
        }
        if (trackingSets.remove(id) == null) {
            throw new StubError(404, "No highlight target set " + id);
        }
        MethodResult result = new MethodResult();
        result.setSucceed(true);
        return result;
    }

    /** The picture of the highlight targets; its URL carries the targets, so it outlives the set. */
    private MapImage highlightImage(StubMap map, Map<String, String> q) {
        String targets = trackingSets.get(param(q, "highlightTargetSetID"));
        if (targets == null) {
            throw new StubError(404, "No highlight target set " + q.get("highlightTargetSetID"));
        }
        Map<String, String> picture = new LinkedHashMap<String, String>(q);
        picture.remove("highlightTargetSetID");
        picture.put("highlightTargets", targets);
        return mapImage(map, picture, "highlightImage.png");
    }

    private List<Geometry> highlights(Map<String, String> q) {
        return Arrays.asList(decode(param(q, "highlightTargets"), Geometry[].class));
    }

    // ---- measure, query, symbols

    /** The length of the line or the area of the polygon of point2Ds, in unit (squared for an area). */
    private MeasureResult measure(StubMap map, Map<String, String> q, boolean distance) {
        Point2D[] points = decode(param(q, "point2Ds"), Point2D[].class);
        MeasureResult result = new MeasureResult();
        result.unit = Unit.valueOf(param(q, "unit"));
        double metresPerUnit = TileTool.getMeterPerMapUnit(result.unit);
        if (points.length < (distance ? 2 : 3)) {
            throw new StubError(400, "Too few points to measure: " + points.length);
        }
        if (distance) {
            result.distance = map.length(points) / metresPerUnit;
        } else {
            result.area = map.area(points) / (metresPerUnit * metresPerUnit);
        }
        return result;
    }

    /**
     * The features of the named layers that pass the attribute filter and the query mode: any
     * (SqlQuery), touching the bounds (BoundsQuery), within the distance of the geometry
     * (DistanceQuery), intersecting it (SpatialQuery), or the nearest within the distance
     * (FindNearest).
     */
    private QueryResult query(StubMap map, JSONObject request) {
        QueryMode mode = QueryMode.valueOf(request.getString("queryMode"));
        QueryParameterSet set = decode(request.get("queryParameters").toString(), QueryParameterSet.class);
        Geometry shape = null;
        if (mode == QueryMode.BoundsQuery) {
            Rectangle2D b = decode(request.get("bounds").toString(), Rectangle2D.class);
            shape = new Geometry();
            shape.type = GeometryType.REGION;
            shape.points = new Point2D[]{b.leftBottom, new Point2D(b.getRight(), b.getBottom()), b.rightTop,
                    new Point2D(b.getLeft(), b.getTop())};
        } else if (mode != QueryMode.SqlQuery) {
            shape = decode(request.get("geometry").toString(), Geometry.class);
        }
        if (mode == QueryMode.SpatialQuery && !"INTERSECT".equals(request.getString("spatialQueryMode"))) {
            throw new StubError(400, "Unsupported spatial query mode " + request.get("spatialQueryMode"));
        }
        double distance = request.optDouble("distance", 0);
        List<Recordset> recordsets = new ArrayList<Recordset>();
        int count = 0;
        for (QueryParameter parameter : set.queryParams) {
            StubMap.StubLayer layer = map.layer(parameter.name);
            if (layer == null) {
                throw new StubError(400, "The layer " + parameter.name + " does not exist in the map " + map.name);
            }
            AttributeFilter filter = new AttributeFilter(parameter.attributeFilter, layer.fields);
            List<Integer> found = new ArrayList<Integer>();
            double nearest = Double.MAX_VALUE;
            for (int i = 0; i < layer.geometries.size(); i++) {
                if (!filter.matches(layer.values.get(i))) {
                    continue;
                }
                double d = shape == null ? 0 : StubMap.distance(layer.geometries.get(i), shape);
                if (mode == QueryMode.FindNearest) {
                    if (d <= distance && d < nearest) {
                        nearest = d;
                        found.clear();
                        found.add(i);
                    }
                } else if (d <= (mode == QueryMode.DistanceQuery ? distance : 0)) {
                    found.add(i);
                }
            }
            Recordset recordset = new Recordset();
            recordset.layerName = layer.name;
            recordset.fieldNames = layer.fields.clone();
            recordset.records = new String[found.size()][];
            recordset.geometries = new Geometry[found.size()];
            for (int i = 0; i < found.size(); i++) {
                recordset.records[i] = layer.values.get(found.get(i)).clone();
                recordset.geometries[i] = new Geometry(layer.geometries.get(found.get(i)));
            }
            recordsets.add(recordset);
            count += found.size();
        }
        QueryResult result = new QueryResult();
        result.recordsets = recordsets.toArray(new Recordset[0]);
        result.totalCount = count;
        result.currentCount = count;
        return result;
    }

    /** One comparison of a field with a number or a quoted text ("POP > 1000000", "NAME = 'Beta'"), or none. */
    private static final class AttributeFilter {
        private static final Pattern FORM = Pattern.compile("\\s*(\\w+)\\s*(<=|>=|<>|!=|=|<|>)\\s*(.+?)\\s*");
        private int field = -1;
        private String operator;
        private String value;

        AttributeFilter(String filter, String[] fields) {
            if (filter == null || filter.trim().isEmpty()) {
                return;
            }
            Matcher m = FORM.matcher(filter);
            if (!m.matches()) {
                throw new StubError(400, "Unsupported attribute filter: " + filter);
            }
            field = Arrays.asList(fields).indexOf(m.group(1));
            if (field < 0) {
                throw new StubError(400, "No field " + m.group(1) + " in " + Arrays.toString(fields));
            }
            operator = m.group(2);
            value = m.group(3).replaceAll("^'(.*)'$", "$1");
        }

        boolean matches(String[] values) {
            if (field < 0) {
                return true;
            }
            int c;
            try {
                c = Double.compare(Double.parseDouble(values[field]), Double.parseDouble(value));
            } catch (NumberFormatException e) {
                c = values[field].compareTo(value);
            }
            switch (operator) {
                case "=": return c == 0;
                case "<>": case "!=": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        }
    }

    /**
     * A picture of the asked size: a fill symbol filled with the style's fill colour, a line symbol a
     * line across its middle in the line colour and width, a marker a circle in its middle in the
     * fill colour.
     */
    private BufferedImage symbol(Map<String, String> q) {
        com.torrerio.services.components.commontypes.ResourceType type =
                com.torrerio.services.components.commontypes.ResourceType.valueOf(param(q, "resourceType"));
        Style style = decode(param(q, "style"), Style.class);
        int width = Integer.parseInt(param(q, "picWidth"));
        int height = Integer.parseInt(param(q, "picHeight"));
        if (width <= 0 || height <= 0) {
            throw new StubError(400, "A symbol needs a positive size");
        }
        boolean line = type == com.torrerio.services.components.commontypes.ResourceType.SYMBOLLINE;
        com.torrerio.services.components.commontypes.Color color = line ? style.lineColor : style.fillForeColor;
        if (color == null) {
            throw new StubError(400, "A " + type + " symbol needs a " + (line ? "line colour" : "fill colour"));
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(color.red, color.green, color.blue));
        if (line) {
            int thickness = Math.max(1, (int) Math.round(style.lineWidth));
            g.fillRect(0, (height - thickness) / 2, width, thickness);
        } else if (type == com.torrerio.services.components.commontypes.ResourceType.SYMBOLMARKER) {
            int diameter = Math.min(width, height);
            g.fillOval((width - diameter) / 2, (height - diameter) / 2, diameter, diameter);
        } else {
            g.fillRect(0, 0, width, height);
        }
        g.dispose();
        return image;
    }

    // ---- formats

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String param(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null) {
            throw new StubError(400, "The parameter " + name + " is missing");
        }
        return value;
    }

    private static String query(Map<String, String> q) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : q.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    @SuppressWarnings("unchecked")
    private <T> T decode(String json, Class<T> type) {
        T result = (T) converter.toObject(json, type);
        if (result == null) {
            throw new StubError(400, "Not a " + type.getSimpleName() + ": " + json);
        }
        return result;
    }

    private String toJson(Object object) {
        return converter.toFormatedObject(object).toString();
    }

    private Answer json(Object object) {
        return new Answer("application/json;charset=utf-8", toJson(object).getBytes(StandardCharsets.UTF_8));
    }

    private static Answer java(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Answer("application/x-java-serialized-object", bytes.toByteArray());
    }

    private static Answer png(BufferedImage image, String format) {
        BufferedImage written = image;
        if (!format.equals("png")) {
            written = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            written.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(written, format, bytes)) {
                throw new StubError(400, "Unsupported image format " + format);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Answer("image/" + format, bytes.toByteArray());
    }

    /** The error answer: a serialized MethodResult for .java, its JSON otherwise. */
    private Answer error(String path, int code, String message) {
        MethodResult result = new MethodResult();
        result.setSucceed(false);
        result.setError(new HttpError(code, message));
        return path.endsWith(".java") ? java(result) : json(result);
    }
}
