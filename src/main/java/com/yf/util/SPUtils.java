/*
 * Writes one string setting; commit saves to disk on the calling thread before returning.
 */
package com.yf.util;

import android.content.Context;

/** The app's small settings, kept in the settings file "share_data". */
public class SPUtils {

	public static void put(Context context, String key, String value) {
		context.getSharedPreferences("share_data", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
