/*
 * Converts between geographic coordinates, a global pixel grid covering the whole map at the
 * current zoom, and screen pixels of the map view. geoToPixel and pixelToGeo map between
 * coordinates and that grid using the map extent, the zoom's resolution and degreeScale.
 * updateCenterCache keeps originX/originY, the global pixel of the map center, and the screen
 * methods shift by that origin and by half the view size. The origin is recomputed lazily whenever
 * the zoom or center differs from the cached values, so each screen conversion calls
 * updateCenterCache first.
 */
package com.torrerio.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

/*
 * 将屏幕坐标转换或将地理坐标转换为屏幕坐标
 */
class MapProjection {

	// 上次计算原点时的层级与中心点
	private volatile int cachedZoom;
	/**
	 * Compared with the current center in updateCenterCache; a difference in either coordinate, or
	 * in the zoom, triggers recomputing the origin.
	 */
	private volatile double lastCenterY = Double.MIN_VALUE;
	private volatile double lastCenterX = Double.MIN_VALUE;
	/**
	 * Global pixel of the map center at cachedZoom, written only inside updateCenterCache.
	 */
	private int originX, originY;
	private LayerView layerView;

	// 单位比例尺。
	private double degreeScale = 1.0d;

	/*
	 * 按层级排列的取值表，本类中未使用。
	 */

	private static final int levelScales[] = new int[] { 0, 0, 110936008,
			55468004, 27734002, 13867001, 6933500, 3466750, 1733375, 866687,
			433343, 216671, 108335, 54167, 27083, 13541, 6770, 3385,
			1692 };

	/**
	 * Field initializers run before this body even though they appear later, so the extents and
	 * layer bounds already hold their defaults here. The map extent comes from the map view when
	 * its width is nonzero; otherwise the defaults are kept, but only for a lat/lon layer, else an
	 * IllegalStateException is thrown.
	 */
	public MapProjection(LayerView layerView) {
		this.layerView = layerView;
		if (layerView.mapView != null && layerView.mapView.getMapBounds().getWidth() != 0) {
			// 优先使用mapView的全幅范围
			maxX = layerView.mapView.getMapBounds().rightBottom.getX();
			maxY = layerView.mapView.getMapBounds().leftTop.getY();
			minY = layerView.mapView.getMapBounds().rightBottom.getY();
			minX = layerView.mapView.getMapBounds().leftTop.getX();
		} else {
			if (!layerView.isLatLonCRS()) {
				Log.w("com.torrerio.android.maps.ProjectionUtil",
						"不能直接用非经纬度坐标系的 LayerView 初始化 ProjectionUtil 对象。");
				throw new IllegalStateException(
						"LayerView 对应的 mapView对象不能为空。");
			}
		}
		// Layer bounds whose left equals right are treated as unset, leaving the defaults.
		if (Double.compare(layerView.getBounds().getLeft(), layerView.getBounds()
				.getRight()) != 0) {
			boundsRight = layerView.getBounds().getRight();
			boundsTop = layerView.getBounds().getTop();
			boundsBottom = layerView.getBounds().getBottom();
			boundsLeft = layerView.getBounds().getLeft();
		}
		// Ratios measure x from minX and y downward from maxY; with a map x range of -180..180 and
		// a layer left of 0, viewLeftRatio = (0 + 180) / 360 = 0.5.
		viewLeftRatio = (boundsLeft - minX) / (maxX - minX);
		viewRightRatio = (boundsRight - minX) / (maxX - minX);
		viewTopRatio = (maxY - boundsTop) / (maxY - minY);
		viewBottomRatio = (maxY - boundsBottom) / (maxY - minY);
	}

	// 地图的全幅范围
	private double minX = -180;
	private double maxX = 180;
	private double maxY = 85.05112877980659;
	private double minY = -85.05112877980659;
	// 图层的实际有效范围
	private double boundsLeft = -180;
	private double boundsRight = 180;
	private double boundsTop = 85.05112877980659;
	private double boundsBottom = -85.05112877980659;
	// 图层的实际有效范围在全幅范围内的比例，从屏幕左上角开始算起
	private double viewLeftRatio = 0;
	private double viewRightRatio = 1;
	private double viewTopRatio = 0;
	private double viewBottomRatio = 1;

