/*
 * Hosts a login web page in a WebView and exposes this activity's @JavascriptInterface methods to
 * that page under the name "login", so the page drives navigation to IndexActivity,
 * WXEntryActivity, GoUrlActivity or SaleXPX11Activity. When the page asks for location, getAddress
 * reads a last known fix and updateWithNewLocation turns it into a latitude, longitude and
 * place-name list that travels as intent extras. If there is no fix, the method returns early and
 * the user stays on the page. onCreate registers a broadcast receiver and initializes JPush, and
 * onDestroy undoes both receiver and location updates. mHandler and mAliasCallback together retry
 * a timed-out alias request after a delay.
 */
package com.yf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.yf.ocr.BaseActivity;
import com.yf.push.ExampleUtil;
import com.yf.util.FileImageUpload;
import com.yf.util.Util;
import com.yf.wxapi.WXEntryActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 登录页，通过 WebView 加载登录网页并提供 JS 调用接口
 */
@SuppressLint("JavascriptInterface")
public class Login extends BaseActivity {
	/**
	 * Message codes for mHandler; only MSG_SET_ALIAS does work, MSG_SET_TAGS just logs.
	 */
	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;
	private static final String TAG = "JPush";
	private WebView webView_login;
	// 调用图库
	private static int REQUEST_CODE_PICK_IMAGE = 1;
	// 调用照相机
	private static int REQUEST_CODE_CAPTURE_CAMEIA = 2;
	public static final String MESSAGE_RECEIVED_ACTION = "com.yf.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	private MessageReceiver mMessageReceiver;

