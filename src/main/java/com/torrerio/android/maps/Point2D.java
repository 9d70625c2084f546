/*
 * An immutable coordinate pair: both fields are final and set only by the constructor.
 */
package com.torrerio.android.maps;

/**
 * 地理坐标点，单位为图层坐标系的单位（经纬度或米）。
 */
public class Point2D {

	private final double x;
	private final double y;

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public String toString() {
		return "Point2D [x=" + x + ", y=" + y + "]";
	}
}
