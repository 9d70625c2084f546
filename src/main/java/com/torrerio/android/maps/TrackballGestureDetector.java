/*
 * Turns a stream of motion events into tap, double-tap, long-press and drag states, using a
 * Handler's delayed messages as timers. Message 0 marks a long press, 1 a tap, and 2 resets all
 * state. Each event cancels the pending reset and schedules a new one resetDelay later, so state
 * clears after a quiet period. Callers read the results through isDragging, isTapped and getLastX,
 * and any set callbacks run when their message arrives.
 */
package com.torrerio.android.maps;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

class TrackballGestureDetector {

	// 构造手势检测，从配置对象中获取默认的参数
    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    // 一个点击行为的最大时间
    private static final int maxTapDuration = ViewConfiguration.getTapTimeout() * 2;
    /**
     * With timeouts of 500 ms long press, 300 ms double tap and 100 ms tap, this is
     * 2·(500+300+200) = 2000 ms.
     */
    private static final int resetDelay = 2 * (longPressTimeout + doubleTapTimeout + maxTapDuration);

    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private float pressX, pressY;

    // An action to take when a long press or tap is detected
    private Runnable longPressCallback = null;
    private Runnable tapCallback = null;
    GestureMessageHandler handler;

    private boolean dragging;

    private boolean longPressed = false;
    private boolean tapped = false;
    private boolean doubleTapPending = false;

    private long downTime = 0;
    private long lastTapTime = 0;

    /**
     * 创建一个场轨迹球手势检测器，新建手势消息通知机制
     */
	public TrackballGestureDetector() {
        dragging = false;
        // A no-argument Handler binds to the constructing thread's Looper, so messages are handled
        // on that thread.
        handler = new GestureMessageHandler();
    }

	/**
	 * 捕获手势触控事件，执行手势视察响应事件
	 * @param  event 手势触控事件
	 */
    public void onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Coordinates are scaled by 100 so the drag threshold below of 1 means 0.01 raw.
        float x = event.getX() * 100;
        float y = event.getY() * 100;

        // 取消待执行的状态重置
        handler.removeMessages(2);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;

                downTime = event.getDownTime();
                // A down soon after the last up enters the double-tap state and cancels any
                // pending long press and tap; otherwise a long press is scheduled for
                // maxTapDuration plus the long-press timeout after the down.
                if (Math.abs(event.getDownTime() - lastTapTime) < doubleTapTimeout) {
                	/*
                	互斥事件
                	*/
                    handler.removeMessages(0);
                    handler.removeMessages(1);
                    tapped = false; // don't enter a tap state
                    doubleTapPending = true; // enter a double tap state
                    dragging = false;
                    longPressed = false;
                } else {
                    handler.removeMessages(0); // end any previous long press messages
                    handler.sendEmptyMessageAtTime(0,
                            event.getDownTime() + maxTapDuration + longPressTimeout);
                    pressX = x;
                    pressY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A short press with no recent earlier tap counts as a tap; posting it after
                // doubleTapTimeout lets a following down cancel it and become a double tap.
                if ((lastTapTime == 0 || Math.abs(downTime - lastTapTime) > doubleTapTimeout)
                        && Math.abs(downTime - event.getEventTime()) < maxTapDuration) {
                    //shortly after a down, remove the long press
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(1, doubleTapTimeout);

                    tapped = true;
                }
                doubleTapPending = false;
                dragging = false;
                longPressed = false;
                // Recorded on every up, tap or not, for the double-tap checks.
                lastTapTime = event.getEventTime();
                break;

            case MotionEvent.ACTION_MOVE:
                // The first move after a tap, pending double tap or long press only clears the tap
                // flags and does not start a drag.
                if(doubleTapPending || tapped || longPressed){
                	//we have already cancelled a potential double tap,
                	// or a tap
                	doubleTapPending = false;
                	tapped = false;
                }else{
	                lastX = x;
	                lastY = y;
	                // 忽略极小的轨迹球移动
	                if (!(Math.abs(lastX) < 1 && Math.abs(lastY) < 1)) {
	                    handler.removeMessages(0); // end any previous long press messages
	                    dragging = true;
	                    tapped = false;
	                    longPressed = false;
	                }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                handler.removeMessages(0); // end any previous long press messages
                tapped = false;
                break;
        }
        // The reset is rescheduled after every event, so it fires only after resetDelay with no
        // input.
        handler.sendEmptyMessageDelayed(2, resetDelay);
	}

	/**
	 * 返回最后一个手势触屏事件的X值
	 * @return 最后一个手势触屏事件的X值，返回浮点型
	 */
    public float getLastX() {
        return lastX;
    }

	/**
	 * 是否处于移动状态
	 * @return 触点是否处于移动状态，返回布尔值
	 */
    public boolean isDragging() {
        return dragging;
    }

	/**
	 * 判断手势行为是否处于点击状态
	 * @return 手势行为是否处于点击状态，返回布尔值
	 */
    public boolean isTapped() {
        return tapped;
    }

	/**
	 * 重置手势状态为初始状态，所有标记初始状态，各种时间初始0
	 */
    private void reset() {
    	// downTime and the callbacks are left unchanged.
    	tapped = false;
        doubleTapPending = false;
        dragging = false;
        longPressed = false;
        lastX = 0;
        lastY = 0;
        downX = 0;
        downY = 0;
        pressX = 0;
        pressY = 0;
        lastTapTime = 0;
    }
    
    /**
     * 手势处理的监听器
     */
    private class GestureMessageHandler extends Handler {
        /**
         * 响应手势处理事件
         * @param msg 手势处理事件
         */
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0: // long press
						longPressed = true;
						if (longPressCallback != null) {
							longPressCallback.run();
						}

						break;
					case 1: // tap
						doubleTapPending = false;
						Log.d("TrackballGestureDetector","recevied tap event");
						if (tapCallback != null ) {
							tapCallback.run();
						}
						break;
					case 2: // reset
		                reset();
						break;
					
				}
			}
    }
}
