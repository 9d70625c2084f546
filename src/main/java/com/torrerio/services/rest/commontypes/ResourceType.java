/*
 * Lists REST resource types; static resources are the only type defined.
 */
package com.torrerio.services.rest.commontypes;

/**
 * REST 资源的类型。
 */
public enum ResourceType {
    StaticResource
}
