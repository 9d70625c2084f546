/*
 * Symbol resource kinds: marker, line and fill symbols.
 */
package com.torrerio.services.components.commontypes;

/**
 * 资源类型。
 */
public enum ResourceType {
    SYMBOLMARKER, SYMBOLLINE, SYMBOLFILL
}
