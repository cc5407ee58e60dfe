/*
 * Starts a download and closes at once. The "url" extra is parsed and queued with the system
 * DownloadManager into the public Downloads folder, under the URL's last path segment. A toast
 * names the file, and finish ends the activity without showing a screen.
 */
package com.yf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.yf.ocr.BaseActivity;

/**
 * Downloads the file at the "url" extra into the public Download folder, through Android's
 * download service.
 */
public class DownActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = Uri.parse(getIntent().getStringExtra("url"));
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
		// The notification stays after the download completes, so the finished file can be reached
		// from it.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
		Toast.makeText(this, "开始下载：" + uri.getLastPathSegment(), Toast.LENGTH_LONG).show();
		// Finishing right after enqueue is enough, because the download service carries on after
		// the activity is gone.
		finish();
	}
}
