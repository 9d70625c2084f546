package com.torrerio.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图控件。显示其图层，第一个图层为底图：地图的范围与层级（底图的各分辨率）取自底图。触屏手势交给
 * MapTouchHandler，轨迹球拖动平移地图；动画在绘制时逐帧执行。
 */
public class MapView extends View {

	/**
	 * Pixels the map moves for one unit of trackball motion.
	 */
	private static final float TRACKBALL_PIXELS = 50;

	private final List<LayerView> layers = new ArrayList<LayerView>();
	/**
	 * Only the base layer sets the map's center, projection and levels. The other layers only
	 * draw.
	 */
	private LayerView baseLayer;
	private int zoomLevel;
	private float rotation;
	private float zoomScaleY = 1.0f;
	private float zoomPivotX, zoomPivotY;
	private Projection projection;
	private final MapController controller;
	private final MapTouchHandler touchHandler;
	private final TrackballGestureDetector trackballDetector;
	private final List<Animator> animators = new ArrayList<Animator>();

	/**
	 * The map point at the view's center; null until the base layer has loaded.
	 */
	Point2D mCenter;
	/**
	 * The view's center in pixels.
	 */
	Point mScreenCenter = new Point();
	/**
	 * Where the map's center sits in a map drawing larger than the view; null, as here, when the
	 * drawing is the view.
	 */
	Point centerOffset;
	/**
	 * The passing scale of a pinch or a zoom animation over the current level, drawn about its
	 * pivot; 1 otherwise.
	 */
	float zoomScale = 1.0f;
	/**
	 * Set by the touch handler while a pan or a pinch moves the map.
	 */
	boolean animating;

	public MapView(Context context) {
		super(context);
		controller = new MapController(this);
		touchHandler = new MapTouchHandler(this);
		trackballDetector = new TrackballGestureDetector();
		// Trackball events go to the focused view.
		setFocusable(true);
	}

	/**
	 * 添加图层。第一个图层为底图。
	 */
	public void addLayer(LayerView layer) {
		layers.add(layer);
		if (baseLayer == null) {
			baseLayer = layer;
		}
		layer.mapView = this;
		// mapView must be set first, since load reads its context.
		layer.load();
	}

	/**
	 * The layer has read its service: the base layer centers the map on its bounds.
	 */
	void onLayerLoaded(LayerView layer) {
		// The loads of the other layers only redraw.
		if (layer == baseLayer) {
			BoundingBox bounds = layer.getBounds();
			mCenter = new Point2D((bounds.getLeft() + bounds.getRight()) / 2,
					(bounds.getTop() + bounds.getBottom()) / 2);
			projection = new Projection(layer);
			// Applies a rotation set before loading. If the view has no size yet, onSizeChanged
			// sets the center again.
			projection.setRotation(rotation, mScreenCenter.x, mScreenCenter.y);
		}
		invalidate();
	}

	public LayerView getBaseLayer() {
		return baseLayer;
	}

	/**
	 * Whether the base layer has loaded and the view has its size.
	 */
	public boolean isLoaded() {
		// Before layout the width is 0, so nothing draws or converts until the view is sized.
		return projection != null && getWidth() > 0;
	}

