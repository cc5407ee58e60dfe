package com.yf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralvivan.helper.ShareReferenceSaver;

import com.senter.cardserver.CardServer;
import com.yfcomm.mpos.api.IdCardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/** Reading an ID card through the swiper's reader and the card server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = IdCardReadingTest.RealSleep.class)
public class IdCardReadingTest {

	/** The reader engine waits for its answer with SystemClock.sleep: here that really waits. */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			try {
				// Blocks the calling thread for the full time; on interrupt the flag is set again
				// so callers further up can still see it.
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	static final String SWIPER = "66:55:44:33:22:11";
	/**
	 * Nine fields as the reader gives them; the screen shows codes 1 and 01 as 男 and 汉, 19900101
	 * as 1990 年 01 月 01 日, and the last two dates joined as 2020.01.01-2040.01.01.
	 */
	static final String[] CARD = { "张三", "1", "01", "19900101", "江苏省苏州市姑苏区人民路1号", "320508199001011234",
			"苏州市公安局姑苏分局", "20200101", "20400101" };

	private CardServer server;
	private BluetoothDevice swiper;

	@Before
	public void setUp() throws Exception {
		// Phone-state permission is granted to the application before any screen is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		swiper = ShadowBluetoothDevice.newInstance(SWIPER);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(swiper));
		server = CardServer.start();
		// The port is read from the started server, so these saves must follow CardServer.start.
		ShareReferenceSaver.saveData(RuntimeEnvironment.getApplication(), "CN.COM.SENTER.BLUEADDRESS", SWIPER);
		ShareReferenceSaver.saveData(RuntimeEnvironment.getApplication(), "CN.COM.SENTER.SERVER_KEY1", "127.0.0.1");
		ShareReferenceSaver.saveData(RuntimeEnvironment.getApplication(), "CN.COM.SENTER.PORT_KEY1", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		// Clears the placed card so later tests start with an empty reader, as
		// withoutACardTheReadFails needs.
		IdCardReader.placeCard(null, null, null);
	}

	static byte[] portrait() {
		// cardIsReadAndHandedToThePage expects the shown photo to be 102 pixels wide.
		return Screens.picture(102, 126, Color.rgb(200, 180, 160), Bitmap.CompressFormat.PNG);
	}

	private static IdentityAuthentication read() throws Exception {
		IdentityAuthentication screen = Robolectric.buildActivity(IdentityAuthentication.class).setup().get();
		Screens.<IdentityAuthentication>bridge(screen, "idCard").jsReadIdCard();
		return screen;
	}

	/** The screen's own views, which the page covers. */
	private static String text(IdentityAuthentication screen, String view) {
		// Reads a private TextView field by name through reflection, so renaming these fields in
		// IdentityAuthentication breaks the tests.
		return ReflectionHelpers.<TextView>getField(screen, view).getText().toString();
	}

	@Test
	public void cardIsReadAndHandedToThePage() throws Exception {
		byte[] fingerprints = new byte[1024];
		Arrays.fill(fingerprints, (byte) 7);
		IdCardReader.placeCard(CARD, portrait(), fingerprints);

		IdentityAuthentication screen = read();
		Screens.until(() -> Screens.page(screen).startsWith("javascript:readIdCardSuccess("));

		// The name reaches the page padded with spaces to a fixed width, 张三 plus 13 spaces, while
		// the number comes as given.
		assertEquals("javascript:readIdCardSuccess(\"张三             \",\"320508199001011234\")", Screens.page(screen));
		assertEquals("男", text(screen, "sexTextView"));
		assertEquals("汉", text(screen, "folkTextView"));
		assertEquals("1990 年 01 月 01 日", text(screen, "birthTextView"));
		assertEquals("2020.01.01-2040.01.01", text(screen, "validDateTextView"));
		assertTrue(text(screen, "policyTextView").startsWith("苏州市公安局姑苏分局"));
		// The photo may be set after the page call, so the test waits for a drawable before
		// checking its width.
		Screens.until(() -> ReflectionHelpers.<ImageView>getField(screen, "photoView").getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) ReflectionHelpers.<ImageView>getField(screen, "photoView").getDrawable()).getBitmap();
		assertEquals(102, shown.getWidth());
	}

	@Test
	public void withoutTheServerTheConnectionFails() throws Exception {
		IdCardReader.placeCard(CARD, portrait(), null);
		// The server is closed before the read, so the reader cannot connect and the toast must
		// say so.
		server.close();

		read();
		Screens.until(() -> ShadowToast.showedToast("服务器连接失败!"));
	}

	@Test
	public void withoutACardTheReadFails() throws Exception {
		read();
		Screens.until(() -> ShadowToast.showedToast("读卡失败!"));
		// With no card, the read fails after exactly one connection to the server.
		assertEquals(1, server.connections());
	}

	@Test
	public void cardWithoutFingerprintsIsReadToo() throws Exception {
		IdCardReader.placeCard(CARD, portrait(), null);
		IdentityAuthentication screen = read();
		Screens.until(() -> Screens.page(screen).startsWith("javascript:readIdCardSuccess("));
	}

	@Test
	public void printSendsTheTestReceiptToTheSwiper() throws Exception {
		IdentityAuthentication screen = Robolectric.buildActivity(IdentityAuthentication.class).setup().get();
		Screens.<IdentityAuthentication>bridge(screen, "idCard").print();

		// The bytes written to the swiper's socket are read back from its output sink.
		InputStream sink = shadowOf(swiper.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
		byte[] sent = new byte[sink.available()];
		sink.read(sent);
		byte[] title = "打印测试 ".getBytes("gb2312");
		// The first two bytes hold the whole message length, low byte first. Bytes 2 to 9 are
		// fixed except index 8, the title length: 打印测试 plus a space is 4×2+1 = 9 bytes in GB2312.
		// The title follows from index 10, then the test URL and three closing bytes.
		assertEquals(sent.length, (sent[0] & 0xFF) | (sent[1] & 0xFF) << 8);
		assertArrayEquals(new byte[] { 1, 100, 1, 2, 0, 16, (byte) title.length, 0 }, Arrays.copyOfRange(sent, 2, 10));
		assertArrayEquals(title, Arrays.copyOfRange(sent, 10, 10 + title.length));
		assertTrue(new String(sent, "ISO-8859-1").contains("https://www.baidu.com/"));
		assertArrayEquals(new byte[] { 4, 3, 1 }, Arrays.copyOfRange(sent, sent.length - 3, sent.length));
	}
}
