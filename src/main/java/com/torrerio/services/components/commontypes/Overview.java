/*
 * Serializable overview-map description: the image URL, the geographic bounds it shows and its
 * pixel size.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 地图的概览图（鹰眼）。
 */
public class Overview implements Serializable {
    private static final long serialVersionUID = 1L;

    public String imageUrl;

    /**
     * 概览图所示的地理范围。
     */
    public Rectangle2D viewBounds;

    /**
     * 概览图的像素大小。
     */
    public Rectangle viewer;
}
