package com.torrerio.android.maps;

import android.graphics.PointF;

/**
 * 手势计算：缩放比例与层级之间的换算，两触点的距离。
 */
final class GestureMath {

	private GestureMath() {
	}

	/**
	 * The levels a scale spans, each level doubling the scale: 2 gives 1, 0.5 gives -1.
	 */
	static float scaleToZoom(float scale) {
		// A scale of 1 gives 0, 0 gives -Infinity, and a negative scale gives NaN.
		return (float) (Math.log(scale) / Math.log(2));
	}

	static float distance(PointF a, PointF b) {
		return (float) Math.hypot(a.x - b.x, a.y - b.y);
	}
}
