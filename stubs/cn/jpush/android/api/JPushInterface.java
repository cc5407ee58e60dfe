package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the JPush push service, which can't be had here. init registers the device once
 * (a registration id kept in the app's settings); setAliasAndTags answers on the main thread with
 * 0 once the device is registered and with 6002 (the service could not be reached) before that.
 * pushMessage delivers a custom message to this device as the service does: the "message received"
 * broadcast to the app's receiver, with the text, its extras and a new message id.
 */
public class JPushInterface {

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

	private static final String PREFS = "jpush";
	private static final String KEY_ID = "registration_id";
	private static final String KEY_LAST_MSG_ID = "last_msg_id";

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

	/** Pushes a custom message to this device. */
	public static void pushMessage(Context context, String message, String extras) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int id = prefs.getInt(KEY_LAST_MSG_ID, 0) + 1;
		prefs.edit().putInt(KEY_LAST_MSG_ID, id).commit();
		context.sendBroadcast(new Intent(ACTION_MESSAGE_RECEIVED).addCategory(context.getPackageName())
				.setPackage(context.getPackageName()).putExtra(EXTRA_MSG_ID, String.valueOf(id))
				.putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_EXTRA, extras));
	}
}
