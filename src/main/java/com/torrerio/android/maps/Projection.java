/*
 * Converts between screen pixels and geographic points for a layer view. It combines the map
 * view's rotation and center offset, and leaves the geographic math to a MapProjection.
 * setRotation keeps a rotation matrix and its inverse in step. fromPixels applies rotatePixel,
 * which in turn applies addCenterOffset, before asking the converter. toPixels takes the
 * converter's pixel through unrotatePixel, which first applies subtractCenterOffset. Scratch
 * arrays and the rectangle are fields shared by every call.
 */
package com.torrerio.android.maps;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 屏幕像素坐标转位置点坐标（地理坐标）类
 */
public class Projection {
	private float[] srcPoints;
	private float[] dstPoints;
	private MapProjection converter;
	private LayerView view;
	private Matrix inverseMatrix;
	private Matrix rotateMatrix;

	Point lastPoint = null;

	private RectF tmpRect = new RectF();

	Projection(LayerView layerView, MapProjection converter) {
		this.srcPoints = new float[2];
		this.dstPoints = new float[2];

		this.view = layerView;
		this.converter = converter;
		this.inverseMatrix = new Matrix();
		this.rotateMatrix = new Matrix();
	}

	/**
	 * Projection类构造器
	 * @param layerView LayerView类
	 */
	public Projection(LayerView layerView) {
		this(layerView, new MapProjection(layerView));
	}

	/**
	 * The angle is negated, so rotateMatrix turns screen pixels back against the map rotation
	 * around the focus, and inverseMatrix turns them forward again. A zero angle resets both to
	 * identity and clears lastPoint.
	 */
	void setRotation(float camRotation, int focusX, int focusY) {
		Matrix inverse = this.inverseMatrix;
		Matrix rotate = this.rotateMatrix;
		if (camRotation == 0.f) {
			// 地图切换成无旋转的情况
			inverse.reset();
			rotate.reset();
			lastPoint = null;
			return;
		}

		rotate.reset();
		rotate.setRotate(-camRotation, focusX, focusY);
		inverse.reset();
		rotate.invert(inverse);
	}

	private void setPointFromFloats(float[] srcArray, Point dst) {
		// The casts truncate toward zero, so 10.7 becomes 10 and -0.5 becomes 0.
		dst.set((int) srcArray[0], (int) srcArray[1]);
	}

	/**
	 * 通过旋转矩阵进行映射
	 */
	void mapRect(Rect rect) {
		// mapRect yields the axis-aligned bounds of the rotated rectangle, so a rotated rect comes
		// back larger, snapped to whole pixels by round.
		tmpRect.set(rect);
		rotateMatrix.mapRect(tmpRect);
		tmpRect.round(rect);
	}

	/**
	 * 旋转像素点
	 */
	Point rotatePixel(int x, int y, Point dst) {
		Point rotatedPoint;
		if (dst == null) {
			rotatedPoint = new Point(x, y);
		} else {
			rotatedPoint = dst;
			rotatedPoint.set(x, y);
		}

		// The matrix is skipped when the map is unrotated, but the center offset is still applied.
		if (view.mapView.getMapRotation() != 0.f) {
			srcPoints[0] = x;
			srcPoints[1] = y;
			rotateMatrix.mapPoints(srcPoints);

			// 这里将新的点存入到dst
			setPointFromFloats(srcPoints, rotatedPoint);
		}
		return addCenterOffset(rotatedPoint.x, rotatedPoint.y, rotatedPoint);

	}

	/**
	 * 反向去旋转
	 */
	Point unrotatePixel(int x, int y, Point dst) {
		Point unrotatedPixel;
		if (dst == null) {
			unrotatedPixel = new Point(x, y);
		} else {
			unrotatedPixel = dst;
		}

		// subtractCenterOffset writes x and y into the result itself, so dst needs no set here.
		Point mapXY = subtractCenterOffset(x, y, unrotatedPixel);
		if (view.mapView.getMapRotation() != 0.0f) {
			dstPoints[0] = mapXY.x;
			dstPoints[1] = mapXY.y;
			inverseMatrix.mapPoints(dstPoints);
			setPointFromFloats(dstPoints, mapXY);
		}
		return mapXY;
	}

