/*
 * Stores strings under a key in one private shared-preferences file and reads them back, giving ""
 * when a key was never saved.
 */
package cn.com.ralvivan.helper;

import android.content.Context;

/** The device settings (swiper address, card server), kept in the app's settings. */
public class ShareReferenceSaver {

	private static final String PREFS = "cn.com.ralvivan";

	/** The saved value, or "" for a key never saved. */
	public static String getData(Context context, String key) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void saveData(Context context, String key, String value) {
		// commit writes on the calling thread before returning, and its boolean result is dropped.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
