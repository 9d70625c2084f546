/*
 * Serializable bean holding a map provider's name, cache mode, cache version, output path and
 * output site, each set and read through plain accessors.
 */
package com.torrerio.services.components.spi;

import com.torrerio.services.util.Tool;

import java.io.Serializable;

public class MapProviderSetting implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private String cacheMode;
    private String cacheVersion;
    private String outputPath;
    private String outputSite;
    
    public MapProviderSetting() {

    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setCacheMode(String mode) {
        this.cacheMode = mode;
    }

    public String getCacheMode() {
        return this.cacheMode;
    }

    public void setCacheVersion(String version) {
        this.cacheVersion = version;
    }

    public String getCacheVersion() {
        return this.cacheVersion;
    }

    /**
     * The stored path is whatever Tool.getOutputPath returns for the argument, so getOutputPath
     * may not give back the exact string passed in.
     */
    public void setOutputPath(String outputPath) {
        this.outputPath = Tool.getOutputPath(outputPath);
    }

    /**
     * Exposes the value under the property name outputPath; getOutputSite is marked the same way,
     * while the other getters carry no such annotation.
     */
    @Property(propertyName = "outputPath")
    public String getOutputPath() {
        return this.outputPath;
    }

    public void setOutputSite(String outputSite) {
        this.outputSite = outputSite;
    }

    @Property(propertyName = "outputSite")
    public String getOutputSite() {
        return this.outputSite;
    }
    
}
