/*
 * Lists the spatial query modes; intersection is the only one defined.
 */
package com.torrerio.services.components.commontypes;

/**
 * 空间查询模式。
 */
public enum SpatialQueryMode {
    INTERSECT
}
