/*
 * Lists spheroid types; WGS 1984 is the only value defined.
 */
package com.torrerio.services.components.commontypes;

/**
 * 椭球类型。
 */
public enum SpheroidType {
    WGS_1984
}