	public Point2D screenToGeo(int x, int y) {
		updateCenterCache();
		// Screen to global pixel: add the origin and subtract half the view, so in an 800-wide
		// view with originX 5000, screen x 100 becomes 5000 + 100 - 400 = 4700.
		return pixelToGeo(x + originX - (layerView.mapView.getViewWidth() >> 1), y + originY
				- (layerView.mapView.getViewHeight() >> 1));

	}

	public Point geoToScreenCentered(Point2D point2d, Point point) {
		if (point == null) {
			point = new Point();
		}
		updateCenterCache();
		geoToPixel(point2d, point);
		// Offset from the center in global pixels, placed around the middle of the view.
		int difX = point.x - originX;
		int difY = point.y - originY;
		point.x = layerView.mapView.getViewWidth() / 2 + difX;
		point.y = layerView.mapView.getViewHeight() / 2 + difY;
		return point;
	}

	/**
	 * 根据范围获取与其同屏显示的层级
	 * 
	 * @param bbox
	 * @return
	 */
	public int computeZoomLevel(BoundingBox bbox) {
		return computeZoomLevel(bbox, 0, 0);
	}

	/**
	 * 返回计算获得的层级。减去边距后的宽高
	 * 
	 * @param bbox
	 * @param paddingX
	 * @param paddingY
	 * @return
	 */
	public int computeZoomLevel(BoundingBox bbox, int paddingX, int paddingY) {
		// If anything below throws, the current zoom is returned unchanged.
		int zoomLevel = getZoom();
		try {
			Point ul = geoToScreenCentered(bbox.leftTop, null);
			Point lr = geoToScreenCentered(bbox.rightBottom, null);
			double w = Math.abs(ul.x - lr.x), h = Math.abs(ul.y - lr.y);
			Log.d("merc", "ul " + ul + "; lr:" + lr + "; w " + w + "; height: "
					+ h);
			// Ratio of the box's on-screen size to the view size minus padding, taking the worse
			// axis; a box 1600 wide in an 800-wide view gives 2.
			double maxResolution = Math.max(
					(w / (layerView.mapView.getViewWidth() - paddingX)),
					(h / (layerView.mapView.getViewHeight() - paddingY)));
			// 在第几个后能装下
			double ex = Math.log(maxResolution) / Math.log(2);
			int offset = 0;

			// A ratio above 1 zooms out by ceil(log2): ratio 2 gives offset 1, ratio 3 gives 2. A
			// smaller ratio zooms in, e.g. 0.25 gives offset -2, but never past the last index of
			// the resolutions array.
			if (maxResolution > 1) {
				offset = (int) Math.ceil(ex);
			} else {
				// A box that fits at every level, down to one of no size, takes the finest level.
				offset = (int) Math.max(Math.ceil(ex),
						getZoom() - (layerView.mapView.getResolutions().length - 1));
			}
			zoomLevel = getZoom() - offset;
		} catch (Exception e) {
		}
		return zoomLevel;
	}

	// 改变原点在屏幕坐标的位置
	private void updateCenterCache() {
		boolean changed = false;
		// A change in the zoom, center Y or center X marks the origin stale.
		if (getZoom() != cachedZoom) {
			changed = true;
		}
		Point2D center = layerView.mapView.mCenter;
		if (center == null) {// 变量没初始化，就退出
			return;
		}
		if (center.getY() != this.lastCenterY) {
			changed = true;
		}
		if (center.getX() != this.lastCenterX) {
			changed = true;
		}
		if (!changed) {
			return;
		}
		synchronized (this) {
			if (changed) {
				Point pixel = geoToPixel(center, new Point());
				this.originX = pixel.x;
				this.originY = pixel.y;
				// Stored after the origin, so a thread that sees them sees the new origin too.
				cachedZoom = getZoom();
				this.lastCenterY = center.getY();
				this.lastCenterX = center.getX();
			}
		}
	}