	/**
	 * Runs on the thread that created the activity; for MSG_SET_ALIAS, msg.obj must be the alias
	 * String, and tags are always passed as null.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				Log.d(TAG, "Set alias in handler.");
				JPushInterface.setAliasAndTags(getApplicationContext(),
						(String) msg.obj, null, mAliasCallback);
				break;

			case MSG_SET_TAGS:
				Log.d(TAG, "Set tags in handler.");
				break;

			default:
				Log.i(TAG, "Unhandled msg - " + msg.what);
			}
		}
	};

	/**
	 * Result of a JPush alias/tag request: 0 is success, 6002 a timeout, anything else logged as
	 * an error; every outcome ends in a toast showing the log text.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				// 延迟 60 秒来调用 Handler 设置别名
				if (ExampleUtil.isConnected(getApplicationContext())) {
					// Re-queues the same alias for 1000 * 60 = 60,000 ms later, and only when
					// ExampleUtil reports a connection, so an offline timeout is not retried.
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_ALIAS, alias),
							1000 * 60);
				} else {
					Log.i(TAG, "No network");
				}
				break;
			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}

			ExampleUtil.showToast(logs, getApplicationContext());
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This layout is replaced below once the WebView becomes the content view.
		setContentView(R.layout.activity_login);
		SharedPreferences sharedPre = getSharedPreferences("config",
				MODE_PRIVATE);
		// The saved username is put in the page's query string; a missing or empty one is sent as
		// "-1".
		String username = sharedPre.getString("username", "");
		if (StringUtils.isEmpty(username)) {
			username = "-1";
		}

		// Creates mMessageReceiver, which onDestroy later unregisters, so this call must come
		// before any destroy.
		registerMessageReceiver(); // used for receive msg

		JPushInterface.init(getApplicationContext());

		JPushInterface.getRegistrationID(getApplicationContext());

		webView_login = new WebView(this);
		webView_login.getSettings().setJavaScriptEnabled(true);
		// Scripts on the page reach the annotated methods through the JS object "login".
		webView_login.addJavascriptInterface(this, "login");

		// myTime is the current millisecond clock, so each load uses a different URL.
		webView_login
				.loadUrl("https://report.example/wxreport/app/login.html?username="
						+ username + "&myTime=" + System.currentTimeMillis());
		setContentView(webView_login);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mMessageReceiver);
		// locationManager is only set once getAddress has run, hence the null check before
		// removing the listener.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// High priority places this receiver early when MESSAGE_RECEIVED_ACTION is sent as an
		// ordered broadcast.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append("message : " + messge + "\n");
				// The extras line is added only when ExampleUtil.isEmpty says extras has content.
				if (!ExampleUtil.isEmpty(extras)) {
					showMsg.append("extras : " + extras + "\n");
				}
			}
		}
	}

	@JavascriptInterface
	public void wxLogin(String flag) {
		// A null or "1" flag asks for location; any other value passes "0", "0" and the
		// no-location text instead. With no fix, getAddress returns null and the method stops
		// without navigating.
		if (flag == null || "1".equals(flag)) {
			ArrayList<String> addressList = getAddress();
			if (addressList == null) {
				return;
			}
			Intent intent = new Intent();
			intent.setClass(Login.this, WXEntryActivity.class);
			// List order from updateWithNewLocation: index 0 latitude, 1 longitude, 2 place name.
			intent.putExtra("x", addressList.get(0));
			intent.putExtra("y", addressList.get(1));
			intent.putExtra("address", addressList.get(2));
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent();
			intent.setClass(Login.this, WXEntryActivity.class);
			intent.putExtra("x", "0");
			intent.putExtra("y", "0");
			intent.putExtra("address", "不获取位置");
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 根据URI路径，获取实际得路径
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Reads the MediaStore DATA column for the URI; returns null when the cursor has no rows.
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null,
				null, null);
		if (cursor.moveToFirst()) {
			// 获得图片路径所在列的索引值
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// 根据索引值获取图片路径
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery pick: resolve the file path and hand it to the background upload.
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			Uri uri = data.getData();
			String img_path = getRealPathFromURI(uri);
			File file = new File(img_path);
			getResult(file);
		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {// 表示调用照相机拍照
			Uri uri = data.getData();
			// Camera: only when no URI comes back is the Bitmap taken from the "data" extra.
			if (uri == null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// 把照相机返回的图片转化为Bitmap
					Bitmap bm = (Bitmap) bundle.get("data");
					saveImage(bm, "");
				} else {
					Toast.makeText(getApplicationContext(), "err****", 1).show();
				}
			}
		}

	}

	/**
	 * 在后台线程上传图片文件
	 */
	private String getResult(final File file) {
		// Upload runs on its own thread so the caller returns at once; failures are only printed,
		// and the return value is always null.
		new Thread() {
			@Override
			public void run() {
				try {
					FileImageUpload
							.uploadFile(
									file,
									"http://report.example/yy/uploadImageAppServlet?type=2&bizno=11");
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
		return null;
	}

	/**
	 * Writes the Bitmap as JPEG at quality 100, overwriting spath rather than appending; returns
	 * true only if the write finished without an exception.
	 */
	public static boolean saveImage(Bitmap photo, String spath) {
		boolean saved = false;
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(spath, false));
			// 这里应该用 JPEG来压缩图片,quality表示压缩质量为100
			photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return saved;
	}

	/**
	 * 跳转到 SaleXPX11Activity
	 */
	@JavascriptInterface
	public void index2salePage1() {
		Intent intent = new Intent();
		intent.setClass(this, SaleXPX11Activity.class);
		startActivity(intent);
		finish();
	}

	@JavascriptInterface
	public void login(String username, String flag) {
		// Same flag rule as wxLogin, but the username is saved through Util.saveLoginInfo before
		// leaving, and extras go in a Bundle; with no fix the method returns before saving
		// anything.
		if (flag == null || "1".equals(flag)) {
			ArrayList<String> addressList = getAddress();
			if (addressList == null) {
				return;
			}
			Util.saveLoginInfo(this, username);

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("x", addressList.get(0));
			bundle.putString("y", addressList.get(1));
			bundle.putString("address", addressList.get(2));
			intent.putExtras(bundle);

			intent.setClass(Login.this, IndexActivity.class);
			startActivity(intent);
		} else {
			Util.saveLoginInfo(this, username);

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("x", "0");
			bundle.putString("y", "0");
			bundle.putString("address", "不获取位置");
			intent.putExtras(bundle);

			intent.setClass(Login.this, IndexActivity.class);
			startActivity(intent);
		}

		// Reached by both branches, closing the login page after IndexActivity starts.
		finish();
	}

	@JavascriptInterface
	public void goUrl(String url) {
		// Passes the page-supplied URL to GoUrlActivity and closes this activity.
		Intent intent = new Intent();
		intent.setClass(Login.this, GoUrlActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
		finish();
	}

	/**
	 * Time of the last back press that showed the toast; starting at 0 makes the first press
	 * always show it.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bl = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at 10,000 ms sets exitTime; a second at 11,500 differs by 1,500,
			// not over 2000, so the list dialog opens; one at 12,500 would toast again. Back is
			// consumed either way.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", 1).show();
				exitTime = System.currentTimeMillis();
			} else {
				String[] listName = { getString(R.string.exit),
						getString(R.string.logout) };

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into listName: 1 (logout) goes to Welcome, 0 (exit)
						// calls removeALLActivity.
						if (1 == which) {
							Intent intent = new Intent(Login.this,
									Welcome.class);
							startActivity(intent);
							finish();
						} else {
							removeALLActivity();
						}
					}
				};

				UiDlg.showListDialog(this, listName, listener);
			}

		} else {
			bl = super.onKeyDown(keyCode, event);
		}
		return bl;
	}

	// 坐标系统
	LocationManager locationManager = null;

	/**
	 * 获取位置
	 */
	public ArrayList<String> getAddress() {
		// Picks the best enabled provider for fine accuracy at low power, falling back to the
		// network provider's last fix. It registers network updates and then converts the fix at
		// hand right away, returning null when there is none.
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);// 设置为最大精度
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		String provider = locationManager.getBestProvider(criteria, true);
		// 没有可用的定位方式时 provider 为 null
		Location location = provider == null ? null : locationManager.getLastKnownLocation(provider);
		if (location == null) {
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		// 监听网络定位更新：最短间隔 2000 毫秒，最小距离 10 米
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 2000, 10, locationListener);
		return updateWithNewLocation(location);
	}

	/**
	 * Results of these calls are discarded; a disabled provider leads to
	 * updateWithNewLocation(null), which shows the enable-location dialog.
	 */
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (location == null) {
				location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				updateWithNewLocation(location);
			} else {
				updateWithNewLocation(location);
			}
		}

		public void onProviderDisabled(String provider) {
			updateWithNewLocation(null);
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Waits one second, then builds [latitude, longitude, place]; an interrupt during the wait is
	 * rethrown as RuntimeException. A null location shows a dialog and returns null.
	 */
	private ArrayList<String> updateWithNewLocation(Location location) {
		String placename = "";
		ArrayList<String> addressMess = null;
		// 等待一秒后再处理位置
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			// If either coordinate is exactly zero, both strings are empty; e.g. lat 32.05, lng 0
			// gives "", "".
			if (lat != 0 && lng != 0) {
				addressMess = new ArrayList<String>();
				addressMess.add(lat + "");
				addressMess.add(lng + "");

			} else {
				addressMess = new ArrayList<String>();
				addressMess.add("");
				addressMess.add("");
			}

			Geocoder gc = new Geocoder(this);
			List<Address> places = null;
			try {
				// Up to 5 matches are requested but only the first is used; a geocoding exception
				// leaves places null and the place entry empty.
				places = gc.getFromLocation(location.getLatitude(),
						location.getLongitude(), 5);

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (places != null && places.size() > 0) {
				placename = places.get(0).getAddressLine(0);
				String enterString = System.getProperty("line.separator");
				if (!(places.get(0).getAddressLine(1) == null || places.get(0)
						.getAddressLine(1).isEmpty()))
					placename = placename + "、"
							+ places.get(0).getAddressLine(1);
				if (!(places.get(0).getAddressLine(2) == null || places.get(0)
						.getAddressLine(2).isEmpty()))
					placename = placename + "、"
							+ places.get(0).getAddressLine(2);
				placename = placename + "附近";
				addressMess.add(placename);
			} else {
				addressMess.add("");
			}

			// Only a successful fix stops the listener; with a null location updates stay
			// registered.
			locationManager.removeUpdates(locationListener);
		} else {
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("请开启手机GPS和定位权限！").setPositiveButton("确定", null)
					.show();
		}

		return addressMess;
	}
}
