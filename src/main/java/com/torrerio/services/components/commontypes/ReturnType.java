/*
 * Lists the two ways a map image can be handed back: as binary data or as a URL.
 */
package com.torrerio.services.components.commontypes;

/**
 * 地图图片的返回方式。
 */
public enum ReturnType {
    BINARY, URL
}
