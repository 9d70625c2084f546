package com.torrerio.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.ViewGroup;

import com.torrerio.example.MapActivity;
import com.torrerio.stubs.MapServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The map view on the stand-in's World map (degrees; at level 0 one pixel is one degree, each
 * level halves that) in the example Activity: gestures, animators and the projection.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	private static final int DOWN = MotionEvent.ACTION_DOWN;
	private static final int MOVE = MotionEvent.ACTION_MOVE;
	private static final int UP = MotionEvent.ACTION_UP;
	/**
	 * Action of the second finger, pointer index 1, going down.
	 */
	private static final int POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN
			| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int POINTER_UP = MotionEvent.ACTION_POINTER_UP
			| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	private MapServiceStub stub;
	private MapView mapView;
	private long downTime;

	@Before
	public void setUp() throws Exception {
		stub = MapServiceStub.start(0);
		mapView = open(stub.getRootUrl() + "/maps/World");
		waitFor(() -> mapView.isLoaded());
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/**
	 * Launches the example Activity with the map URL; the MapView is the first child of its
	 * content.
	 */
	static MapView open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
				.putExtra(MapActivity.EXTRA_MAP_URL, url);
		ViewGroup content = Robolectric.buildActivity(MapActivity.class, intent).setup().get()
				.findViewById(android.R.id.content);
		return (MapView) content.getChildAt(0);
	}

	/**
	 * At most 500 rounds of 10 ms, about 5 s, idling the main looper each round so posted work
	 * runs; a timeout fails on the final assert.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Degrees per pixel at the current level. */
	private double degreesPerPixel() {
		// Resolution is in metres per pixel; one degree on a sphere of radius 6378137 m is about
		// 111319.49 m, so level 0 gives 1.
		return mapView.getResolution() / (6378137 * Math.PI / 180);
	}

	private void touch(int action, float x, float y, long thenMs) {
		touch(action, new float[] { x, y }, thenMs);
	}

	/** Sends a touch event with one or two fingers at xy (x0, y0[, x1, y1]), then lets thenMs pass. */
	private void touch(int action, float[] xy, long thenMs) {
		// Events of one gesture share the downTime of its DOWN.
		long now = SystemClock.uptimeMillis();
		if (action == DOWN) {
			downTime = now;
		}
		// Two values per finger; an odd last value is dropped.
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0,
				0, 0, 0);
		mapView.dispatchTouchEvent(event);
		event.recycle();
		// Advancing the looper's clock lets timeouts such as double tap and long press elapse.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMs));
	}

	/** Draws the view once and lets a frame's time pass: running animators take a step. */
	private void frame() {
		// 16 ms is about one frame at 60 Hz.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(),
				Bitmap.Config.ARGB_8888)));
	}

	private void drawUntilStill(Animator animator) {
		// At most 500 frames before the assert fails.
		for (int i = 0; i < 500 && animator.isRunning(); i++) {
			frame();
		}
		assertFalse(animator.isRunning());
	}

	@Test
	public void dragPansAndFlingSlowsToAStopOrAtATouch() {
		Animator animator = mapView.getController().getAnimator();
		Point2D start = mapView.mCenter;
		double step = degreesPerPixel();
		touch(DOWN, 100, 100, 20);
		touch(MOVE, 120, 110, 20);
		touch(MOVE, 140, 120, 250);
		// The finger holds still before it lifts: no fling.
		touch(MOVE, 140, 120, 10);
		touch(UP, 140, 120, 0);
		// The map follows the finger: 40 px right and 20 px down move the center west and north.
		assertEquals(start.getX() - 40 * step, mapView.mCenter.getX(), step);
		assertEquals(start.getY() + 20 * step, mapView.mCenter.getY(), step);
		assertFalse(animator.isRunning());

		// Moves of 40 px every 10 ms are fast enough to start a fling.
		touch(DOWN, 100, 100, 10);
		touch(MOVE, 140, 100, 10);
		touch(MOVE, 180, 100, 10);
		touch(UP, 180, 100, 0);
		assertTrue(animator.isRunning());
		double up = mapView.mCenter.getX();
		frame();
		frame();
		double moving = mapView.mCenter.getX();
		assertTrue(moving < up);
		drawUntilStill(animator);
		double stopped = mapView.mCenter.getX();
		assertTrue(stopped < moving);
		// Once stopped, a further frame must not move the map.
		frame();
		assertEquals(stopped, mapView.mCenter.getX(), 0);

		touch(DOWN, 100, 100, 10);
		touch(MOVE, 140, 100, 10);
		touch(MOVE, 180, 100, 10);
		touch(UP, 180, 100, 0);
		frame();
		// A touch during a fling stops the animator and holds the map.
		touch(DOWN, 100, 100, 0);
		assertFalse(animator.isRunning());
		double held = mapView.mCenter.getX();
		frame();
		assertEquals(held, mapView.mCenter.getX(), 0);
		touch(UP, 100, 100, 0);
	}

	@Test
	public void tapsAndPinchesZoomWithinTheLevels() {
		Projection projection = mapView.getProjection();
		Animator animator = mapView.getController().getAnimator();
		// A double tap zooms in one level about the tap.
		Point2D tapped = projection.fromPixels(100, 150);
		// Two taps 100 ms apart form a double tap; the 400 ms after lets the zoom finish.
		touch(DOWN, 100, 150, 50);
		touch(UP, 100, 150, 100);
		touch(DOWN, 100, 150, 50);
		touch(UP, 100, 150, 400);
		assertEquals(1, mapView.getZoomLevel());
		Point2D under = projection.fromPixels(100, 150);
		// The tapped point stays under the finger within two pixels at the new level.
		assertEquals(tapped.getX(), under.getX(), 2 * degreesPerPixel());
		assertEquals(tapped.getY(), under.getY(), 2 * degreesPerPixel());

		// Fingers going from 100 to 200 px apart scale the map by 2, and it settles on level 2.
		touch(DOWN, 110, 200, 10);
		touch(POINTER_DOWN, new float[] { 110, 200, 210, 200 }, 10);
		touch(MOVE, new float[] { 85, 200, 235, 200 }, 10);
		touch(MOVE, new float[] { 60, 200, 260, 200 }, 10);
		assertEquals(2, mapView.zoomScale, 0.01);
		touch(POINTER_UP, new float[] { 60, 200, 260, 200 }, 0);
		touch(UP, 60, 200, 0);
		drawUntilStill(animator);
		assertEquals(2, mapView.getZoomLevel());
		assertEquals(1, mapView.zoomScale, 0);

		// Spreading them 4 times apart stops at the last level, 3; a double tap there stays.
		touch(DOWN, 110, 200, 10);
		touch(POINTER_DOWN, new float[] { 110, 200, 210, 200 }, 10);
		touch(MOVE, new float[] { 60, 200, 260, 200 }, 10);
		touch(MOVE, new float[] { 10, 200, 310, 200 }, 10);
		touch(MOVE, new float[] { -40, 200, 360, 200 }, 10);
		assertTrue(mapView.zoomScale < 4);
		touch(POINTER_UP, new float[] { -40, 200, 360, 200 }, 0);
		touch(UP, -40, 200, 0);
		drawUntilStill(animator);
		assertEquals(3, mapView.getZoomLevel());
		touch(DOWN, 100, 150, 50);
		touch(UP, 100, 150, 100);
		touch(DOWN, 100, 150, 50);
		touch(UP, 100, 150, 400);
		assertEquals(3, mapView.getZoomLevel());

		// A two-finger double tap zooms out one level.
		for (int i = 0; i < 2; i++) {
			touch(DOWN, 110, 200, 10);
			touch(POINTER_DOWN, new float[] { 110, 200, 210, 200 }, 10);
			touch(POINTER_UP, new float[] { 110, 200, 210, 200 }, 0);
			touch(UP, 110, 200, 50);
		}
		assertEquals(2, mapView.getZoomLevel());
	}

	@Test
	public void longPressAndTapOutsideTheMapAreTracked() {
		// Counts are read first, so the asserts check increases rather than totals.
		int longPresses = UsageTracker.getCount(4);
		int outside = UsageTracker.getCount(3);
		// Held 1000 ms, long enough to be a long press.
		touch(DOWN, 100, 150, 1000);
		touch(UP, 100, 150, 400);
		assertEquals(longPresses + 1, UsageTracker.getCount(4));
		// At level 0 the map is 360 x 170 px about the view's center: (160, 200) is on it, (5, 5) not.
		touch(DOWN, 160, 200, 50);
		touch(UP, 160, 200, 400);
		assertEquals(outside, UsageTracker.getCount(3));
		touch(DOWN, 5, 5, 50);
		touch(UP, 5, 5, 400);
		assertEquals(outside + 1, UsageTracker.getCount(3));
		assertEquals(longPresses + 1, UsageTracker.getCount(4));
	}

	@Test
	public void rotationAnimatesAndProjectionFitsAndRoundTrips() throws Exception {
		mapView.getController().rotateTo(90);
		boolean between = false;
		// Up to 300 rounds; between shows some frame held an angle between 0 and 89, so the
		// rotation was animated rather than set at once.
		for (int i = 0; i < 300 && Math.abs(mapView.getMapRotation() - 90) > 0.01; i++) {
			Thread.sleep(10);
			frame();
			between |= mapView.getMapRotation() > 0 && mapView.getMapRotation() < 89;
		}
		assertTrue(between);
		assertEquals(90, mapView.getMapRotation(), 0.01);

		Projection projection = mapView.getProjection();
		Point center = mapView.mScreenCenter;
		Point pixel = projection.toPixels(new Point2D(-100, 40), null);
		Point2D back = projection.fromPixels(pixel.x, pixel.y);
		// Two degrees of tolerance for rounding to whole pixels.
		assertEquals(-100, back.getX(), 2);
		assertEquals(40, back.getY(), 2);
		// Turned 90 degrees clockwise, a point 50 degrees east of the center is 50 px below it.
		Point east = projection.toPixels(new Point2D(mapView.mCenter.getX() + 50, mapView.mCenter.getY()), null);
		assertEquals(center.x, east.x, 2);
		assertEquals(center.y + 50, east.y, 2);

		// A box of 60 x 40 degrees takes 240 x 160 px at level 2 and 480 x 320 at level 3: in a
		// 320 px wide view, level 2 is the one that fits.
		BoundingBox box = new BoundingBox(new Point2D(-120, 60), new Point2D(-60, 20));
		assertEquals(2, projection.calculateZoomLevel(box));
		// A box of no size fits at every level: the finest, 3.
		Point2D point = new Point2D(-100, 40);
		assertEquals(3, projection.calculateZoomLevel(new BoundingBox(point, point)));
	}

	@Test
	public void trackballDragPans() {
		double x = mapView.mCenter.getX();
		long now = SystemClock.uptimeMillis();
		// A trackball move of 1 along x pans the center 50 px east.
		MotionEvent roll = MotionEvent.obtain(now, now, MOVE, 1, 0, 0);
		mapView.dispatchTrackballEvent(roll);
		assertEquals(x + 50 * degreesPerPixel(), mapView.mCenter.getX(), degreesPerPixel());
	}

	@Test
	public void cityPansInMetresAndAnUnknownMapNeverLoads() throws Exception {
		mapView = open(stub.getRootUrl() + "/maps/City");
		waitFor(() -> mapView.isLoaded());
		Point2D start = mapView.mCenter;
		touch(DOWN, 100, 100, 20);
		// A single move, then holding still, so no fling adds to the 40 px.
		touch(MOVE, 140, 100, 250);
		touch(MOVE, 140, 100, 10);
		touch(UP, 140, 100, 0);
		// 40 px at 50 m a pixel.
		assertEquals(start.getX() - 2000, mapView.mCenter.getX(), 50);

		mapView = open(stub.getRootUrl() + "/maps/Nowhere");
		waitFor(() -> stub.getRequests().contains("GET /maps/Nowhere.json"));
		// Extra time and an idle let any response be handled before asserting the map never
		// loaded.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mapView.isLoaded());
		touch(DOWN, 100, 100, 20);
		touch(MOVE, 140, 100, 200);
		touch(UP, 140, 100, 400);
		// Gestures on a map that never loaded leave the center null.
		assertNull(mapView.mCenter);
	}
}
