/*
 * Exercises the WeChat flows through the app's screens: payment from the GoUrlActivity bridge
 * leads to WXPayEntryActivity, sharing sends a timeline message with a downloaded thumbnail, and
 * login passes through WXEntryActivity twice before reaching the index or returning to Login.
 * WXAPIFactory holds static switches for granting login and paying and records the last share, so
 * reset clears them after each test. LocalWeb serves the token, user info and picture requests and
 * records their paths.
 */
package com.yf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yf.wxapi.WXEntryActivity;
import com.yf.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


/** Payment, sharing and login through WeChat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatTest {

	@After
	public void reset() {
		// A null grant is the state deniedLoginReturnsToTheLoginPage relies on, since that test
		// grants nothing.
		WXAPIFactory.grantLogin(null);
		WXAPIFactory.setPaying(false);
	}

	/**
	 * Every call creates a new GoUrlActivity on pay.html; its goUrl bridge is a GoUrlActivity, so
	 * it can be handed to Screens.next directly.
	 */
	private static GoUrlActivity page() {
		return Screens.bridge(Robolectric.buildActivity(GoUrlActivity.class, new Intent().putExtra("url", "pay.html")).setup().get(), "goUrl");
	}

	@Test
	public void paymentAnswersUnpaidUnlessPaid() {
		GoUrlActivity page = page();
		// With paying off, the result screen toasts a cancellation and loads the pay result page
		// with the second argument, 77, as transId.
		page.payMoney("wx201", 77);
		WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class, Screens.next(page, WXPayEntryActivity.class)).setup().get();
		assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.page(result).startsWith("https://pay-report.example/wxreport/app/payRsl.html?transId=77&"));

		// Once paying is on, the same flow toasts success instead.
		WXAPIFactory.setPaying(true);
		page.payMoney("wx202", 78);
		Robolectric.buildActivity(WXPayEntryActivity.class, Screens.next(page, WXPayEntryActivity.class)).setup();
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsThePageWithItsPicture() throws Exception {
		// The local server answers the thumbnail path with a 300×300 green PNG, so sharing has a
		// real picture to fetch.
		try (LocalWeb web = LocalWeb.start().on("/img/logo.png", 200, Screens.picture(300, 300, Color.GREEN, Bitmap.CompressFormat.PNG))) {
			GoUrlActivity page = page();
			page.WxShare("保单", "https://portal.example/share/1", "1", "新保单", "说明", "https://portal.example/img/logo.png");
			// The success toast is awaited with until; resetting it afterwards makes
			// QueryBillActivity's share show its own toast.
			Screens.until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
			Robolectric.buildActivity(QueryBillActivity.class).setup().get().WxShare("保单", "https://portal.example/share/1", "1",
					"新保单", "说明", "https://portal.example/img/logo.png");
			Screens.until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		}
		// Only the last share is kept, here QueryBillActivity's; with "1" as the third argument
		// the scene is the timeline.
		SendMessageToWX.Req share = WXAPIFactory.lastShare();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, share.scene);
		assertEquals("https://portal.example/share/1", share.message.mediaObject.webpageUrl);
		assertEquals("新保单", share.message.title);
		assertTrue(share.message.thumbData.length > 0);
	}

	/** Signs in through WeChat from the login page, granted, and returns the entry screen that WeChat's answer started. */
	private static WXEntryActivity grantedLogin(Login login, String flag) throws Exception {
		// The granted answer carries this code, which the app sends in its token request, as the
		// first recorded request shows.
		WXAPIFactory.grantLogin("0123456789CODE");
		Screens.<Login>bridge(login, "login").wxLogin(flag);
		// The first WXEntryActivity asks and, granted or not, starts a second one carrying the
		// answer; that second screen decides where to go.
		WXEntryActivity asking = Robolectric.buildActivity(WXEntryActivity.class, Screens.next(login, WXEntryActivity.class)).setup().get();
		return Robolectric.buildActivity(WXEntryActivity.class, Screens.next(asking, WXEntryActivity.class)).setup().get();
	}

	@Test
	public void grantedLoginOpensTheIndexAsThatUser() throws Exception {
		try (LocalWeb web = LocalWeb.start()
				.on("/sns/oauth2/access_token", "{\"openid\":\"open-1\",\"access_token\":\"token-1\"}")
				.on("/sns/userinfo", "{\"nickname\":\"王 五\",\"unionid\":\"union-1\"}")) {
			// With flag "0" no location is taken: x and y are 0 and address1 carries the
			// no-location text; the nickname is percent-encoded as UTF-8, its space as %20.
			Intent index = Screens.next(grantedLogin(Robolectric.buildActivity(Login.class).setup().get(), "0"), IndexActivity.class);
			assertEquals("index.html?openId=open-1&unionId=union-1&nickName=%E7%8E%8B%20%E4%BA%94&loginType=1&x=0&y=0",
					index.getStringExtra("url"));
			assertEquals("不获取位置", index.getStringExtra("address1"));
			// The token request comes first, then the user info request using the token and open
			// id from the token reply.
			assertTrue(web.requests.get(0).contains("code=0123456789CODE"));
			assertTrue(web.requests.get(1).contains("access_token=token-1&openid=open-1"));
		}
	}

	@Test
	public void grantedLoginAtAPlaceWithoutANameOpensTheIndexThere() throws Exception {
		try (LocalWeb web = LocalWeb.start()
				.on("/sns/oauth2/access_token", "{\"openid\":\"open-2\",\"access_token\":\"token-2\"}")
				.on("/sns/userinfo", "{\"nickname\":\"n\",\"unionid\":\"union-2\"}")) {
			Login login = Robolectric.buildActivity(Login.class).setup().get();
			// With flag "1" the GPS fix supplies x and y; with no place name, the address
			// parameter of the loaded index page stays empty.
			Screens.fixAt(Screens.gps(login), 31.25, 120.5);

			IndexActivity index = Robolectric.buildActivity(IndexActivity.class, Screens.next(grantedLogin(login, "1"), IndexActivity.class)).setup().get();
			assertEquals("https://portal.example/wxreport/app/index.html?openId=open-2&unionId=union-2&nickName=n&loginType=1"
					+ "&x=31.25&y=120.5&address=", Screens.page(index));
		}
	}

	@Test
	public void deniedLoginReturnsToTheLoginPage() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		Screens.<Login>bridge(login, "login").wxLogin("0");
		WXEntryActivity asking = Robolectric.buildActivity(WXEntryActivity.class, Screens.next(login, WXEntryActivity.class)).setup().get();
		WXEntryActivity answered = Robolectric.buildActivity(WXEntryActivity.class, Screens.next(asking, WXEntryActivity.class)).setup().get();

		// Without a grant the answer screen returns to Login and finishes.
		Screens.next(answered, Login.class);
		assertTrue(answered.isFinishing());
	}

	@Test
	public void aGrantedLoginWhoseTokenFailsReturnsToTheLoginPage() throws Exception {
		// A 500 from the token endpoint also sends the flow back to Login.
		try (LocalWeb web = LocalWeb.start().on("/sns/oauth2/access_token", 500, new byte[0])) {
			Screens.next(grantedLogin(Robolectric.buildActivity(Login.class).setup().get(), "0"), Login.class);
		}
		// A payment-type response on WXEntryActivity must set up without throwing; nothing else is
		// checked.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra(BaseResp.EXTRA_TYPE, PayResp.TYPE)).setup();
	}
}
