/*
 * Writes the reader engine's messages to Android's log at info or debug level; a null message is
 * logged as the text "null".
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.util.Log;

/** The reader engine's log. */
public final class DeviceLog {

	public static void log(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}
}
