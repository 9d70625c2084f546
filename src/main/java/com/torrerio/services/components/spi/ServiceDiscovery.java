/*
 * Lists the resources under a path, opens each URL inside a privileged action with caching turned
 * off, and hands its stream to a Resolver. Every non-null result is collected in listing order.
 * Failures are logged through a localized logger, using message text looked up by key, and never
 * propagate out of discover. resolveResource owns each stream it opens and closes it whether or
 * not the resolver throws.
 */
package com.torrerio.services.components.spi;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public final class ServiceDiscovery {

    private IMessageConveyor messageConveyor = new MessageConveyor(
    		Locale.getDefault());
    private LocLoggerFactory locLoggerFactory = new LocLoggerFactory(
    		messageConveyor);
    LocLogger logger = locLoggerFactory.getLocLogger(getClass());
    
    private static ResourceManager resourceManager = new ResourceManager(
            "resource/components_spi");

    @SuppressWarnings("unchecked")
    public <T> List<T> discover(final Resolver<T> resolver, String path) {
        List<T> foundObjects = new ArrayList<T>();
        try {
            for (URL url : Tool.listResource(path)) {
                try {
                    T foundObject = (T) resolveResource(url, resolver);
                    if (foundObject != null) {
                        foundObjects.add(foundObject);
                    }
                } catch (IOException e) {
                    // A resource that fails is logged and skipped; the later ones are still read.
                    logger.warn(resourceManager.getMessage(
                            "ServiceDiscovery.discover.foundObject.exc", e.getMessage()), e);
                }
            }
        } catch (IOException e) {
        	// Only listing the resources fails here; nothing is found then.
        	logger.warn(resourceManager.getMessage(
                    "ServiceDiscovery.discover.foundObject.exc", e.getMessage()), e);
        }
        return foundObjects;
    }

    private Object resolveResource(URL url, Resolver resolver)
            throws IOException {
        InputStream resourceInputStream = null;
        try {
            try {
                resourceInputStream = AccessController
                        .doPrivileged(new DefaultPrivilegedExceptionAction(url));
            } catch (PrivilegedActionException e) {
                // run can only throw IOException, so the wrapped checked exception is always one
                // and this cast holds.
                throw (IOException) e.getException();
            }
            return resolver.resolve(resourceInputStream);
        } finally {
            // Errors from close are swallowed so that they cannot replace the resolver's result or
            // the exception it threw.
            if (resourceInputStream != null) {
                try {
                    resourceInputStream.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Opens the URL's stream. It runs inside doPrivileged, so the access check uses this code's
     * permissions rather than those of every caller on the stack.
     */
    private static class DefaultPrivilegedExceptionAction implements
            PrivilegedExceptionAction<InputStream> {

        private URL url;

        public DefaultPrivilegedExceptionAction(URL url) {
            this.url = url;
        }

        @Override
        public InputStream run() throws IOException {
            URLConnection urlConnection = url.openConnection();
            // Both cache flags are cleared so that each read fetches current content rather than a
            // cached copy. setDefaultUseCaches also changes the default that connections opened
            // later start with.
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setUseCaches(false);

            return urlConnection.getInputStream();
        }
    }
}
