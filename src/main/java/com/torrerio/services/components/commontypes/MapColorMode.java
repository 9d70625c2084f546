/*
 * Color mode used to draw a map; DEFAULT is its only value.
 */
package com.torrerio.services.components.commontypes;

/**
 * 地图颜色模式。
 */
public enum MapColorMode {
    DEFAULT
}
