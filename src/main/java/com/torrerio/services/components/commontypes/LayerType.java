/*
 * Layer type enumeration; UGC is its only constant.
 */
package com.torrerio.services.components.commontypes;

/**
 * 图层类型。
 */
public enum LayerType {
    UGC
}
