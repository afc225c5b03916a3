/*
 * Writes each event as one info line to the log under the EventLogger tag, with its category, type
 * and event.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.util.Log;

/**
 * 事件记录：写入日志
 */
public final class EventLogger {

	private EventLogger() {
	}

	public static void log(Context context, String category, int type, String event) {
		Log.i("EventLogger", "category=" + category + " type=" + type + " event=" + event);
	}
}
