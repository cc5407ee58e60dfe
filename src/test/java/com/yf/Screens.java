/*
 * Shared helpers for the Robolectric tests: find a screen's WebView and its JavaScript interfaces,
 * take the next started activity and the last loaded URL, drive the main looper, and fake pictures
 * and GPS fixes. All lookups go through Robolectric shadows, so they reflect what the app asked
 * the framework to do rather than anything drawn. until is the only method that waits; the others
 * return at once.
 */
package com.yf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/** What the tests need of a screen: its WebView, its bridges, and waiting for its threads. */
public final class Screens {

	/** A picture of one colour, encoded as PNG or JPEG. */
	public static byte[] picture(int width, int height, int colour, Bitmap.CompressFormat format) {
		// Quality 90 affects only JPEG output; PNG is lossless and ignores it.
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(format, 90, out);
		return out.toByteArray();
	}

	/** Lets the activity locate itself and turns its GPS on, with no fix yet. */
	public static LocationManager gps(Activity activity) {
		// Both location permissions are granted on the application, so checks made through the
		// activity pass.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is enabled, and it has no last location until fixAt sets one.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return locations;
	}

	/** Makes the place the GPS's last fix. */
	public static void fixAt(LocationManager locations, double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	public static WebView webView(Activity activity) {
		return find(activity, WebView.class);
	}

	/** The first view of the type on the screen. */
	public static <V extends View> V find(Activity activity, Class<V> type) {
		return find(activity.getWindow().getDecorView(), type);
	}

	/**
	 * Depth-first, parent before children, so the first match in child order wins; null when
	 * nothing matches, and bridge and page assume a WebView is present.
	 */
	private static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The object the page reaches under the name. */
	@SuppressWarnings("unchecked")
	public static <T> T bridge(Activity activity, String name) {
		// The cast is unchecked, so a wrong type argument surfaces only at the caller as a
		// ClassCastException.
		return (T) shadowOf(webView(activity)).getJavascriptInterface(name);
	}

	/** The screen that from started next, checked to be expected; its intent. */
	public static Intent next(Activity from, Class<?> expected) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each start can be
		// checked once, in order; with nothing started the intent is null and the check throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	public static String page(Activity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most twenty seconds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// The condition is tested after each idle and before the deadline assertion, so a
		// condition already true still passes; the 20 ms sleep gives other threads time to run.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
