/*
 * Resolves messages as ResourceManager does but puts "OPERATION -" in front of each one.
 */
package com.torrerio.services.util;

import ch.qos.cal10n.MessageConveyorException;
import ch.qos.cal10n.MessageParameterObj;

public class OperationResourceManager extends ResourceManager {
    private static String prefix = "OPERATION -";
    
    public OperationResourceManager(String baseName) {
        super(baseName);
    }
           
    @Override
    public String getMessage(String keyString) {        
        return prefix + super.getMessage(keyString);
    }

    @Override
    public String getMessage(String keyString, String args) {
        // Adds no prefix itself: the inherited method calls getMessage(key, Object[]) or
        // getMessage(key), which dispatch to this class's overrides and prefix the text once.
        return super.getMessage(keyString, args);
    }

    @Override
    public String getMessage(String keyString, Object[] args) {
        return prefix + super.getMessage(keyString, args);
    }
    @Override
    public String getMessage(MessageParameterObj objKey) throws MessageConveyorException {
        // The inherited version forwards to getMessage(String, Object[]), which resolves to the
        // prefixing override above.
        return super.getMessage(objKey);
    }
    
    @Override
    public <E extends Enum<?>> String getMessage(E msgKey, Object... args) throws MessageConveyorException {
        // Varargs arrive as Object[], so this call picks the prefixing overload.
        return getMessage(msgKey.name(), args);
    }
    
}
