/*
 * Drives the purchase and parameter-writing screens against the swiper found through a saved
 * Bluetooth address and the adapter's bonded devices. SwiperController.setPaying decides whether a
 * purchase is paid and deviceData returns what was written for an address; paying is static, so
 * unpay switches it off after every test. click idles the main looper, so whatever the click
 * queued has run before a dialog or toast is read.
 */
package com.yf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;

import cn.com.ralvivan.helper.ShareReferenceSaver;

import com.yfcomm.mpos.api.SwiperController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Card payment and terminal parameters on the Bluetooth swiper. */
@RunWith(RobolectricTestRunner.class)
public class SwiperTest {

	/**
	 * One address serves both the saved preference and the bonded shadow device; the connection
	 * error message ends with it.
	 */
	private static final String SWIPER = "66:55:44:33:22:11";

	@After
	public void unpay() {
		SwiperController.setPaying(false);
	}

	/**
	 * The address is always saved; with bonded false the adapter lacks that device, and connecting
	 * fails.
	 */
	private static void setUpSwiper(boolean bonded) {
		ShareReferenceSaver.saveData(RuntimeEnvironment.getApplication(), "CN.COM.SENTER.BLUEADDRESS", SWIPER);
		if (bonded) {
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
					Collections.singleton(ShadowBluetoothDevice.newInstance(SWIPER)));
		}
	}

	/**
	 * Message of the latest alert dialog; throws when none was shown.
	 */
	private static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Returns the screen so typing can chain straight into click.
	 */
	private static <T extends Activity> T type(T screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
		return screen;
	}

	private static void click(Activity screen, int button) {
		screen.findViewById(button).performClick();
		Screens.idle();
	}

	@Test
	public void parametersAreWrittenToTheSwiper() {
		setUpSwiper(true);
		WriteParamsActivity screen = Robolectric.buildActivity(WriteParamsActivity.class).setup().get();
		type(screen, R.id.customerNo, "M001");
		type(screen, R.id.termNo, "T002");
		type(screen, R.id.batchNo, "000003");
		type(screen, R.id.serialNo, "000004");
		click(screen, R.id.btnSave);

		assertEquals("写入成功", ShadowToast.getTextOfLatestToast());
		// deviceData lists merchant and terminal, then serial before batch, the reverse of the
		// order the last two fields are typed in, so the order is pinned here.
		assertArrayEquals(new String[] { "M001", "T002", "000004", "000003" }, SwiperController.deviceData(SWIPER));
	}

	@Test
	public void parametersNeedMerchantAndTerminal() {
		setUpSwiper(true);
		WriteParamsActivity screen = Robolectric.buildActivity(WriteParamsActivity.class).setup().get();
		// The merchant number is checked before the terminal number, and neither failure writes
		// anything, so no toast appears at all.
		click(screen, R.id.btnSave);
		assertEquals("请输入商户号", dialog());
		click(type(screen, R.id.customerNo, "M001"), R.id.btnSave);
		assertEquals("请输入终端号", dialog());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchaseIsUnpaidUnlessPaid() {
		setUpSwiper(true);
		PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		click(type(screen, R.id.mEditMoney, "12.50"), R.id.btnPurchase);
		// Without setPaying(true) the swiper reports the purchase as unpaid.
		assertEquals("消费异常 未支付", dialog());

		SwiperController.setPaying(true);
		click(screen, R.id.btnPurchase);
		assertEquals("消费成功", dialog());
	}

	@Test
	public void purchaseNeedsAnAmountAndCanBeCancelled() {
		setUpSwiper(true);
		PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		click(screen, R.id.btnPurchase);
		assertEquals("请输入消费金额", dialog());

		SwiperController.setPaying(true);
		// The click is not followed by idle, so the progress dialog is still open to be cancelled;
		// idling afterwards lets the cancel message appear.
		type(screen, R.id.mEditMoney, "12.50").findViewById(R.id.btnPurchase).performClick();
		((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
		Screens.idle();
		assertEquals("取消刷卡", dialog());
	}

	@Test
	public void withoutAnAddressOrABondBothScreensShowTheConnectionError() {
		// No address was saved here, so the error ends with an empty address; after saving one
		// without a bond, the same error names it.
		PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		click(type(purchase, R.id.mEditMoney, "1"), R.id.btnPurchase);
		assertEquals("操作失败，返回码：-1 信息:连接蓝牙设备失败：", dialog());

		setUpSwiper(false);
		WriteParamsActivity write = Robolectric.buildActivity(WriteParamsActivity.class).setup().get();
		type(write, R.id.customerNo, "M001");
		click(type(write, R.id.termNo, "T002"), R.id.btnSave);
		assertEquals("操作失败，返回码：-1 信息:连接蓝牙设备失败：" + SWIPER, dialog());
	}
}
