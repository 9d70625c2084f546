/*
 * Serializable record of a child resource: its name, type, configuration ID, path and the media
 * types it supports.
 */
package com.torrerio.services.rest.commontypes;

import java.io.Serializable;

public class ChildResourceInfo implements Serializable {

    private static final long serialVersionUID = 261707684691427307L;
    public String name;
    public ResourceType resourceType;
    public String resourceConfigID;
    public String path;
    public String[] supportedMediaTypes;
    
}
