/*
 * Runs one resource, the project's JSON encoder and decoder and an exception mapper inside the JDK
 * HttpServer on a free loopback port, and posts JSON to it with HttpURLConnection. A well-formed
 * rectangle goes through decoding, the resource's offset and encoding; a cut-off body must come
 * back as a 400 carrying the decoder's message through the mapper. A separate test decodes a JSON
 * array into a set of beans with no server.
 */
package com.torrerio.services.rest;

import static org.junit.Assert.assertEquals;

import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.rest.decoders.JsonDecoder;
import com.torrerio.services.rest.encoders.JsonEncoder;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.junit.Test;

/**
 * JsonEncoder and JsonDecoder as the JSON providers of a JAX-RS 1.1 host (Jersey 1 in the JDK's
 * HTTP server on 127.0.0.1).
 */
public class JsonProvidersJaxRsTest {

    @Path("/bounds")
    public static class BoundsResource {
        @POST
        @Consumes("application/json")
        @Produces("application/json")
        public Rectangle2D moved(Rectangle2D bounds) {
            // Moves both corners by (1, 1): the posted (0, 0) to (10, 4) comes back as (1, 1) to
            // (11, 5).
            bounds.offset(1, 1);
            return bounds;
        }
    }

    /** The host's part: an HttpException answers with the status it carries. */
    @Provider
    public static class HttpExceptionMapper implements ExceptionMapper<HttpException> {
        @Override
        public Response toResponse(HttpException e) {
            // Status and plain-text body are taken straight from the HttpException, which the
            // malformed-body check reads back.
            return Response.status(e.getErrorStatus().getCode()).entity(e.getErrorMsg()).type("text/plain").build();
        }
    }

    private static HttpURLConnection post(URL url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        // getOutputStream needs doOutput set first; the exchange completes only when the caller
        // reads the response code.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    @Test
    public void roundTripAndMalformedBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        DefaultResourceConfig config = new DefaultResourceConfig(BoundsResource.class, JsonEncoder.class,
                JsonDecoder.class, HttpExceptionMapper.class);
        // Keeps Jersey from adding a generated WADL resource, so only the listed classes are
        // registered.
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        server.createContext("/", ContainerFactory.createContainer(HttpHandler.class, config));
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/bounds");
            HttpURLConnection connection = post(url, "{\"leftBottom\":{\"x\":0,\"y\":0},\"rightTop\":{\"x\":10,\"y\":4}}");
            assertEquals(200, connection.getResponseCode());
            // The expected type includes the charset, so the encoder's UTF-8 declaration is
            // checked as well.
            assertEquals("application/json;charset=UTF-8", connection.getContentType());
            String answer;
            try (InputStream in = connection.getInputStream()) {
                answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertEquals(new Rectangle2D(1, 1, 11, 5), new JsonDecoder().toObject(answer, Rectangle2D.class));

            // JsonDecoder refuses the malformed body with an HttpException of status 400.
            connection = post(url, "{\"leftBottom\":{\"x\":0,");
            assertEquals(400, connection.getResponseCode());
            // For a status of 400 or more getInputStream throws, so the body is read from
            // getErrorStream.
            try (InputStream in = connection.getErrorStream()) {
                assertEquals("The request entity is not valid JSON.", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            // Stops at once, with no grace period for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void setOfBeansDecodes() throws Exception {
        // Rectangle2D is not Comparable.
        assertEquals(new HashSet<Rectangle2D>(Arrays.asList(new Rectangle2D(0, 0, 10, 4), new Rectangle2D(1, 1, 2, 2))),
                new JsonDecoder().toSet("[{\"leftBottom\":{\"x\":0,\"y\":0},\"rightTop\":{\"x\":10,\"y\":4}},"
                        + "{\"leftBottom\":{\"x\":1,\"y\":1},\"rightTop\":{\"x\":2,\"y\":2}}]", Rectangle2D.class));
    }
}
