/*
 * Runs the Login screen's login through its login bridge and follows it to IndexActivity, checking
 * the address that screen loads. With the second argument 1, the fix set by Screens.fixAt supplies
 * x and y; with 0, the address carries zeros and a doubly URL-encoded text. With 1 and no known
 * fix, a GPS dialog appears and nothing starts. The last test covers the back key: a toast first,
 * then a dialog whose second item leads to Welcome.
 */
package com.yf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Login login;
	private LocationManager locations;

	@Before
	public void open() {
		login = Robolectric.buildActivity(Login.class).setup().get();
		locations = Screens.gps(login);
	}

	private IndexActivity index() {
		// Checks that login started IndexActivity and is finishing, then builds IndexActivity from
		// that same intent so Screens.page shows the address passed on.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		return Robolectric.buildActivity(IndexActivity.class, next).setup().get();
	}

	@Test
	public void loginWithLocationOpensIndexAtThatPlace() throws Exception {
		Screens.fixAt(locations, 31.25, 120.5);

		Screens.<Login>bridge(login, "login").login("agent7", "1");

		assertEquals("https://portal.example/wxreport/app/index.html?loginType=0&x=31.25&y=120.5&address=",
				Screens.page(index()));
		// The user name is kept under username in the config preferences, the same key
		// MessageUtilTest sets for MessageUtil.
		assertEquals("agent7", login.getSharedPreferences("config", Context.MODE_PRIVATE).getString("username", ""));
	}

	@Test
	public void loginWithoutLocationSendsNoPlace() throws Exception {
		Screens.<Login>bridge(login, "login").login("agent8", "0");

		// The expected text is encoded twice, matching how it appears in the URL.
		String noPlace = URLEncoder.encode(URLEncoder.encode("不获取位置", "UTF-8"), "UTF-8");
		assertEquals("https://portal.example/wxreport/app/index.html?loginType=0&x=0&y=0&address=" + noPlace,
				Screens.page(index()));
	}

	@Test
	public void noKnownLocationAsksForGpsAndStays() {
		Screens.<Login>bridge(login, "login").login("agent9", "1");

		// Without a known location, nothing is started and only the dialog is shown.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("请开启手机GPS和定位权限！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void secondBackOffersLogoutWhichReturnsToWelcome() {
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The first back only shows a toast; the second shows a list dialog, and position 1 of
		// that list is the logout choice.
		ListView items = list.findViewById(R.id.test_alertdialog_listview);
		items.performItemClick(items.getChildAt(1), 1, 1);

		Screens.next(login, Welcome.class);
	}
}
