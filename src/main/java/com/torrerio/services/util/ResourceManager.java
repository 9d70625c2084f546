/*
 * Looks up localized strings in a ResourceBundle chosen by base name and, when arguments are
 * given, fills them in with MessageFormat. Failed lookups do not throw; they return a "key(...)
 * not found in resources." text, including when the bundle never loaded. The cal10n
 * IMessageConveyor methods turn an enum key into its name and use the same lookups.
 */
package com.torrerio.services.util;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyorException;
import ch.qos.cal10n.MessageParameterObj;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceManager implements IMessageConveyor {
    private ResourceBundle        bundle           = null;

    /**
     * Built once, when the class initializes.
     */
    private static ResourceManager commontypesResource = new ResourceManager("com.torrerio.services.AllCommontypes");

    public static ResourceManager getCommontypesResource() {
        return commontypesResource;
    }

    public ResourceManager(String baseName) {
        try {
            // If loading fails, the error is printed and bundle stays null; every later lookup
            // then fails inside its try and returns the not-found text.
            bundle = ResourceBundle.getBundle(baseName);
        } catch (Exception e) {
            System.err.println("bundle:" + baseName + " is null");
        }
    }

    public String getMessage(String key, String arg) {
        String msg = null;
        // A null arg skips MessageFormat, so placeholders such as {0} and single quotes come back
        // as written; with arg "world", the pattern "Map {0}" becomes "Map world".
        if (arg != null) {
            msg = getMessage(key, new Object[] { arg });
        } else {
            msg = getMessage(key);
        }
        return msg;
    }

    public String getMessage(String key, Object[] arg) {
        String msg = null;
        try {
            msg = bundle.getString(key);
            MessageFormat mf = new MessageFormat(msg);
            msg = mf.format(arg);
        } catch (Exception e) {
            // A null msg means getString failed; otherwise the pattern was found but formatting
            // threw, and the error text is appended.
            if (msg == null) {
                msg = "key(" + key + ") not found in resources.";
            } else {
                msg = "fetch key(" + key + ") from resources failed:" + e.getMessage();
            }
        }
        return msg;
    }

    public String getMessage(String key) {
        String msg = null;
        try {
            msg = bundle.getString(key);
        } catch (Exception e) {
            msg = "key(" + key + ") not found in resources.";
        }
        return msg;
    }

    @Override
    public String getMessage(MessageParameterObj objKey) throws MessageConveyorException {
        if (objKey == null) {
            // Rejected explicitly instead of failing later on objKey.getKey().
            throw new IllegalArgumentException("MessageParameterObj argumument cannot be null");
        }
        return getMessage(objKey.getKey().name(), objKey.getArgs());
    }
    @Override
    public <E extends Enum<?>> String getMessage(E msgKey, Object... args) throws MessageConveyorException {
        return getMessage(msgKey.name(), args);
    }

}