	Point addCenterOffset(int offsetX, int offsetY, Point ptResult) {
		if (ptResult == null) {
			ptResult = new Point(offsetX, offsetY);
		} else {
			ptResult.set(offsetX, offsetY);
		}

		Point currentOffset = this.view.mapView.centerOffset;
		// Without a center offset the point passes through unchanged.
		if (currentOffset == null) {
			return ptResult;
		}
		// Example: map 800 x 600 with centerOffset (500, 300) turns pixel (100, 50) into (100 +
		// 400 - 500, 50 + 300 - 300) = (0, 50). subtractCenterOffset maps it back.
		ptResult.x = offsetX + (view.mapView.getMapWidth() >> 1) - currentOffset.x;
		ptResult.y = offsetY + (view.mapView.getMapHeight() >> 1) - currentOffset.y;
		return ptResult;
	}

	Point subtractCenterOffset(int offsetX, int offsetY, Point ptResult) {
		if (ptResult == null) {
			ptResult = new Point(offsetX, offsetY);
		} else {
			ptResult.set(offsetX, offsetY);
		}

		Point currentOffset = this.view.mapView.centerOffset;
		if (currentOffset == null) {
			return ptResult;
		}
		ptResult.x = offsetX + (currentOffset.x - (view.mapView.getMapWidth() >> 1));
		ptResult.y = offsetY + (currentOffset.y - (view.mapView.getMapHeight() >> 1));
		return ptResult;
	}

	/**
	 * 按当前中心偏移量平移矩形
	 */
	Rect offsetRect(Rect rect) {
		Point currentOffset = this.view.mapView.centerOffset;
		if (currentOffset == null) {
			return rect;
		}
		// This is the same shift subtractCenterOffset applies to a single point.
		int offsetX = currentOffset.x - (view.mapView.getMapWidth() >> 1);
		int offsetY = currentOffset.y - (view.mapView.getMapHeight() >> 1);

		rect.offset(offsetX, offsetY);
		return rect;
	}

	/**
	 * 根据当前LayerView大小和给出的地理范围，计算一个合适的缩放级别。
	 * 
	 * @param bbox
	 *            新的地图缩放范围。
	 * @return 地图缩放级别
	 */
	public int calculateZoomLevel(BoundingBox bbox) {
		return converter.computeZoomLevel(bbox);
	}
	
	int zoomLevelForSize(BoundingBox bbox, int desiredWidth, int desiredHeight){
		// The space passed for fitting the box is the view size minus the requested width and
		// height.
		return converter.computeZoomLevel(bbox, view.mapView.getViewWidth() - desiredWidth, view.mapView.getViewHeight() - desiredHeight);
	}

	/**
	 * 将屏幕坐标点，转化为一个地理坐标点。
	 * 
	 * @param xPos
	 *            屏幕像素点的x坐标（单位：像素）
	 * @param yPos
	 *            屏幕像素点的y坐标（单位：像素）
	 * @return 一个Point2D实例，包含了转化后的地理坐标点。
	 */
	public Point2D fromPixels(int xPos, int yPos) {
		Point unrotatedPixel = new Point(xPos, yPos);
		// The same Point serves as input and output.
		unrotatedPixel = rotatePixel(unrotatedPixel.x, unrotatedPixel.y,
				unrotatedPixel);
		return converter.screenToGeo(unrotatedPixel.x,
				unrotatedPixel.y);
	}

	/**
	 * 将一个地理坐标点，转化为一个屏幕坐标点。
	 * 
	 * @param gp
	 *            地理坐标点。
	 * @param reuse
	 *            一个屏幕像素点的实例，包含了转化后的像素坐标。
	 * @return 转化后的屏幕坐标点。
	 */
	public Point toPixels(Point2D gp, Point reuse) {
		// The converter's pixel is unrotated in place, so the returned Point is the one the
		// converter returned.
		Point mapPixel = converter.geoToScreenCentered(gp, reuse);
		return unrotatePixel(mapPixel.x, mapPixel.y, mapPixel);
	}

	MapProjection getConverter() {
		return this.converter;
	}
}
