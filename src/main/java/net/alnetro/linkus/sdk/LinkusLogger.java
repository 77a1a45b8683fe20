/*
 * Thin wrapper over android.util.Log that fixes the tag per instance and turns any message object
 * into text; getLogger makes a new instance on each call.
 */
package net.alnetro.linkus.sdk;

import android.util.Log;

/**
 * 日志打印, 按tag输出到 android.util.Log
 */
public class LinkusLogger {

	private final String tag;

	private LinkusLogger(String tag) {
		this.tag = tag;
	}

	public static LinkusLogger getLogger(String tag) {
		return new LinkusLogger(tag);
	}

	public void v(Object msg) {
		Log.v(tag, text(msg));
	}

	public void d(Object msg) {
		Log.d(tag, text(msg));
	}

	public void i(Object msg) {
		Log.i(tag, text(msg));
	}

	public void w(Object msg) {
		Log.w(tag, text(msg));
	}

	public void e(Object msg) {
		Log.e(tag, text(msg));
	}

	// 异常打印堆栈
	private static String text(Object msg) {
		// A Throwable is logged as its full stack trace; anything else goes through
		// String.valueOf, so null prints "null".
		if (msg instanceof Throwable) {
			return Log.getStackTraceString((Throwable) msg);
		}
		return String.valueOf(msg);
	}
}
