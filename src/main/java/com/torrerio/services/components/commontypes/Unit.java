/*
 * Lists the length units: meter, kilometer, degree, inch and foot.
 */
package com.torrerio.services.components.commontypes;

/**
 * 长度单位。
 */
public enum Unit {
    METER, KILOMETER, DEGREE, INCH, FOOT
}
