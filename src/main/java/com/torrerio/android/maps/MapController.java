package com.torrerio.android.maps;

import android.graphics.Point;

/**
 * 地图控制器：按层级缩放、停止平移动画、以动画旋转地图。
 */
public class MapController {

	private final MapView mapView;
	private final MapAnimator animator;
	private RotateAnimator rotateAnimator;

	MapController(MapView mapView) {
		this.mapView = mapView;
		this.animator = new MapAnimator(mapView);
	}

	MapAnimator getAnimator() {
		return animator;
	}

	/**
	 * Stops a fling that is moving the map.
	 */
	public void stopPanning() {
		animator.stopFling();
	}

	/**
	 * Zooms in one level; the map point under (x, y) stays under it.
	 */
	public void zoomInFixing(int x, int y) {
		zoomToFixing(mapView.getZoomLevel() + 1, x, y);
	}

	/**
	 * Zooms out one level; the map point under (x, y) stays under it.
	 */
	public void zoomOutFixing(int x, int y) {
		zoomToFixing(mapView.getZoomLevel() - 1, x, y);
	}

	/**
	 * Turns the map to the angle in degrees, animated.
	 */
	public void rotateTo(float angle) {
		if (rotateAnimator != null) {
			// Only one rotation runs, so the earlier one is stopped first.
			rotateAnimator.stop();
		}
		rotateAnimator = new RotateAnimator(mapView, angle);
		mapView.startAnimator(rotateAnimator);
	}

	/**
	 * Takes the level, when the map has it, keeping the map point under (x, y) under it.
	 */
	void zoomToFixing(int zoom, int x, int y) {
		// Levels out of range are ignored, so zooming in at the finest level does nothing.
		if (!mapView.isLoaded() || !mapView.canZoomTo(zoom)) {
			return;
		}
		Projection projection = mapView.getProjection();
		// fixed must be taken before the level changes. Afterwards its new pixel tells how far to
		// pan it back under (x, y).
		Point2D fixed = projection.fromPixels(x, y);
		mapView.setZoomLevel(zoom);
		Point moved = projection.toPixels(fixed, null);
		mapView.panByPixels(moved.x - x, moved.y - y);
	}
}