	/**
	 * The base layer's projection; null until it has loaded.
	 */
	public Projection getProjection() {
		return projection;
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * The whole map: the base layer's bounds.
	 */
	public BoundingBox getMapBounds() {
		if (baseLayer == null) {
			return new BoundingBox(new Point2D(0, 0), new Point2D(0, 0));
		}
		return baseLayer.getBounds();
	}

	/**
	 * The part of the map in the view, from its top-left to its bottom-right corner; null until
	 * loaded.
	 */
	public BoundingBox getViewBounds() {
		if (!isLoaded()) {
			return null;
		}
		return new BoundingBox(projection.fromPixels(0, 0),
				projection.fromPixels(getViewWidth(), getViewHeight()));
	}

	public boolean containsPoint(Point2D point) {
		BoundingBox bounds = getMapBounds();
		// Points on the edges count as inside.
		return point.getX() >= bounds.getLeft() && point.getX() <= bounds.getRight()
				&& point.getY() >= bounds.getBottom() && point.getY() <= bounds.getTop();
	}

	int getViewWidth() {
		return getWidth();
	}

	int getViewHeight() {
		return getHeight();
	}

	/**
	 * The map drawing's size: the view's.
	 */
	int getMapWidth() {
		return getWidth();
	}

	int getMapHeight() {
		return getHeight();
	}

	int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Metres per pixel of each level, coarsest first; null until the base layer has loaded.
	 */
	double[] getResolutions() {
		return baseLayer == null ? null : baseLayer.getResolutions();
	}

	double getResolution() {
		// Only valid once the base layer has loaded. Before that, getResolutions() is null.
		return getResolutions()[zoomLevel];
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public boolean canZoomTo(int zoom) {
		double[] resolutions = getResolutions();
		return resolutions != null && zoom >= 0 && zoom < resolutions.length;
	}

	/**
	 * Takes the level; the center stays and a passing scale ends.
	 */
	void setZoomLevel(int zoom) {
		// Takes zoom as given. The shown callers check canZoomTo or clamp first.
		zoomLevel = zoom;
		zoomScale = 1.0f;
		zoomScaleY = 1.0f;
		invalidate();
	}

	/**
	 * Draws the current level scaled about (x, y): the passing scale of a pinch.
	 */
	void zoomByScale(float scaleX, float scaleY, float x, float y) {
		zoomScale = scaleX;
		zoomScaleY = scaleY;
		zoomPivotX = x;
		zoomPivotY = y;
		invalidate();
	}

	public float getMapRotation() {
		return rotation;
	}

	/**
	 * Turns the map clockwise to the angle in degrees about the view's center.
	 */
	public void setMapRotation(float rotation) {
		this.rotation = rotation;
		if (projection != null) {
			projection.setRotation(rotation, mScreenCenter.x, mScreenCenter.y);
		}
		invalidate();
	}

	/**
	 * Moves the map's center by (dx, dy) pixels of the view.
	 */
	void panByPixels(int dx, int dy) {
		// The new center is the map point at the view's center offset by (dx, dy), e.g. (10, 0)
		// centers what was 10 pixels right.
		mCenter = projection.fromPixels(mScreenCenter.x + dx, mScreenCenter.y + dy);
		invalidate();
	}

	/**
	 * Runs the animator, one step for each drawing, until it ends.
	 */
	void startAnimator(Animator animator) {
		// An animator already running is not added twice. Starting it again only redraws.
		if (!animators.contains(animator)) {
			animators.add(animator);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Integer halves, e.g. a width of 1081 gives 540.
		mScreenCenter.set(w / 2, h / 2);
		if (projection != null) {
			projection.setRotation(rotation, mScreenCenter.x, mScreenCenter.y);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return touchHandler.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		trackballDetector.onTouchEvent(event);
		if (trackballDetector.isDragging() && isLoaded()) {
			// Trackball motion in units times 50, e.g. 0.2 pans 10 pixels.
			panByPixels(Math.round(event.getX() * TRACKBALL_PIXELS),
					Math.round(event.getY() * TRACKBALL_PIXELS));
			return true;
		}
		return super.onTrackballEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Iterates a copy so finished animators can be removed. Animators step even before the map
		// loads.
		for (Animator animator : new ArrayList<Animator>(animators)) {
			if (!animator.update()) {
				animators.remove(animator);
			}
		}
		// Another frame is asked for while any animator remains, so each one steps once per
		// drawing.
		if (!animators.isEmpty()) {
			invalidate();
		}
		if (!isLoaded()) {
			return;
		}
		canvas.save();
		// The pinch's scale acts about its pivot in screen pixels, over the turned map.
		canvas.scale(zoomScale, zoomScaleY, zoomPivotX, zoomPivotY);
		canvas.rotate(rotation, mScreenCenter.x, mScreenCenter.y);
		// Layers draw in the order added, so the base layer is beneath.
		for (LayerView layer : layers) {
			layer.draw(canvas);
		}
		canvas.restore();
	}
}
