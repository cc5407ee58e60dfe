/*
 * Drives the WebView screens the way page script would, through the objects they register for
 * JavaScript, and checks which activity each call starts and which URL each screen loads. Each
 * step opens a screen, fetches a bridge by its registered name with Screens.bridge, calls one of
 * its methods, then uses Screens.next to take and check the next started intent. That intent is
 * often fed straight into the next open, so the tests follow real chains of screens rather than
 * single calls.
 */
package com.yf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Moving between the web pages, the error and about pages, downloads and the update check. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	/**
	 * setup() takes the activity through create, start, resume and visible, so its WebView has
	 * loaded its first page and registered its bridges before a test reads them.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void pagesLeadToEachOther() {
		// The url extra keeps its own query, and an address parameter is appended after it; an
		// empty address1 extra still yields an empty address=.
		IndexActivity index = open(IndexActivity.class, new Intent().putExtra("url", "index.html?loginType=2").putExtra("address1", ""));
		assertEquals("https://portal.example/wxreport/app/index.html?loginType=2&address=", Screens.page(index));

		// gourl does not load in place: it starts GoUrlActivity with the page name plus a _=
		// parameter whose value the test does not pin, so only the prefix is checked.
		Screens.<IndexActivity>bridge(index, "index").gourl("policy.html");
		Intent toPolicy = Screens.next(index, GoUrlActivity.class);
		assertTrue(toPolicy.getStringExtra("url").startsWith("policy.html?_="));

		// The policy screen is opened from a plain intent rather than from toPolicy, so its loaded
		// URL has no _= suffix to match.
		GoUrlActivity policy = open(GoUrlActivity.class, new Intent().putExtra("url", "policy.html"));
		assertEquals("https://portal.example/wxreport/app/policy.html", Screens.page(policy));
		Screens.<GoUrlActivity>bridge(policy, "goUrl").gochildpage("detail.html?type=1");
		GoUrlActivity2 detail = open(GoUrlActivity2.class, Screens.next(policy, GoUrlActivity2.class));
		// Child pages from GoUrlActivity2 resolve against a different host than the index and
		// policy pages; MyGoUrlActivity below uses that same host.
		assertEquals("https://app.example/wxreport/app/detail.html?type=1", Screens.page(detail));

		// goback with "1" leads from the child page back to GoUrlActivity; that intent is only
		// checked, not opened.
		Screens.<GoUrlActivity2>bridge(detail, "goUrl2").goback("1");
		Screens.next(detail, GoUrlActivity.class);

		MyActivity my = open(MyActivity.class, new Intent());
		// mygourl picks its target screen by page name: querySalePolicy.html starts
		// QueryBillActivity, while account.html below starts MyGoUrlActivity.
		Screens.<MyActivity>bridge(my, "my").mygourl("querySalePolicy.html");
		QueryBillActivity bills = open(QueryBillActivity.class, Screens.next(my, QueryBillActivity.class));
		Screens.<QueryBillActivity>bridge(bills, "querybill").goback();
		Screens.next(bills, MyActivity.class);
		Screens.<MyActivity>bridge(my, "my").mygourl("account.html");
		MyGoUrlActivity account = open(MyGoUrlActivity.class, Screens.next(my, MyGoUrlActivity.class));
		assertEquals("https://app.example/wxreport/app/account.html", Screens.page(account));

		// loginout leads to Welcome, and a freshly created Welcome starts Login on its own during
		// setup, with no further call.
		Screens.<IndexActivity>bridge(index, "index").loginout("");
		Screens.next(index, Welcome.class);
		Activity welcome = open(Welcome.class, new Intent());
		Screens.next(welcome, Login.class);
	}

	@Test
	public void errorAndAboutPagesShowTheirPages() {
		IndexActivity index = open(IndexActivity.class, new Intent().putExtra("url", "index.html?").putExtra("address1", ""));
		// toerrorpage hands its argument to the error screen, which loads it under the same base
		// as the index.
		Screens.<IndexActivity>bridge(index, "index").toerrorpage("error.html?code=500");
		APPErrorActivity error = open(APPErrorActivity.class, Screens.next(index, APPErrorActivity.class));
		assertEquals("https://portal.example/wxreport/app/error.html?code=500", Screens.page(error));
		// Back on the error page leads to Login, not to the index.
		error.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screens.next(error, Login.class);

		AboutUsActivity about = open(AboutUsActivity.class, new Intent());
		assertEquals("https://portal.example/wxreport/app/welcome.html", Screens.page(about));
		// The about screen registers itself as its aboutus bridge, so the bridge is the very same
		// instance.
		assertEquals(about, Screens.bridge(about, "aboutus"));
	}

	@Test
	public void backKeyLeadsHomeFromEachPage() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		GoUrlActivity policy = open(GoUrlActivity.class, new Intent().putExtra("url", "policy.html"));
		// Back on GoUrlActivity is consumed and leads to the index, while GoUrlActivity2 below
		// goes back one level to GoUrlActivity instead.
		assertTrue(policy.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		Screens.next(policy, IndexActivity.class);

		GoUrlActivity2 child = open(GoUrlActivity2.class, new Intent().putExtra("url", "detail.html?type=1"));
		child.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Screens.next(child, GoUrlActivity.class);

		// MyActivity reacts to back twice differently: the first press starts the index, the
		// second shows a list dialog, and clicking its item at position 1 starts Welcome.
		MyActivity my = open(MyActivity.class, new Intent());
		my.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Screens.next(my, IndexActivity.class);
		my.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		ListView items = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.test_alertdialog_listview);
		items.performItemClick(items.getChildAt(1), 1, 1);
		Screens.next(my, Welcome.class);

		Biz_InsuActivity biz = open(Biz_InsuActivity.class, new Intent());
		biz.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Screens.next(biz, IndexActivity.class);
		// Biz_InsuActivity finishes itself as it starts the index.
		assertTrue(biz.isFinishing());

		// Keys other than back are not handled: onKeyDown returns false and nothing is started,
		// checked on three screens.
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		for (Activity page : new Activity[] { open(GoUrlActivity.class, new Intent().putExtra("url", "policy.html")),
				open(GoUrlActivity2.class, new Intent().putExtra("url", "detail.html")), open(Biz_InsuActivity.class, new Intent()) }) {
			assertFalse(page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
			assertNull(shadowOf(page).getNextStartedActivity());
		}

		IndexActivity index = open(IndexActivity.class, new Intent().putExtra("url", "index.html?").putExtra("address1", ""));
		// On the index itself, back is passed on (false) rather than handled.
		assertEquals(false, index.onKeyDown(KeyEvent.KEYCODE_BACK, back));
	}

	@Test
	public void downloadHandsTheFileToTheDownloadService() {
		GoUrlActivity page = open(GoUrlActivity.class, new Intent().putExtra("url", "files.html"));
		// onlyDownFile finishes the page and starts DownActivity, which on creation enqueues
		// exactly one DownloadManager request for the given URL.
		Screens.<GoUrlActivity>bridge(page, "goUrl").onlyDownFile("https://portal.example/files/guide.pdf");
		assertTrue(page.isFinishing());

		DownActivity down = open(DownActivity.class, Screens.next(page, DownActivity.class));
		ShadowDownloadManager downloads = shadowOf((DownloadManager) down.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		assertEquals("https://portal.example/files/guide.pdf",
				shadowOf(downloads.getRequest(0)).getUri().toString());
	}

	@Test
	public void pushAliasIsReportedWhetherItWasSet() throws Exception {
		// The local server answers the alias servlet with 1 and records each request's path and
		// query in web.requests, which Screens.until polls rather than asserting at once.
		try (LocalWeb web = LocalWeb.start().on("/APPUtilServlet", "1")) {
			IndexActivity index = open(IndexActivity.class, new Intent().putExtra("url", "index.html?").putExtra("address1", ""));
			Screens.<IndexActivity>bridge(index, "index").setAlias("agent1");
			Screens.until(() -> web.requests.size() == 1);
			assertEquals("/APPUtilServlet?type=4&flag=0&userCode=agent1", web.requests.get(0));
			// With the reply 1 and flag 0 in the request, the index still shows the
			// alias-registration failure dialog.
			assertEquals("注册别名失败！推送消息将无法收到，请重新登录注册！",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

			// Only creating a Login screen happens between the two calls, yet the next setAlias
			// reports flag 1.
			open(Login.class, new Intent());
			Screens.<IndexActivity>bridge(index, "index").setAlias("agent1");
			Screens.until(() -> web.requests.size() == 2);
			assertEquals("/APPUtilServlet?type=4&flag=1&userCode=agent1", web.requests.get(1));
		}
	}

	@Test
	public void updateIsOfferedOnlyForANewerVersion() {
		MyActivity my = open(MyActivity.class, new Intent());
		MyActivity page = Screens.bridge(my, "my");
		// updateApp compares the parts as numbers: 3.5 and 3.4.9 give 0 (no offer) and 3.10 gives
		// 1, so 10 counts as ten, above 5, not as the text "10" sorting before "5".
		assertEquals(0, page.updateApp("3.5"));
		assertEquals(0, page.updateApp("3.4.9"));
		assertEquals(1, page.updateApp("3.10"));
		// Idling the main looper runs what updateApp queued before the dialog message is read.
		Screens.idle();
		assertEquals("发现新版本 3.10，请更新。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
