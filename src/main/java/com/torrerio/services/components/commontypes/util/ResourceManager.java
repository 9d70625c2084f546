/*
 * Looks up text by key in one ResourceBundle and fills in {n} placeholders with MessageFormat, for
 * direct callers and for cal10n's IMessageConveyor interface, whose enum keys are reduced to their
 * names. Every lookup returns a String rather than throwing. A missing key or a missing bundle
 * yields a "not found" text, and a formatting failure yields a "failed" text with the exception
 * message. A shared instance for the commontypes bundle is created when the class loads.
 */
package com.torrerio.services.components.commontypes.util;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyorException;
import ch.qos.cal10n.MessageParameterObj;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceManager implements IMessageConveyor {
    private ResourceBundle bundle = null;
    
    private static ResourceManager commontypesResource = new ResourceManager(
            "com.torrerio.services.AllCommontypes");

    public static ResourceManager getCommontypesResource() {
        return commontypesResource;
    }

    /**
     * If the bundle cannot be loaded, bundle stays null, so each later lookup reaches the catch
     * branch and returns the not-found text.
     */
    public ResourceManager(String bundleName) {
        try {
            bundle = ResourceBundle.getBundle(bundleName);
        } catch (Exception e) {
            System.err.println("bundle:" + bundleName + " is null");
        }
    }
    
    /**
     * A null param skips MessageFormat entirely, so the raw pattern comes back with any {0} left
     * exactly as written.
     */
    public String getMessage(String key, String param) {
    	if(null != param) {
    		return getMessage(key, new Object[] {param});
    	} else {
    		return getMessage(key);
    	}
    }

    public String getMessage(String key, Object[] params) {
        String pattern = null;
        try {
            pattern = bundle.getString(key);
            MessageFormat formatter = new MessageFormat(pattern);
            pattern = formatter.format(params);
        } catch (Exception e) {
            // A null pattern means getString itself failed, so the key is reported as missing
            // rather than as a formatting failure.
            if (pattern == null) {
            	pattern = "key(" + key + ") not found in resources.";
            } else {
            	pattern = "fetch key(" + key + ") from resources failed:" + e.getMessage();
            }
        }
        return pattern;
    }

    public String getMessage(String key) {
        String pattern = null;
        try {
            pattern = bundle.getString(key);
        } catch (Exception e) {
            pattern = "key(" + key + ") not found in resources.";
        }
        return pattern;
    }

	@Override
	public String getMessage(MessageParameterObj parameterObj) throws MessageConveyorException {
		if (parameterObj == null) {
			throw new IllegalArgumentException("MessageParameterObj argumument cannot be null");
        }
        return getMessage(parameterObj.getKey().name(), parameterObj.getArgs());
	}

	@Override
	public <E extends Enum<?>> String getMessage(E key, Object... args)
			throws MessageConveyorException {
		return getMessage(key.name(), args);
	}

}
