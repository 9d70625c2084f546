/*
 * Holds a geographic box as two corners and derives its sides and size from them.
 */
package com.torrerio.android.maps;

/**
 * 地理范围：左上角与右下角两点，y 向上增大。
 */
public class BoundingBox {

	public Point2D leftTop;
	public Point2D rightBottom;

	public BoundingBox(Point2D leftTop, Point2D rightBottom) {
		this.leftTop = leftTop;
		this.rightBottom = rightBottom;
	}

	public double getWidth() {
		// Both sizes are positive when leftTop lies above and to the left: top 90 and bottom -90
		// give a height of 180.
		return getRight() - getLeft();
	}

	public double getHeight() {
		return getTop() - getBottom();
	}

	public double getLeft() {
		return leftTop.getX();
	}

	public double getRight() {
		return rightBottom.getX();
	}

	public double getTop() {
		return leftTop.getY();
	}

	public double getBottom() {
		return rightBottom.getY();
	}
}
