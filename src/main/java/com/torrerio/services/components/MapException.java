/*
 * Checked exception for map component failures, built from a message and optionally the underlying
 * cause.
 */
package com.torrerio.services.components;

/**
 * 地图组件的异常。
 */
public class MapException extends Exception {

    private static final long serialVersionUID = 1L;

    public MapException(String message) {
        super(message);
    }

    public MapException(String message, Throwable cause) {
        super(message, cause);
    }
}
