/*
 * Routes map touch input through two stages, each event first going to a multi-touch tracker and
 * reaching the platform GestureDetector only when the tracker does not consume it. The tracker
 * reads every pointer's coordinates through reflection whenever more than one pointer is down, and
 * passes them to its listeners in order: a two-finger tap zoom-out handler, then a pinch-zoom
 * handler. The detector's listener handles single-finger panning, flinging, double-tap zoom-in and
 * long press. It asks the tracker whether a multi-touch gesture is active so single-finger actions
 * are suppressed during pinches. The pinch handler sets the shared pinchActive flag, which
 * dispatchTouchEvent reports and clears on the next ACTION_UP.
 */
package com.torrerio.android.maps;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/*package*/ class MapTouchHandler {
	private MultiTouchTracker multiTouch;
	private MapView mapView;
	private GestureDetector gestureDetector;
	/**
	 * Set by PinchZoomHandler when a pinch first produces an allowed zoom level; it picks the
	 * usage code onScroll reports and is cleared on ACTION_UP.
	 */
	private boolean pinchActive = false;
	/**
	 * Set by onScroll while no pinch is active and cleared on every ACTION_UP.
	 */
	private boolean panned = false;
	/**
	 * Kept as a field so the double-tap listener can ask it whether a two-finger tap just
	 * happened.
	 */
	TapZoomOutHandler tapZoomOutHandler = null;

	/**
	 * 创建一个mapTouchHandler手势监听器，构造
	 */
	public MapTouchHandler(MapView view) {
		this.mapView = view;
		multiTouch = new MultiTouchTracker();
		gestureDetector = new GestureDetector(new MapGestureListener());
		// Must be assigned before setupHandlers runs, because setupHandlers registers this
		// instance as a listener.
		tapZoomOutHandler = new TapZoomOutHandler(view);
		setupHandlers();
	}

	/**
	 * 手势响应事件
	 * @param  event 触屏事件
	 * @return 是否处理手势的响应事件，返回布尔值
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Events with more than one pointer are consumed here and never reach the GestureDetector;
		// a false result (single pointer, unsupported platform or exception) falls through.
		if (multiTouch.onTouchEvent(event)) {
			return true;
		}
		// Masking strips the pointer-index bits from the action; if reflection failed the mask
		// stays 0xFFFF and the full action value is compared.
		int action = event.getAction() & multiTouch.getActionMask();
		if (action == MotionEvent.ACTION_UP) {
			if (pinchActive) {
				UsageTracker.track(23);
				pinchActive = false;
			}
			panned = false;
		}
		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(event);
		}
		else {
			return false;
		}
	}

	public void reset() {
	}

	/**
	 * Registration order is dispatch order, and move dispatch stops at the first listener
	 * returning true; the tap handler always returns false, so the pinch handler still receives
	 * every move.
	 */
	private void setupHandlers() {
		multiTouch.clearListeners();
		multiTouch.addListener(tapZoomOutHandler);
		multiTouch.addListener(new PinchZoomHandler(mapView));
	}

	/**
	 * Called by the pinch handler once, when a scaling gesture starts.
	 */
	protected void onViewChanged() {
		UsageTracker.track(11);
	}

	// 手势监听器
	private class MapGestureListener extends GestureDetector.SimpleOnGestureListener {

		public MapGestureListener() {
			super();
		}

		/**
		 * 长按手势的响应事件
		 * @param event 触屏事件
		 */
		@Override
		public void onLongPress(MotionEvent event) {
        	//make sure we do not conflict with a multitouch event
        	if (multiTouch.isGestureActive()) {
        		// A long press during a pinch or two-finger tap is ignored.
        		return;
        	}
            Message m = Message.obtain();
            m.what = 4;
            // MotionEvent.obtain(event) copies the event, so the message keeps its own instance
            // after the detector recycles the original.
            m.getData().putParcelable("data", MotionEvent.obtain(event));
            UsageTracker.track(m);

			super.onLongPress(event);
		}

		/**
		 * 突然按下消除地图动画的响应事件
		 * @param  event 触屏事件
		 * @return 是否执行响应事件，返回布尔值
		 */
		@Override
		public boolean onDown(MotionEvent event) {
			// Any running pan animation stops as soon as a finger touches down; returning true
			// marks the down as handled, so later events of the gesture keep arriving.
			mapView.getController().stopPanning();
			return true;
		}

		/**
		 * 双击手势消除的响应事件
		 * @param  event 触屏事件
		 * @return 是否处理双击事件，返回布尔值
		 */
		public boolean onDoubleTap(MotionEvent event) {
			// Zoom-in is skipped if a second finger tapped within the last second, so the
			// two-finger tap that zooms out does not also trigger a zoom-in.
			if (!tapZoomOutHandler.isRecentTap()) {
				mapView.getController().zoomInFixing((int) event.getX(),
						(int) event.getY());
				return true;
			}
			return true;
		}

		/**
		 * 滑动手势消除响应事件
		 * @param  event1 第一个响应触屏事件
		 * @param  event2 第二个响应触屏事件
		 * @param  distanceX X方向上的距离
		 * @param  distanceY Y方向上的距离
		 * @return 是否响应滑动的触屏事件，返回布尔值
		 */
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {

			// The scroll's current event is fed to the tracker again so a second finger landing
			// mid-scroll switches to multi-touch and stops panning.
			multiTouch.onTouchEvent(event2);
			if (multiTouch.isGestureActive()) {
				return true;
			}
			if (mapView.isLoaded()) {
				Projection proj = mapView.getProjection();
				Point p = new Point();
				// GestureDetector's distances are previous minus current position, so adding them
				// moves the center opposite the finger: a drag 10 px left gives distanceX 10 and a
				// center 10 px to the right.
				p.x = mapView.mScreenCenter.x + (int) distanceX;
				p.y = mapView.mScreenCenter.y + (int) distanceY;
				mapView.mCenter = proj.fromPixels(p.x, p.y);
				Log.d("iserver", "平移后的中心点是:\t"+mapView.mCenter.toString());
				
				// Half the screen's extent in map units, resolution times half the width or
				// height.
				double longitudeGap = mapView.getResolution() * mapView.getScreenWidth() / 2;
				double latitudeGap = mapView.getResolution() * mapView.getScreenHeight() / 2;
				LayerView baseLayer = mapView.getBaseLayer();
				if (baseLayer!= null && baseLayer.hasDatum()){
					//利用投影坐标系在赤道上的半径值，将平面跨度换算为经纬度跨度
					double datumAxis = baseLayer.getCRS().datumAxis > 1 ? baseLayer.getCRS().datumAxis
							: MapProjection.DEFAULT_EARTH_RADIUS; // 椭球半长轴
 					// Converts a projected length on the equator to degrees, gap·180/(radius·π);
 					// with radius 6378137 a gap of about 111319.5 becomes 1 degree.
 					longitudeGap = (longitudeGap * 180 / datumAxis / Math.PI);
					latitudeGap = (latitudeGap * 180 / datumAxis / Math.PI);
				}

           	BoundingBox bb = mapView.getViewBounds();
				// animating is true only when the new center lies more than half a screen from all
				// four edges of the view bounds, and false otherwise, including when there are no
				// bounds.
				if (bb != null && Math.abs(mapView.mCenter.getY() - bb.getBottom()) > latitudeGap
						&& Math.abs(mapView.mCenter.getY() - bb.getTop()) > latitudeGap
						&& Math.abs(mapView.mCenter.getX() - bb.getLeft()) > longitudeGap
						&& Math.abs(mapView.mCenter.getX() - bb.getRight()) > longitudeGap) {
					mapView.animating = true;
				}
				else {
                    mapView.animating = false;
                }

				mapView.invalidate();

				// Reports code 21 for a plain pan and records it, or code 22 for a scroll during a
				// pinch.
				if (!pinchActive) {
					UsageTracker.track(21);
					panned = true;
				}
				else {
					UsageTracker.track(22);
				}
			}
			return true;
		}

		/**
		 * 快速滑动手势的响应事件
		 * @param  e1 第一个响应触屏事件
		 * @param  e2 第二个响应触屏事件
		 * @param  velocityX X方向上的速度
		 * @param  velocityY Y方向上的速度
		 * @return 是否响应快速滑动的触屏事件，返回布尔值
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Returning false lets a fling during multi-touch go unhandled.
			if (multiTouch.isGestureActive()) {
				return false;
			}
			if (mapView.isLoaded()) {
				// The fling starts from the first down position of the gesture, not the release
				// point.
				Point pt = new Point((int) e1.getX(), (int) e1.getY());
				mapView.getController().getAnimator().fling(pt, velocityX,
						velocityY);
			}
			return true;
		}

		/**
		 * 延迟响应单击手势的响应事件
		 * @param  event 触屏事件
		 * @return 是否响应单击事件，返回布尔值
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			Projection proj = mapView.getProjection();

			// Without a projection the tap is consumed without action.
			if (proj == null) {
				return true;
			}
			Point2D pt = proj.fromPixels((int) event.getX(), (int) event.getY());
			// A tap outside the map reports code 3 and returns false.
			if (!mapView.containsPoint(pt)) {
				UsageTracker.track(3);
				return false;
			}
			return true;
		}
	}

	/**
	 * 多触点触碰监控器
	 */
	private class MultiTouchTracker {

		/**
		 * gestureActive is cleared when a pointer lifts, but pointerDown only on the next
		 * ACTION_DOWN, so isGestureActive stays true for the remaining single-finger events after
		 * a pinch.
		 */
		boolean gestureActive = false;
		boolean pointerDown = false;
		boolean supported = true;
		private int pointerDownAction = 0;
		private int pointerUpAction = 0;
		/**
		 * Stays 0xFFFF when reflection is unavailable, leaving action values unmasked.
		 */
		protected int actionMask = 0xFFFF;

		/**
		 * Holds MultiTouchCallback instances; insertion order is dispatch order.
		 */
		ArrayList listeners = new ArrayList();

		/**
		 * 创建一个多触点触碰监控器，通过反射读取多触点动作常量
		 */
		public MultiTouchTracker() {
			supported = hasRequiredMethods();
			if (supported) {
				// The platform constants are read through reflection; a failure leaves the
				// constants not yet read at their defaults.
				try {
					pointerDownAction = MotionEvent.class
							.getField("ACTION_POINTER_DOWN").getInt(null);
					pointerUpAction = MotionEvent.class
							.getField("ACTION_POINTER_UP").getInt(null);
					actionMask = MotionEvent.class.getField("ACTION_MASK").getInt(
							null);
				}
				catch (Exception e) {

				}
			}
		}

		/**
		 * 添加一个触点监听器
		 * @param callback 触点监听器
		 */
		private void addListener(MultiTouchCallback callback) {
			listeners.add(callback);
		}

		/**
		 * 清除所有监听器
		 */
		public void clearListeners() {
			listeners.clear();
		}

		/**
		 * 是否存在触点动作
		 * @return 返回布尔值
		 */
		public boolean isGestureActive() {
			return (gestureActive || pointerDown);
		}

		/**
		 * 验证参数所表示的方法是否存在
		 * @param cl 方法所属类
		 * @param methodName  方法名
		 * @param args 方法的参数类型
		 * @return 是否存在该方法，返回布尔值
		 */
		private boolean hasMethod(Class cl, String methodName, Class args[]) {
			// Any lookup exception, such as NoSuchMethodException, yields false.
			try {
				cl.getMethod(methodName, args);
			}
			catch (Exception e) {
				return false;
			}
			return true;
		}

		/**
		 * 验证多触点所需方法是否存在
		 * @return 返回布尔值
		 */
		private boolean hasRequiredMethods() {
			// A null parameter array looks up the no-argument getPointerCount.
			boolean hasGetPointerCount = hasMethod(MotionEvent.class,
					"getPointerCount", null);
			boolean hasGetXWithArgs = hasMethod(MotionEvent.class, "getX",
					new Class[]{Integer.TYPE});
			boolean hasGetYWithArgs = hasMethod(MotionEvent.class, "getY",
					new Class[]{Integer.TYPE});
			return hasGetPointerCount && hasGetXWithArgs && hasGetYWithArgs;
		}

		/**
		 * 通过反射方法调用对象的方法
		 * @param obj  所调用的对象
		 * @param methodName 方法名
		 * @param args 方法的参数类型列表
		 * @param methodArgs 传入方法的参数
		 * @return 方法的返回值
		 * @throws IllegalAccessException
		 * @throws NoSuchMethodException
		 * @throws InvocationTargetException
		 */
		public Object invokeMethod(Object obj, String methodName, Class args[],
				Object methodArgs[]) throws IllegalAccessException,
				NoSuchMethodException, InvocationTargetException {

			// Only public methods of the runtime class are found; exceptions propagate and
			// onTouchEvent catches them.
			Method m = obj.getClass().getMethod(methodName, args);
			return m.invoke(obj, methodArgs);
		}

		/**
		 * 获得多触点触碰时，第index个触点的x坐标
		 * @param e 触屏事件
		 * @param index 触碰点的序号
		 * @return X坐标值
		 * @throws IllegalAccessException
		 * @throws NoSuchMethodException
		 * @throws InvocationTargetException
		 */
		private float getPointerX(MotionEvent e, int index)
				throws IllegalAccessException, NoSuchMethodException,
				InvocationTargetException {
			// Method.invoke boxes the float result as a Float, which the cast unboxes.
			return (Float) invokeMethod(e, "getX", new Class[]{Integer.TYPE},
					new Object[]{index});
		}

		/**
		 * 获得多触点触碰时，第index个触点的y坐标
		 * @param e 触屏事件
		 * @param index 触点序号
		 * @return 第index个触点的y坐标值 
		 * @throws IllegalAccessException
		 * @throws NoSuchMethodException
		 * @throws InvocationTargetException
		 */
		private float getPointerY(MotionEvent e, int index)
				throws IllegalAccessException, NoSuchMethodException,
				InvocationTargetException {
			return (Float) invokeMethod(e, "getY", new Class[]{Integer.TYPE},
					new Object[]{index});
		}

		/**
		 * 获取触点的个数
		 * @param e 触屏事件
		 * @return 触点个数返回整型值
		 * @throws IllegalAccessException
		 * @throws NoSuchMethodException
		 * @throws InvocationTargetException
		 */
		private int getPointerCount(MotionEvent e) throws IllegalAccessException,
				NoSuchMethodException, InvocationTargetException {
			return (Integer) invokeMethod(e, "getPointerCount", null, null);
		}

		/**
		 * 获得多触点按下动作的值
		 * @return 触点动作代表的整型值
		 */
		public int getPointerDownAction() {
			return pointerDownAction;
		}

		/**
		 * 获得动作掩码
		 * @return 动作掩码的整型值
		 */
		public int getActionMask() {
			return actionMask;
		}

		/**
		 * 捕获触屏事件，调用各个触控监听器的触碰动作响应事件
		 * @param  e 触屏事件
		 * @return 是否捕获触屏事件，返回布尔值
		 */
		public boolean onTouchEvent(MotionEvent e) {
			if (!supported) {
				return false;
			}
			try {
				int action = e.getAction() & actionMask;
				if (action == MotionEvent.ACTION_DOWN) {
					// A fresh first-finger down starts a new gesture, so the pointer-down flag
					// left from the last pinch is cleared.
					pointerDown = false;
				}
				// A single pointer is left to the GestureDetector; the flags are not cleared here.
				if (getPointerCount(e) <= 1) {
					return false;
				}
				gestureActive = true;
				pointerDown = true;
				PointF[] points = new PointF[getPointerCount(e)];
				for (int i = 0; i < getPointerCount(e); i++) {
					points[i] = new PointF();
					points[i].x = getPointerX(e, i);
					points[i].y = getPointerY(e, i);
				}
				// Pointer-down and move events go to listeners in order until one returns true.
				if (action == pointerDownAction || action == MotionEvent.ACTION_MOVE) {
					Iterator it = listeners.iterator();
					while (it.hasNext()) {
						MultiTouchCallback cb = (MultiTouchCallback) it.next();
						if (cb.onMultiTouchMove(e, this, points)) {
							break;
						}
					}
				}
				else if (action == pointerUpAction) {

					// Every listener is told the pointer lifted, then gestureActive is cleared.
					Iterator it = listeners.iterator();
					while (it.hasNext()) {
						MultiTouchCallback cb = (MultiTouchCallback) it.next();
						cb.onMultiTouchEnd(e, this, points);
						// continue dispatching, even if one returns true
					}
					gestureActive = false;
				}
				// Other multi-pointer actions are still consumed.
				return true;
			}
			catch (Exception ex) {
				Log.d("com.torrerio.android.maps.toucheventhandler",
						"Exception thrown while handling multitouch", ex);
				// After a logged exception the event falls through to the GestureDetector.
				return false;
			}
		}
	}

	/**
	 * 多触点手势监听器的抽象基类
	 */
	private abstract class MultiTouchHandler implements MultiTouchCallback {

		/**
		 * 创建一个多触点手势监听器
		 * @param view 地图显示界面视图
		 */
		public MultiTouchHandler(MapView view) {
		}

		/**
		 * 复制触碰事件到新的触碰点集合
		 * @param touchPoints  新的触碰点集合
		 * @param pointsFrom 之前的触点的数组
		 */
		protected void copyPointsTo(ArrayList touchPoints, PointF pointsFrom[]) {
			// Resizes the list to the array's length, reusing existing PointF objects: a list of 3
			// and an array of 2 overwrites two entries and removes index 2, working from the end
			// so indexes stay valid.
			if (touchPoints.size() < pointsFrom.length) {
				for (int i = touchPoints.size(); i < pointsFrom.length; i++) {
					touchPoints.add(new PointF());
				}
			}
			for (int i = 0; i < pointsFrom.length; i++) {
				((PointF) touchPoints.get(i)).x = pointsFrom[i].x;
				((PointF) touchPoints.get(i)).y = pointsFrom[i].y;
			}
			for (int i = touchPoints.size() - 1; i >= pointsFrom.length; i--) {
				touchPoints.remove(i);
			}
		}

		/**
	 	 * 计算点集合的中心点
	 	 * @param touchPoints 点集合
	 	 * @return  中心点值
	 	 */
		public PointF computeCenter(ArrayList touchPoints) {
		    // Returns the midpoint of the bounding box, not the mean: (0,0), (100,40), (20,100)
		    // give (50,50); an empty list gives (0,0) because MAX_VALUE and -MAX_VALUE cancel.
		    float min_x = Float.MAX_VALUE;
		    float max_x = -Float.MAX_VALUE;
		    float min_y = Float.MAX_VALUE;
		    float max_y = -Float.MAX_VALUE;
			Iterator it = touchPoints.iterator();
			while (it.hasNext()) {
				PointF pt = (PointF) it.next();
				if (min_x > pt.x) {
					min_x = pt.x;
				}
				if (max_x < pt.x) {
					max_x = pt.x;
				}
				if (min_y > pt.y) {
					min_y = pt.y;
				}
				if (max_y < pt.y) {
					max_y = pt.y;
				}
			}
			return new PointF((max_x + min_x) / 2, (max_y + min_y) / 2);
		}
	}

	private class TapZoomOutHandler extends MultiTouchHandler {

		private MapView mapView;
		private boolean active = false;
		/**
		 * -1 marks no pending tap; isRecentTap then sees a very large gap and returns false.
		 */
		private long lastTapTime = -1;

		public TapZoomOutHandler(MapView view) {
			super(view);
			mapView = view;
		}

		/**
		 * 多触点触碰结束，不做处理，返回假
		 */
		public boolean onMultiTouchEnd(MotionEvent e,
				MultiTouchTracker multiTouch, PointF[] touchPoints) {
			return false;
		}

		/**
		 * 多触点移动监听器
		 * @param  e 捕获的多个触点触屏事件
		 * @param  multiTouch 多触点触屏监听器
		 * @param  touchPoints 触屏点坐标值
		 * @return 是否处理移动事件，返回布尔值
		 */
		public boolean onMultiTouchMove(MotionEvent e,
				MultiTouchTracker multiTouch, PointF[] touchPoints) {
			int action = e.getAction() & multiTouch.getActionMask();
			if (action == MotionEvent.ACTION_MOVE) {
				// Any finger movement cancels a pending two-finger tap.
				lastTapTime = -1;
				return false;
			}
			else if (action == multiTouch.getPointerDownAction()) {
				if (lastTapTime == -1) {
					lastTapTime = System.currentTimeMillis();
					return false;
				}
				else {
					long now = System.currentTimeMillis();
					// A second finger-down within 1000 ms of the previous one, with exactly two
					// pointers, zooms out around the midpoint of their bounding box.
					if (now - lastTapTime < 1000 && touchPoints.length == 2) {
						ArrayList touchPointsList = new ArrayList();
						copyPointsTo(touchPointsList, touchPoints);
						PointF center = computeCenter(touchPointsList);
						mapView.getController().zoomOutFixing((int) center.x,
								(int) center.y);

					}
				}
				// The time is refreshed after each second-finger down, so each one pairs with the
				// one before it.
				lastTapTime = System.currentTimeMillis();
			}
			return false;
		}

		/**
		 * 判断距上一次多触点点击是否不足1秒
		 * @return 是否是最近的触碰事件，返回布尔值
		 */
		public boolean isRecentTap() {
			long now = System.currentTimeMillis();
			return (now - lastTapTime) < 1000;
		}
	}

	/**
	 * 双指缩放手势监听器
	 */
	private class PinchZoomHandler extends MultiTouchHandler {

		/**
		 * Pointer positions from the previous accepted event; empty means a new pinch is starting.
		 */
		ArrayList touchPoints = new ArrayList();
		private MapView mapView;
		PointF center = null;
		/**
		 * scale accumulates the pinch's total factor; lastScale holds the last value accepted by
		 * the zoom-range check.
		 */
		private float scale = 1.0f;
		private float lastScale = 1.0f;
		private boolean scaling = false;

		/**
		 * 创建一个双指缩放手势监听器，设置所操作的图层
		 * @param view 所操作的图层视图
		 */
		public PinchZoomHandler(MapView view) {
			super(view);
			mapView = view;
		}

		/**
		 * 双指触碰事件停止
		 * @param  e 触点触屏事件
		 * @param  multiTouch 多触点触屏监听器
		 * @param  touchPoints 触碰点坐标值
		 * @return 是否处理双指触碰的停止事件，始终返回真 
		 */
		public boolean onMultiTouchEnd(MotionEvent e,
				MultiTouchTracker multiTouch, PointF[] touchPoints) {
			// Clearing the points makes the next multi-touch event start a new pinch.
			this.touchPoints.clear();
			if (scaling) {
				int initialZoom = mapView.getZoomLevel();
				// The target level rounds the fractional change: an initial level 5 with a change
				// of 1.4 animates to 6.
				int zoom = Math
						.round(initialZoom + GestureMath.scaleToZoom(scale));
				mapView.getController().getAnimator().zoomAnimated(initialZoom, 
						zoom, scale, new Point((int) center.x, (int) center.y), true);
				scaling = false;
			}
			scale = 1.0f;
			lastScale = 1.0f;
			return true;
		}

		/**
		 * 双指触碰事件移动的响应事件
		 * @param  e 触点触屏事件
		 * @param  multiTouch 多触点触屏监听器
		 * @param  touchPoints 触碰点坐标值
		 * @return 是否处理双指移动，始终返回真
		 */
		public boolean onMultiTouchMove(MotionEvent e,
				MultiTouchTracker multiTouch, PointF[] touchPoints) {

			boolean processed = true;

			// The first event only snapshots the points, folds in the view's current zoomScale and
			// fixes the zoom center for the whole pinch.
			if (this.touchPoints.size() == 0) {
				copyPointsTo(this.touchPoints, touchPoints);
				scale *= mapView.zoomScale;
				lastScale = scale;
				this.center = computeCenter(this.touchPoints);
			}
			else {

				if ((e.getAction() & multiTouch.getActionMask()) == MotionEvent.ACTION_MOVE) {

					// The points are refreshed after each move, so each factor is relative to the
					// previous move: 100 to 120 px gives 1.2, then 120 to 150 gives 1.25, a total
					// of 1.5; only pointers 0 and 1 are used.
					float initialDistance = GestureMath.distance(((PointF) this.touchPoints.get(0)),
							((PointF) this.touchPoints.get(1)));
					float distance = GestureMath.distance(touchPoints[0], touchPoints[1]);
					float distFactor = distance / initialDistance;
					float newScale = scale * distFactor;
					// 检测缩放后的等级是否在允许范围内
					if (mapView.canZoomTo(Math.round((mapView
							.getZoomLevel() + GestureMath
							.scaleToZoom(newScale))))) {

						// The first accepted step reports the view change and marks the pinch
						// active.
						if (!scaling) {
							onViewChanged();
							scaling = true;
							pinchActive = true;
						}
						// Spreading the fingers sets animating; pinching them together clears it.
						if (distFactor > 1) {
							mapView.animating = true;
						}
						else {
							mapView.animating = false;
						}
						 mapView.zoomByScale(newScale, newScale, center.x,
						 center.y);
						mapView.invalidate();
						scale = newScale;
						lastScale = newScale;
					}
					else {
						// 超出缩放等级范围时，恢复上一次的尺度
						scale = lastScale;
					}
					// Points update even when a step is rejected, so the next factor is measured
					// from here.
					copyPointsTo(this.touchPoints, touchPoints);
				}
			}
			return processed;
		}
	}

	/**
	 * 多触点事件响应接口
	 */
	private interface MultiTouchCallback {

		/**
		 * 双指触碰移动配套的触碰停止事件，抽象接口
		 * @param  e 触点触屏事件
		 * @param  multiTouch 多触点触屏事件
		 * @param touchPoints 触碰点坐标值
		 * @return 是否响应双指触碰停止事件
		 */
		public boolean onMultiTouchEnd(MotionEvent e,
				MultiTouchTracker multiTouch, PointF[] touchPoints);

		/**
		 * 双指触碰移动事件，抽象接口
		 * @param  e 触点触屏事件
		 * @param  multiTouch 多触点触屏事件
		 * @param  touchPoints 触碰点坐标值
		 * @return 是否响应移动触屏事件
		 */
		public boolean onMultiTouchMove(MotionEvent e,
				MultiTouchTracker multiTouch, PointF[] touchPoints);
	}
}
