/*
 * A main method runs the Host test through JUnit so the app's screens come up under Robolectric;
 * its arguments reach Host as one newline-joined system property. Host either follows the chain of
 * activities from Welcome, opening each intent the previous screen started, or builds one intent
 * from the arguments and draws its window into a PNG. The exit status is 0 only when Host passed.
 */
package com.yf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the app under Robolectric, its host here. With no arguments it launches the launcher
 * activity and follows the activities each screen starts, printing each screen, the page its
 * WebView loaded and its JavaScript bridges. With a screen's class name and extras (as am start
 * takes them: --es, --ei, --ez), it starts that screen and saves target/CLASS.png.
 */
public class Start {

	public static void main(String[] arguments) {
		// The screens run in Robolectric's own class loader, so the arguments travel as a property.
		System.setProperty("start.args", String.join("\n", arguments));
		// Only failure traces are printed, to stderr; JUnit's own report is not shown.
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {

		@Test
		public void run() throws Exception {
			// An empty property means no arguments, since splitting an empty string would give one
			// empty element.
			String[] args = System.getProperty("start.args", "").isEmpty() ? new String[0]
					: System.getProperty("start.args").split("\n");
			if (args.length == 0) {
				Intent next = new Intent(Intent.ACTION_MAIN).setClassName("com.yf", "com.yf.Welcome");
				// Each screen is set up, then the intent it started during setup becomes the next
				// one; the walk stops at a screen that started nothing.
				while (next != null) {
					Activity activity = start(next);
					next = shadowOf(activity).getNextStartedActivity();
				}
				return;
			}
			Intent intent = new Intent().setClassName("com.yf", args[0]);
			// After the class name, options come as flag, key, value triples: for [cls, --ei, n,
			// 3], i = 1 passes the test (3 < 5), n is put as the int 3, and i = 4 ends the loop;
			// any flag other than --ei and --ez, --es included, stores a string.
			for (int i = 1; i + 2 < args.length + 1; i += 3) {
				if ("--ei".equals(args[i])) {
					intent.putExtra(args[i + 1], Integer.parseInt(args[i + 2]));
				} else if ("--ez".equals(args[i])) {
					intent.putExtra(args[i + 1], Boolean.parseBoolean(args[i + 2]));
				} else {
					intent.putExtra(args[i + 1], args[i + 2]);
				}
			}
			View root = start(intent).getWindow().getDecorView();
			// The bitmap takes the decor view's size after setup; a zero width or height would
			// make createBitmap throw.
			Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(window));
			// the screen behind the window is black, as the hole of a camera preview shows it
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.BLACK);
			// The window is drawn over black, so transparent regions come out black in the PNG.
			new Canvas(picture).drawBitmap(window, 0, 0, null);
			// The file is named after the class as given and written under target in the working
			// directory, which must already exist.
			String file = "target/" + args[0] + ".png";
			try (OutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + file);
		}

		private static Activity start(Intent intent) throws Exception {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			System.out.println("screen: " + type.getName());
			WebView web = findWebView(activity.getWindow().getDecorView());
			if (web != null) {
				// The shadow's private javascriptInterfaces map is read by reflection to list
				// every bridge name, and TreeMap sorts them so the output is stable.
				Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(web), "javascriptInterfaces");
				System.out.println("  page: " + shadowOf(web).getLastLoadedUrl());
				System.out.println("  bridges: " + new TreeMap<String, Object>(bridges).keySet());
			}
			return activity;
		}

		/**
		 * The same depth-first search as Screens.find, limited to WebView.
		 */
		private static WebView findWebView(View view) {
			if (view instanceof WebView) {
				return (WebView) view;
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					WebView found = findWebView(group.getChildAt(i));
					if (found != null) {
						return found;
					}
				}
			}
			return null;
		}
	}
}
