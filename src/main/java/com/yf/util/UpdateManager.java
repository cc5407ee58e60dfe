/*
 * checkUpdate reads the installed versionName and compares it with the given one through compare.
 * Only for a newer one does it post an alert to the handler, so it can run on any thread while the
 * dialog shows on the handler's thread.
 */
package com.yf.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.webkit.WebView;

/**
 * Compares the newest version that the page announces with the installed one and, when it is
 * newer, tells the user that an update is offered.
 */
public class UpdateManager {

	private final Context context;
	private final Handler handler;

	public UpdateManager(Context context, Handler handler, WebView webview) {
		this.context = context;
		this.handler = handler;
	}

	/** True when the given version is newer than the installed one. */
	public boolean checkUpdate(final String version) {
		String installed;
		try {
			installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// Equal or older versions, like a missing package, return false and show no dialog.
		if (compare(version, installed) <= 0) {
			return false;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The context must be able to host a dialog, such as an Activity.
				new AlertDialog.Builder(context).setTitle("版本更新").setMessage("发现新版本 " + version + "，请更新。")
						.setPositiveButton("确定", null).show();
			}
		});
		return true;
	}

	/** Compares dotted version numbers part by part, a missing part counting as 0. */
	static int compare(String a, String b) {
		// Parts must be plain integers: "1.10" beats "1.9" (10 > 9), "2" equals "2.0.0", and a
		// part like "1b" makes Integer.parseInt throw.
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}
}
