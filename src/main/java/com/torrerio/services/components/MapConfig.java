/*
 * Holds map settings from configuration: output path and site, log level, a cache switch, and the
 * tile and cache configurations. The getters marked with Property expose outputPath and outputSite
 * under those names. Equality and hashing cover every field except the deprecated clip flag.
 */
package com.torrerio.services.components;

import com.torrerio.services.components.spi.Property;
import com.torrerio.services.tilesource.TileSourceInfo;
import com.torrerio.services.util.Tool;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 配置文件中与地图相关的配置。
 * 
 *
 */
public class MapConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private String outputPath;
    private String outputSite;
    private String logLevel;
    private boolean useCache;
    @Deprecated
    private boolean clip;
    private TileSourceInfo tileCacheConfig;
    private CacheConfig[] cacheConfigs;

    @SuppressWarnings("UnusedDeclaration")
    @Property(propertyName = "outputPath")
    public String getOutputPath() {
        return outputPath;
    }

    @SuppressWarnings("UnusedDeclaration")
    @Property(propertyName = "outputSite")
    public String getOutputSite() {
        return outputSite;
    }

    public void setOutputPath(String outputPath) {
        // Stores whatever Tool.getOutputPath returns for the value, not the raw argument.
        this.outputPath = Tool.getOutputPath(outputPath);
    }

    public void setOutputSite(String outputSite) {
        this.outputSite = outputSite;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * MapCache功能开关
     *
     * @return
     */
    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public TileSourceInfo getTileCacheConfig() {
        return tileCacheConfig;
    }

    public void setTileCacheConfig(TileSourceInfo tileCacheConfig) {
        this.tileCacheConfig = tileCacheConfig;
    }

    public CacheConfig[] getCacheConfigs() {
        return cacheConfigs;
    }

    public void setCacheConfigs(CacheConfig[] cacheConfigs) {
        this.cacheConfigs = cacheConfigs;
    }

    @Deprecated
    public boolean isClip() {
        return clip;
    }

    @Deprecated
    public void setClip(boolean clip) {
        this.clip = clip;
        // Setting clip either way also enables the cache, and nothing here turns useCache back
        // off.
        setUseCache(true);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof MapConfig)) {
            return false;
        }
        MapConfig config = (MapConfig) obj;
        // EqualsBuilder compares the cacheConfigs arrays element by element, so distinct but equal
        // arrays count as equal.
        return new EqualsBuilder().append(this.cacheConfigs, config.cacheConfigs)
                .append(this.tileCacheConfig, config.tileCacheConfig).append(this.outputPath, config.outputPath)
                .append(this.outputSite, config.outputSite).append(this.logLevel, config.logLevel)
                .append(this.useCache, config.useCache).isEquals();
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the fields that equals compares, so equal configs share a hash code;
        // final, so subclasses cannot override it.
        return new HashCodeBuilder(101, 103).append(this.cacheConfigs).append(this.tileCacheConfig)
                .append(this.outputPath).append(this.outputSite).append(this.logLevel).append(this.useCache)
                .toHashCode();
    }
}
