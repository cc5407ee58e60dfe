/*
 * Drives GoUrlActivity, and the sibling screens that share its jobs, from the Java side the page
 * script would call. It checks what comes back: the javascript: URL last loaded into the page
 * (read through Screens.page), toasts, dialogs, and the requests LocalWeb recorded. Before each
 * test, open starts a new LocalWeb, builds the activity with a url extra and takes the default
 * Bluetooth adapter. close stops the server and clears any card left on OTGReadCardAPI, so no test
 * sees another's card or routes. The two classes named in @Config replace PrintManager.print and
 * MediaStore.scanFile for every test here.
 */
package com.yf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PageRange;
import android.provider.MediaStore;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.lanvovel.idcard.OTGReadCardAPI;
import com.yf.jcs.DeviceListActivity1;
import com.yf.util.Util;

import POSAPI.POSBluetoothAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

/** The jobs of the main web page screen: uploads, printing, messages and ID-card reading. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { GoUrlActivityTest.RecordingPrintManager.class, GoUrlActivityTest.ScanningMediaStore.class })
public class GoUrlActivityTest {

	/** Keeps the print jobs that the app hands to Android's print service. */
	@Implements(PrintManager.class)
	public static class RecordingPrintManager {
		/**
		 * Static, so the last job stays visible to the test thread after the activity's print
		 * call. Nothing here clears them between tests, so waiting for document to become non-null
		 * depends on no earlier test in the same run having printed.
		 */
		static String jobName;
		static PrintDocumentAdapter document;

		/**
		 * Records the name and adapter instead of starting a job, and returns null, so the app
		 * gets no PrintJob back; the test later drives the adapter's layout and write calls
		 * itself.
		 */
		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			jobName = name;
			document = adapter;
			return null;
		}
	}

	/** Android's media store, which the host lacks: it scans the file the camera is to write. */
	@Implements(MediaStore.class)
	public static class ScanningMediaStore {
		/**
		 * Returning a file: URI lets the camera test turn EXTRA_OUTPUT back into a path with
		 * getPath and write the picture there itself.
		 */
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			return Uri.fromFile(file);
		}
	}

	// Eight text fields placed on the card reader; the NFC test expects them back in this order
	// inside showAgentIdInfo, and the Bluetooth test expects the first and the sixth.
	private static final String[] CARD = { "张三", "男", "汉", "19900101", "江苏省苏州市", "320500199001011234",
			"苏州市公安局", "20200101-20400101" };

	private LocalWeb web;
	private ActivityController<GoUrlActivity> controller;
	private GoUrlActivity page;
	private BluetoothAdapter bluetooth;

	@Before
	public void open() throws Exception {
		// LocalWeb is started before the activity is built, so its port property is already set
		// when the screen is created.
		web = LocalWeb.start();
		controller = Robolectric.buildActivity(GoUrlActivity.class, new Intent().putExtra("url", "policy.html")).setup();
		page = Screens.bridge(controller.get(), "goUrl");
		bluetooth = BluetoothAdapter.getDefaultAdapter();
	}

	@After
	public void close() {
		web.close();
		// Empties the reader, which idCardReadOverNfcGoesToThePage relies on to get a failed first
		// read.
		OTGReadCardAPI.placeCard(null, null);
	}

	private static byte[] picture(int colour) {
		return Screens.picture(40, 20, colour, Bitmap.CompressFormat.PNG);
	}

	// Makes a device with the given address and name, which may be null; it counts as bonded only
	// once a test passes it to setBondedDevices.
	private BluetoothDevice bond(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void cameraPictureIsUploadedAndThePageTold() throws Exception {
		web.on("/uploadImageAppServlet", "ok");
		// Gives the host one back-facing camera at index 0 before uploadImage_1 is called.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		page.uploadImage_1("B7");
		// The positive button of the dialog leads to the camera; the test then takes the intent
		// the activity started for a result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
		// Through ScanningMediaStore this is a file: URI, so the test writes the PNG where the
		// camera would have saved its shot, before handing RESULT_OK back.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream shot = new FileOutputStream(new File(output.getPath()))) {
			shot.write(picture(Color.BLUE));
		}
		shadowOf(page).receiveResult(camera, Activity.RESULT_OK, new Intent());

		// uploadCallback(1) marks success here, while the next test expects uploadCallback(0) on
		// failure; the query carries type=3 for a camera shot.
		Screens.until(() -> "javascript:uploadCallback(1)".equals(Screens.page(page)));
		assertEquals("/uploadImageAppServlet?type=3&bizno=B7", web.requests.get(0));
		// ISO-8859-1 maps each byte to one char, so the binary multipart body can be searched as
		// text for the img.jpg part name.
		assertTrue(new String(web.bodies.get(0), "ISO-8859-1").contains("filename=\"img.jpg\""));
	}

	@Test
	public void pickedPictureUploadFailureIsToldToThePage() throws Exception {
		// The server answers 500 with no body, so the upload fails and the page must get
		// uploadCallback(0).
		web.on("/uploadImageAppServlet", 500, new byte[0]);
		Biz_InsuActivity biz = Robolectric.buildActivity(Biz_InsuActivity.class).setup().get();
		Screens.<Biz_InsuActivity>bridge(biz, "bizInsu").uploadImage("B8");
		Intent pick = shadowOf(biz).getNextStartedActivityForResult().intent;
		// The same pick request is answered twice: first with image:1, a URI that names no file,
		// then with a file URI for a real PNG; the first recorded upload uses type=2 for a picked
		// picture.
		shadowOf(biz).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("image:1")));
		File file = File.createTempFile("pick", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(picture(Color.RED));
		}
		shadowOf(biz).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		Screens.until(() -> "javascript:uploadCallback(0)".equals(Screens.page(biz)));
		assertEquals("/uploadImageAppServlet?type=2&bizno=B8", web.requests.get(0));
	}

	@Test
	public void policyPdfIsDownloadedAndPrinted() throws Exception {
		// Builds a two-page PDF in memory with iText so the page count reported by the print
		// adapter can be checked.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, pdf);
		document.open();
		document.add(new Paragraph("page one"));
		document.newPage();
		document.add(new Paragraph("page two"));
		document.close();
		web.on("/GetQRCode4AppServlet.do", 200, pdf.toByteArray());
		File saved = new File("/storage/emulated/0/appfiles/T42.pdf");
		// Deleted first so no T42.pdf from an earlier run is on disk before printPDF downloads it.
		saved.delete();

		// printPDF answers 1 at once while download and printing go on, so the test waits until
		// RecordingPrintManager holds an adapter.
		assertEquals("1", page.printPDF("T42"));
		Screens.until(() -> RecordingPrintManager.document != null);

		assertEquals("/GetQRCode4AppServlet.do?id=T42&type=pdf", web.requests.get(0));
		assertEquals("YF Document", RecordingPrintManager.jobName);
		PrintDocumentInfo[] laid = new PrintDocumentInfo[1];
		// Layout with null attributes must still report two pages, the page count of the
		// downloaded PDF.
		RecordingPrintManager.document.onLayout(null, null, new CancellationSignal(),
				new PrintDocumentAdapter.LayoutResultCallback() {
					@Override
					public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
						laid[0] = info;
					}
				}, new Bundle());
		assertEquals(2, laid[0].getPageCount());
		// With the saved file deleted, onWrite must report failure; the check right after the call
		// relies on the adapter reading the saved file at write time and calling onWriteFailed
		// before onWrite returns.
		saved.delete();
		String[] failed = new String[1];
		RecordingPrintManager.document.onWrite(new PageRange[] { PageRange.ALL_PAGES }, null, new CancellationSignal(),
				new PrintDocumentAdapter.WriteResultCallback() {
					@Override
					public void onWriteFailed(CharSequence error) {
						failed[0] = String.valueOf(error);
					}
				});
		assertNotNull(failed[0]);
	}

	@Test
	public void aPdfThatFailsToDownloadIsToldAndNotKept() throws Exception {
		// A 500 answer must give the failure toast and leave no T43.pdf on disk.
		web.on("/GetQRCode4AppServlet.do", 500, new byte[0]);
		File saved = new File("/storage/emulated/0/appfiles/T43.pdf");
		saved.delete();
		page.printPDF("T43");
		Screens.until(() -> "下载pdf失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(saved.exists());

		// The toast record is reset so the wait below can only be met by QueryBillActivity's own
		// toast, which uses the same servlet path and file name.
		ShadowToast.reset();
		Robolectric.buildActivity(QueryBillActivity.class).setup().get().printPDF("T43");
		Screens.until(() -> "下载pdf失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(saved.exists());
	}

	@Test
	public void receiptGoesToTheOneBondedPrinter() throws Exception {
		// With nothing bonded, print2 answers -1 and shows a toast.
		assertEquals("-1", page.print2("P1"));
		assertEquals("未连接蓝牙打印设备。", ShadowToast.getTextOfLatestToast());

		BluetoothDevice printer = bond("00:11:22:33:44:55", "BTP-P33");
		// Two bonded devices that both carry the printer name give -4.
		shadowOf(bluetooth).setBondedDevices(new HashSet<>(Arrays.asList(printer, bond("00:11:22:33:44:66", "BTP-P33"))));
		assertEquals("-4", page.print2("P1"));

		// One printer among a phone and a nameless device: print2 picks it, returns its address
		// and downloads the receipt picture with id=P1; devices with other names or a null name
		// are passed over.
		shadowOf(bluetooth).setBondedDevices(new HashSet<>(Arrays.asList(printer, bond("00:11:22:33:44:77", "Phone"), bond("00:11:22:33:44:88", null))));
		web.on("/servlet/downAppPzServlet", 200, picture(Color.BLACK));
		assertEquals("00:11:22:33:44:55", page.print2("P1"));

		assertEquals("/servlet/downAppPzServlet?id=P1", web.requests.get(0));
		// Checks only the eight-byte start of what reached the printer, the first byte after it
		// for the all-black picture, and the last three bytes.
		byte[] printed = POSBluetoothAPI.getInstance(page).printed();
		assertArrayEquals(new byte[] { 0x1D, 'v', '0', 0, 75, 0, 44, 1 }, Arrays.copyOf(printed, 8));
		assertEquals((byte) 0xFF, printed[8]);
		assertArrayEquals(new byte[] { 0x1B, 'd', 3 }, Arrays.copyOfRange(printed, printed.length - 3, printed.length));
	}

	/** What the page's message callback is handed after the call: the messages' texts and the new indexes. */
	private String messagesToThePage(Runnable call) throws Exception {
		String before = Screens.page(page);
		call.run();
		// The wait needs a getMsgHandle URL that differs from the one loaded before the call, so
		// two calls in a row with the same answer would not satisfy it.
		Screens.until(() -> Screens.page(page).startsWith("javascript:getMsgHandle('") && !Screens.page(page).equals(before));
		String url = Screens.page(page);
		// The JSON sits between the first and last single quote of the URL, so quotes inside the
		// JSON do not cut it short.
		JSONObject messages = new JSONObject(url.substring(url.indexOf('\'') + 1, url.lastIndexOf('\'')));
		JSONArray data = messages.getJSONArray("data");
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			texts.append(data.getJSONObject(i).getString("msg")).append(' ');
		}
		// The result is each message text followed by a space, then minIndex-maxIndex, e.g. msg2
		// msg1 1-2.
		return texts.append(messages.getInt("minIndex")).append('-').append(messages.getInt("maxIndex")).toString();
	}

	@Test
	public void pushedMessagesArePagedToThePage() throws Exception {
		// Three messages are pushed while agent1 is the saved login and one, with extras, while
		// agent2 is; agent1 is then restored, so only msg0 to msg2 should reach agent1's pages.
		Util.saveLoginInfo(page, "agent1");
		for (int i = 0; i < 3; i++) {
			JPushInterface.pushMessage(page, "msg" + i, null);
		}
		Screens.idle();
		Util.saveLoginInfo(page, "agent2");
		JPushInterface.pushMessage(page, "other", "{\"k\":1}");
		Screens.idle();
		Util.saveLoginInfo(page, "agent1");

		// Trace: lastMsgs(2, -1) gives the newest two, newest first, as 1-2; lastMsgs(2, 1) gives
		// what lies before index 1, only msg0, as 0-1; getNewMsg(0) gives what follows index 0,
		// oldest first, as 0-2.
		assertEquals("msg2 msg1 1-2", messagesToThePage(() -> page.lastMsgs(2, -1)));
		assertEquals("msg0 0-1", messagesToThePage(() -> page.lastMsgs(2, 1)));
		assertEquals("msg1 msg2 0-2", messagesToThePage(() -> page.getNewMsg(0)));
		// Each push is also broadcast for Login; reduce keeps the last such broadcast, which must
		// carry agent2's text and extras.
		Intent toLogin = shadowOf(page.getApplication()).getBroadcastIntents().stream()
				.filter(sent -> Login.MESSAGE_RECEIVED_ACTION.equals(sent.getAction())).reduce((a, b) -> b).get();
		assertEquals("other", toLogin.getStringExtra(Login.KEY_MESSAGE));
		assertEquals("{\"k\":1}", toLogin.getStringExtra(Login.KEY_EXTRAS));
	}

	@Test
	public void idCardReadOverBluetoothGoesToThePage() throws Exception {
		OTGReadCardAPI.placeCard(CARD, picture(Color.GRAY));
		shadowOf(bluetooth).setEnabled(true);
		shadowOf(bluetooth).setBondedDevices(new HashSet<>(Arrays.asList(bond("AA:BB:CC:DD:EE:FF", "Reader"))));

		// init_lanya starts the device list for a result; the test builds DeviceListActivity1 with
		// that intent, clicks the one bonded reader at position 0 and feeds the list's result code
		// and intent back to the page.
		page.init_lanya();
		Intent pickReader = shadowOf(page).getNextStartedActivityForResult().intent;
		Activity list = Robolectric.buildActivity(DeviceListActivity1.class, pickReader).setup().get();
		ListView readers = Screens.find(list, ListView.class);
		readers.performItemClick(null, 0, 0);
		shadowOf(page).receiveResult(pickReader, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// Only the name and number, CARD[0] and CARD[5], reach the page on this path.
		Screens.until(() -> "javascript:readIdCardSuccess('张三','320500199001011234')".equals(Screens.page(page)));
	}

	@Test
	public void noBondedReaderIsToldToPairFirst() {
		shadowOf(bluetooth).setEnabled(true);
		page.init_lanya();
		Intent pickReader = shadowOf(page).getNextStartedActivityForResult().intent;
		Activity list = Robolectric.buildActivity(DeviceListActivity1.class, pickReader).setup().get();
		// No device is bonded and nothing is clicked, so the list's own result goes back unchanged
		// and the page must ask for pairing in a dialog.
		shadowOf(page).receiveResult(pickReader, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		assertEquals("未匹配对应的蓝牙设备！请先自行匹配...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void idCardReadOverNfcGoesToThePage() {
		shadowOf(bluetooth).setEnabled(false);
		page.init_lanya_1();
		// Bluetooth is off; the NFC feature and adapter are turned on after init_lanya_1 and
		// before initNfc, which must answer 1.
		shadowOf(page.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(page)).setEnabled(true);
		assertEquals("1", page.initNfc());

		// The same discovered-tag intent goes through onNewIntent twice: first with the reader
		// empty, giving the failure dialog, then with CARD placed, giving showAgentIdInfo with
		// '1', the eight fields in order and three empty strings.
		Intent tag = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
		controller.newIntent(tag);
		Screens.idle();
		assertEquals("读卡失败！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		OTGReadCardAPI.placeCard(CARD, picture(Color.GRAY));
		controller.newIntent(tag);
		Screens.idle();
		assertEquals("javascript:showAgentIdInfo('1','张三','男','汉','19900101','江苏省苏州市','320500199001011234',"
				+ "'苏州市公安局','20200101-20400101','','','')", Screens.page(page));
	}
}
