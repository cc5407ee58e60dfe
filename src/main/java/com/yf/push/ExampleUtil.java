/*
 * Static helpers for the push set-up: a blank-string test, a network check and a short toast.
 */
package com.yf.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/** Small helpers of the push set-up. */
public class ExampleUtil {

	public static boolean isEmpty(String s) {
		// Whitespace-only strings count as empty, as does null.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no network, which counts as not connected;
		// the call needs the network-state permission.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showToast(String text, Context context) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
