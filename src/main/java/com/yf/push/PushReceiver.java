/*
 * Ignores every action except a received custom message. For that one it first tries to store the
 * message under its numeric id, then always rebroadcasts the message and its extras.
 */
package com.yf.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.yf.Login;
import com.yf.MessageUtil;

/**
 * The app's push receiver: each message that the push service delivers is stored for the user who
 * is logged in (MessageUtil) and handed on to the login screen (Login.MESSAGE_RECEIVED_ACTION).
 */
public class PushReceiver extends BroadcastReceiver {

	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
			String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			// The message id must parse as an int; a missing or non-numeric id is logged and the
			// message goes unstored, but the broadcast below still goes out.
			try {
				MessageUtil.setMessage(Integer.parseInt(intent.getStringExtra(JPushInterface.EXTRA_MSG_ID)), message,
						context);
			} catch (Exception e) {
				Log.e(TAG, "Message not stored", e);
			}
			Intent received = new Intent(Login.MESSAGE_RECEIVED_ACTION);
			received.putExtra(Login.KEY_MESSAGE, message);
			received.putExtra(Login.KEY_EXTRAS, extras);
			// A plain broadcast, so any receiver registered for the action gets it.
			context.sendBroadcast(received);
		}
	}
}
