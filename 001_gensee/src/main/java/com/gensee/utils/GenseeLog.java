/*
 * Static wrappers over android.util.Log: the one-argument d and w log under the fixed TAG, and the
 * others pass the caller's tag straight through.
 */
package com.gensee.utils;

import android.util.Log;

/**
 * The library's logger, onto android.util.Log. Calls without a tag use TAG.
 */
public class GenseeLog {

	private static final String TAG = "GenseeLog";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String msg) {
		w(TAG, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * The throwable's message becomes the log text, and the throwable itself goes along so its
	 * stack trace is logged too.
	 */
	public static void e(String tag, Throwable e) {
		Log.e(tag, e.getMessage(), e);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
