/*
 * Counts events per integer code in one static map shared across the process. Both track and
 * getCount run under the class lock, and the Message overload counts the message's what value
 * through the int track.
 */
package com.torrerio.android.maps;

import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计地图上各类操作发生的次数，按事件代码计数（例如 3 为地图外的单击，4 为长按）。
 */
final class UsageTracker {

	private static final Map<Integer, Integer> counts = new HashMap<Integer, Integer>();

	private UsageTracker() {
	}

	static synchronized void track(int code) {
		counts.put(code, getCount(code) + 1);
	}

	/**
	 * Counts the message's what code.
	 */
	static void track(Message message) {
		track(message.what);
	}

	static synchronized int getCount(int code) {
		Integer count = counts.get(code);
		return count == null ? 0 : count;
	}
}
