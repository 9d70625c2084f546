/*
 * Unchecked exception for service failures, carrying a message and, optionally, the cause that
 * triggered it.
 */
package com.torrerio.services.components.spi;

public class ServiceRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceRuntimeException(String message) {
        super(message);
    }
    
    public ServiceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
