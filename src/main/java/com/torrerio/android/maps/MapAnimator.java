package com.torrerio.android.maps;

import android.graphics.Point;
import android.os.SystemClock;
import android.widget.Scroller;

/**
 * 地图的平移与缩放动画：fling 为逐渐减速直至停止的平移；zoomAnimated 把双指缩放的过渡比例过渡到
 * 最近的整层级。
 */
class MapAnimator extends Animator {

	/**
	 * How long a zoom takes to settle, in milliseconds.
	 */
	private static final int ZOOM_DURATION = 300;

	private final Scroller scroller;
	private final Point last = new Point();
	private final Point zoomCenter = new Point();
	private boolean flinging;
	private boolean fixing;
	private int targetZoom;
	private float fromScale;
	private float toScale;
	private long startTime;

	MapAnimator(MapView mapView) {
		super(mapView);
		scroller = new Scroller(mapView.getContext());
		setDuration(ZOOM_DURATION);
		// Nothing runs until a fling or a zoom starts.
		running = false;
	}

	/**
	 * Pans the map at the fling's velocity in pixels per second, slowing to a stop; from is where
	 * the finger went down. The map follows the finger, so its center moves the other way.
	 */
	public void fling(Point from, float velocityX, float velocityY) {
		reset();
		flinging = true;
		last.set(from.x, from.y);
		// Negated velocity: a finger moving right moves the center left. With unbounded limits,
		// only the scroller's friction stops the fling.
		scroller.fling(from.x, from.y, (int) -velocityX, (int) -velocityY, Integer.MIN_VALUE,
				Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
		mapView.startAnimator(this);
	}

	/**
	 * Settles a pinch: the passing scale goes from scale to that of level zoom over initialZoom,
	 * then the map takes level zoom (kept within the levels). With fixing, the map point under
	 * center stays under it; otherwise the map's center stays.
	 */
	public void zoomAnimated(int initialZoom, int zoom, float scale, Point center, boolean fixing) {
		reset();
		flinging = false;
		double[] resolutions = mapView.getResolutions();
		// zoom is clamped to the levels, but initialZoom is not and must be a valid index.
		targetZoom = Math.max(0, Math.min(zoom, resolutions.length - 1));
		fromScale = scale;
		// Start level's resolution over the target's, e.g. 2 over 1 for one level in gives 2.
		toScale = (float) (resolutions[initialZoom] / resolutions[targetZoom]);
		zoomCenter.set(center.x, center.y);
		this.fixing = fixing;
		mapView.startAnimator(this);
	}

	/**
	 * Stops a fling; a zoom goes on.
	 */
	void stopFling() {
		if (flinging && running) {
			scroller.forceFinished(true);
			stop();
		}
	}

	@Override
	void onStart() {
		startTime = SystemClock.uptimeMillis();
	}

	@Override
	boolean onUpdate() {
		if (flinging) {
			boolean more = scroller.computeScrollOffset();
			// Pans by the step since the last frame, not by the total offset.
			mapView.panByPixels(scroller.getCurrX() - last.x, scroller.getCurrY() - last.y);
			last.set(scroller.getCurrX(), scroller.getCurrY());
			return more;
		}
		// Linear progress from 0 to 1, clamped so the last frame lands exactly on toScale.
		float done = Math.min(1, (SystemClock.uptimeMillis() - startTime) / (float) getDuration());
		float scale = fromScale + (toScale - fromScale) * done;
		mapView.zoomByScale(scale, scale, zoomCenter.x, zoomCenter.y);
		return done < 1;
	}

	@Override
	void onFinish() {
		if (flinging) {
			return;
		}
		if (fixing) {
			// Both branches set the level, which ends the passing scale.
			mapView.getController().zoomToFixing(targetZoom, zoomCenter.x, zoomCenter.y);
		} else {
			mapView.setZoomLevel(targetZoom);
		}
	}
}
