/*
 * Tests ID card recognition on IDCardActivity: a picture is handed over through
 * SaveByteArrayInstence plus an outphoto broadcast, as the camera screen does after a shot, and
 * the fields, the picture and the portrait then appear. HciCloudOcr.placeCard sets the card that
 * recognition returns, and HciCloudSys.hciInit turns on the licence state; release undoes both
 * after each test. Without hciInit recognition stays off, and without a placed card it fails and
 * the camera is told to shoot again.
 */
package com.yf.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.api.ocr.HciCloudOcr;
import com.yf.R;
import com.yf.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Recognising an ID card from a picture, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdCardOcrTest {

	/**
	 * Values in the order the fields are checked: name, sex, nation, birth date, address, number,
	 * issuing office, validity.
	 */
	static final String[] CARD = { "李四", "女", "汉", "19851203", "江苏省南京市鼓楼区中山路2号", "320106198512031222",
			"南京市公安局鼓楼分局", "2015.06.01-2035.06.01" };

	@After
	public void release() {
		HciCloudOcr.placeCard(null);
		HciCloudSys.hciRelease();
	}

	static byte[] cardPicture() {
		// A one-colour 856×540 JPEG; the shown pictures are measured against this size.
		return Screens.picture(856, 540, Color.rgb(220, 230, 240), Bitmap.CompressFormat.JPEG);
	}

	private static String text(IDCardActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Bitmap shown(IDCardActivity screen, int id) {
		return ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
	}

	/** The camera screen hands over a picture, as it does after a shot. */
	private static void shoot(int side) {
		// The buffer must be filled before the broadcast, because the receiver reads the picture
		// from it; side 0 gives the front fields and 1 the back ones.
		SaveByteArrayInstence.getInstance().setBuffer(cardPicture());
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("outphoto").setPackage("com.yf").putExtra("take_photo_type", side));
	}

	private static CaptrueActivity camera(String side) {
		// take_photo is the side minus one, so side "1" gives 0, while text_type keeps the string.
		return Robolectric.buildActivity(CaptrueActivity.class, new Intent().putExtra("activity", "IDCardActivity")
				.putExtra("take_photo", Integer.parseInt(side) - 1).putExtra("text_type", side)).setup().get();
	}

	@Test
	public void frontSideGivesTheFieldsThePictureAndThePortrait() throws Exception {
		HciCloudOcr.placeCard(CARD);
		IDCardActivity screen = Robolectric.buildActivity(IDCardActivity.class).setup().get();
		CaptrueActivity camera = camera("1");
		// hciInit with the screen as context turns recognition on for this test only; release
		// turns it off again.
		HciCloudSys.hciInit("", screen);

		shoot(0);
		// The fields fill only after the broadcast has been handled, so the name is awaited.
		Screens.until(() -> text(screen, R.id.idcard_name).length() > 0);

		assertEquals("李四", text(screen, R.id.idcard_name));
		assertEquals("女", text(screen, R.id.idcard_sex));
		assertEquals("汉", text(screen, R.id.idcard_nation));
		assertEquals("19851203", text(screen, R.id.idcard_brithday));
		assertEquals("江苏省南京市鼓楼区中山路2号", text(screen, R.id.idcard_address));
		assertEquals("320106198512031222", text(screen, R.id.idcard_id));
		// The front picture keeps the source width of 856, and the portrait is cut out at 257 by
		// 378.
		assertEquals(856, shown(screen, R.id.idcard_1).getWidth());
		assertEquals(257, shown(screen, R.id.idcard_icon).getWidth());
		assertEquals(378, shown(screen, R.id.idcard_icon).getHeight());
		// A successful front read finishes the camera screen.
		assertTrue(camera.isFinishing());
	}

	@Test
	public void aGalleryPickWithoutAPathIsNotRecognised() {
		IDCardActivity screen = Robolectric.buildActivity(IDCardActivity.class).setup().get();
		screen.findViewById(R.id.get_photo_1).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// A gallery result whose content URI has no file path starts nothing, so the progress view
		// never becomes visible.
		shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		assertFalse(screen.findViewById(R.id.progress).getVisibility() == View.VISIBLE);
	}

	@Test
	public void backSideGivesTheOfficeAndValidity() throws Exception {
		HciCloudOcr.placeCard(CARD);
		IDCardActivity screen = Robolectric.buildActivity(IDCardActivity.class).setup().get();
		HciCloudSys.hciInit("", screen);

		shoot(1);
		Screens.until(() -> text(screen, R.id.idcard_year).length() > 0);

		assertEquals("南京市公安局鼓楼分局", text(screen, R.id.idcard_unit));
		assertEquals("2015.06.01-2035.06.01", text(screen, R.id.idcard_year));
		assertEquals(540, shown(screen, R.id.idcard_2).getHeight());
	}

	@Test
	public void failedRecognitionShootsAgainUntilTheSixthTry() throws Exception {
		IDCardActivity screen = Robolectric.buildActivity(IDCardActivity.class).setup().get();
		CaptrueActivity camera = camera("1");
		HciCloudSys.hciInit("", screen);

		shoot(0);
		// With no card placed recognition fails and the licence state ends, which until waits for;
		// idling 1500 ms then runs the delayed steps, after which the camera has shot once.
		Screens.until(() -> !HciCloudSys.isInitialised());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(1, camera.takePhotoCount);

		// Each hahaha broadcast with takephoto "1" makes the camera shoot again; the loop allows
		// ten rounds, but the camera finishes after its sixth shot, so the count stops at 6.
		for (int retry = 0; retry < 10 && !camera.isFinishing(); retry++) {
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent("hahaha").setPackage("com.yf").putExtra("takephoto", "1"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		}
		assertTrue(camera.isFinishing());
		assertEquals(6, camera.takePhotoCount);
	}

	@Test
	public void withTheLicenceRefusedRecognitionStaysOff() throws Exception {
		HciCloudOcr.placeCard(CARD);
		IDCardActivity screen = Robolectric.buildActivity(IDCardActivity.class).setup().get();
		assertFalse(HciCloudSys.isInitialised());

		// Recognize returns null while the system is not initialised, and a shot leaves the name
		// field empty even after half a second and an idle.
		assertNull(HciCloudFuncHelper.Recognize(screen, "ocr.local.template.v6", cardPicture(), "template", 0));
		shoot(0);
		Thread.sleep(500);
		Screens.idle();
		assertEquals("", text(screen, R.id.idcard_name));
	}
}