	/*
	 * 地理坐标转换为屏幕坐标
	 */
	protected Point geoToPixel(Point2D point2d, Point point) {
		if (point == null) {
			point = new Point();
		}
		updateUnitScale();
		int zoom = getZoom();
		double x = point2d.getX();
		double y = point2d.getY();

		// x grows east from minX and y grows south from maxY; with resolution 1000, degreeScale
		// 111319.49 and x = -179, point.x = round(1 * 111319.49 / 1000) = 111.
		point.x = (int) Math.round((x - minX) * degreeScale
				/ layerView.mapView.getResolutions()[zoom]);
		point.y = (int) Math.round((maxY - y) * degreeScale
				/ layerView.mapView.getResolutions()[zoom]);
		return point;

	}

	/*
	 * 屏幕坐标转换为地理坐标
	 */
	private Point2D pixelToGeo(int x, int y) {
		updateUnitScale();
		int zoom = getZoom();
		// The full map size in global pixels at this zoom, rounded to whole pixels; the input
		// pixel is taken as a fraction of it and scaled back onto the extent's width and height.
		int width = (int) Math.round(layerView.mapView.getMapBounds().getWidth()
				* degreeScale / layerView.mapView.getResolutions()[zoom]);
		int height = (int) Math
				.round(layerView.mapView.getMapBounds().getHeight()
						* degreeScale / layerView.mapView.getResolutions()[zoom]);
		double offsetY = ((y / (height * 1.0))) * layerView.mapView.getMapBounds().getHeight();
		double offsetX = ((x / (width * 1.0))) * layerView.mapView.getMapBounds().getWidth();
		return new Point2D(offsetX + minX, maxY - offsetY);
	}

	/**
	 * 根据屏幕坐标计算对应的pixel value
	 * 
	 * @param x
	 * @param y
	 * @param pt
	 * @return
	 */
	protected Point pixelToScreen(int x, int y, Point pt) {
		updateCenterCache();
		updateUnitScale();
		// Returns the global pixel of a screen point, the same shift as screenToGeo, without
		// converting to coordinates.
		int displayX = originX + (x - (layerView.mapView.getViewWidth() >> 1));
		int displayY = originY + (y - (layerView.mapView.getViewHeight() >> 1));
		if (pt == null)
			pt = new Point();
		pt.set(displayX, displayY);
		return pt;
	}

	void updateUnitScale() {

		// 当地图不是用经纬度坐标系的时候，不能用转换系数
		if (!layerView.isLatLonCRS()) {
			// Non lat/lon coordinates are already in map units, so they pass through unscaled.
			degreeScale = 1;
			return;
		}

		// A datum axis of 1 or less falls back to DEFAULT_EARTH_RADIUS; the result is length per
		// degree of arc, e.g. 6378137 * π / 180 ≈ 111319.49.
		double radius = layerView.getCRS().datumAxis > 1.0 ? layerView.getCRS().datumAxis
				: DEFAULT_EARTH_RADIUS;
		degreeScale = radius * Math.PI / 180;
	}

	// 默认的赤道半径
	static final double DEFAULT_EARTH_RADIUS = 6378137;

	Rect getViewRect() {
		updateUnitScale();
		int zoom = getZoom();
		int width = (int) Math.round(layerView.mapView.getMapBounds().getWidth()
				* degreeScale / layerView.mapView.getResolutions()[zoom]);
		int height = (int) Math
				.round(layerView.mapView.getMapBounds().getHeight()
						* degreeScale / layerView.mapView.getResolutions()[zoom]);
		// The layer's bounds as a rectangle in global pixel space, made by scaling the full map
		// size by the stored ratios.
		return new Rect((int) (width * viewLeftRatio),
				(int) (height * viewTopRatio), (int) (width * viewRightRatio),
				(int) (height * viewBottomRatio));
	}

	/**
	 * 获取地图的层级
	 * 
	 * @return
	 */
	private int getZoom() {
		// Requires a map view; without one, every conversion fails here with
		// IllegalStateException.
		if (layerView.mapView != null) {
			return layerView.mapView.getZoomLevel();
		}
		throw new IllegalStateException("获取层级错误。");
	}

}
