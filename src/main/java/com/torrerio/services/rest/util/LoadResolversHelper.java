/*
 * Finds JSON encoder and decoder resolver classes by reading class names, one per line, from each
 * URL that Tool.listResource returns for two resource paths. It then creates an instance of each
 * class by reflection and adds it to a list supplied by the caller. loadResolvers runs these steps
 * for encoders first and then for decoders. Names from several URLs are joined in the order the
 * URLs come back. Failures do not propagate: they are logged at info level. A class that cannot be
 * loaded or created is skipped, and an IOException stops reading the remaining URLs for that path.
 */
package com.torrerio.services.rest.util;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.util.Tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

class LoadResolversHelper {

	private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
	private static LocLoggerFactory loggerFactory = new LocLoggerFactory( messageConveyor );
	private static  LocLogger logger = loggerFactory.getLocLogger(LoadResolversHelper.class);
	/**
	 * Both resource names are appended to this fixed base path.
	 */
	private static String servicePath =  "META-INF/extensions/services/rest";

	void loadResolvers(List<JsonEncoderResolver> encoderResolvers, List<JsonDecoderResolver> decoderResolvers) {
		List<String> encoderResolversNames = this.loadEncoderNames();
		List<String> decoderResolversNames = this.loadDecoderNames();
		this.instantiateResolvers(encoderResolversNames,encoderResolvers);
		this.instantiateResolvers(decoderResolversNames,decoderResolvers);
	}

	List<String> loadDecoderNames() {
		String path = servicePath + "/jsondecoder";
		return this.readResourceLines(path);
	}

	List<String> loadEncoderNames() {
		String path = servicePath + "/jsonencoder";
		return this.readResourceLines(path);
	}
	<T> void instantiateResolvers(List<String> resolversNames, List<T> resolvers) {
		if (resolversNames.size() > 0) {
			for(String name : resolversNames) {
				try {
					// Each line is used exactly as read, so a blank line or surrounding spaces
					// make Class.forName fail, and that entry is logged and skipped.
					Class clz = Class.forName(name);
					// The class needs an accessible no-argument constructor. The cast to T is
					// unchecked, so an object of the wrong type is still added here and fails only
					// when it is later used as a resolver.
					Object obj = clz.newInstance();
					if (obj != null) {
						resolvers.add((T)obj);
					}
				} catch (Exception e) {
					logger.info(e.getMessage(), e.getCause());
				}
			}
		}
	}

	private List<String> readResourceLines(String path) {
		List<String> resolversNames = new ArrayList<String>();

		InputStream is = null;
		InputStreamReader streamReader = null;
		BufferedReader reader = null;
		try {
			List<URL> urls = Tool.listResource(path);
			if (urls.size() > 0) {
				for(URL url : urls) {
					is = url.openStream();
					streamReader = new InputStreamReader(is,"utf-8");
					reader = new BufferedReader(streamReader);
					String line = null;
					while ((line = reader.readLine()) != null) {
						resolversNames.add(line);
					}
					// Closing the BufferedReader also closes its InputStreamReader and the URL's
					// stream, so each fully read URL is released before the next one opens.
					reader.close();
				}
			}

		} catch (IOException e) {
			// Names gathered before the failure are still returned.
			logger.info(e.getMessage(), e.getCause());
		} finally {
			// Each URL's reader is closed after it is read; this closes the streams of a URL whose
			// reading failed.
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException e) {
					logger.info(e.getMessage(), e.getCause());
				}
			}
			if (streamReader != null) {
				try {
					streamReader.close();
					streamReader = null;
				} catch (IOException e) {
					logger.info(e.getMessage(), e.getCause());
				}
			}
			if (reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {
					logger.info(e.getMessage(), e.getCause());
				}
			}
		}
		return resolversNames;
	}
}
