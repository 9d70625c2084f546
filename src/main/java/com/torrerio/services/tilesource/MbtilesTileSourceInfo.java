/*
 * Configures an MBTiles tile source by its output directory, with the type fixed to MBTiles.
 * Equality and hashing use only the type and outputPath, so two infos naming the same path compare
 * equal and hash alike.
 */
package com.torrerio.services.tilesource;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * MBTiles 瓦片数据源的信息：瓦片文件所在的目录。
 */
public class MbtilesTileSourceInfo extends TileSourceInfo {
    private static final long serialVersionUID = 1L;
    private String outputPath;

    public MbtilesTileSourceInfo() {
        super(TileSourceType.MBTiles);
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    @Override
    public boolean equals(Object object) {
        // A null argument fails instanceof, so the result is false; subclasses compare as MBTiles
        // infos.
        if (!(object instanceof MbtilesTileSourceInfo)) {
            return false;
        }
        return new EqualsBuilder().append(getType(), ((MbtilesTileSourceInfo) object).getType())
                .append(outputPath, ((MbtilesTileSourceInfo) object).outputPath).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal infos hash alike.
        return new HashCodeBuilder(201321, 201323).append(getType()).append(outputPath).toHashCode();
    }
}
