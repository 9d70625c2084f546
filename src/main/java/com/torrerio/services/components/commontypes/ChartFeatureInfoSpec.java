/*
 * Serializable record of one chart feature class, with its numeric code, acronym and local name as
 * public fields.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 海图物标的说明。
 */
public class ChartFeatureInfoSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    public int code;

    public String acronym;

    public String localName;
}
