package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the JPush push service, which can't be had here. init registers the device once
 * (a registration id kept in the app's settings); setAliasAndTags answers on the main thread with
 * 0 once the device is registered and with 6002 (the service could not be reached) before that.
 */
public class JPushInterface {

	private static final String PREFS = "jpush";
	private static final String KEY_ID = "registration_id";

	public static void init(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!prefs.contains(KEY_ID)) {
			prefs.edit().putString(KEY_ID, UUID.randomUUID().toString().replace("-", "")).commit();
		}
	}

	public static String getRegistrationID(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
	}

	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		final int code = getRegistrationID(context).length() > 0 ? 0 : 6002;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(code, alias, tags);
			}
		});
	}
}
