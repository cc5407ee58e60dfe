/*
 * Checks the bytes a bonded Bluetooth printer receives from the print test screen and from the
 * MSPprint receipt. bondPrinter makes one shadow device the adapter's only bonded device, and
 * received reads back what that device has been sent so far. The receipt test walks an ordered
 * list of fragments through the decoded text, so a missing, reordered or trailing part fails.
 */
package com.yf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/** The print test screen and the policy receipt, on a bonded Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

	/**
	 * The prefix both outputs must start with, taken as the first six bytes the printer got before
	 * the title text.
	 */
	private static final byte[] TITLE_MODE = { 0x1B, 'E', 1, 0x1D, '!', 0x11 };

	/**
	 * The address set here is the one the receipt test hands to the manager, so both must stay
	 * equal.
	 */
	private static BluetoothDevice bondPrinter() {
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
		return printer;
	}

	/** What the printer got so far. */
	private static byte[] received(BluetoothDevice printer) throws Exception {
		// The array is sized by available(), so only bytes already written are read and nothing
		// blocks; callers must let the write finish first.
		InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return bytes;
	}

	@Test
	public void printTestScreenPrintsTheTitleInTitleMode() throws Exception {
		BluetoothDevice printer = bondPrinter();
		PrintTest screen = Robolectric.buildActivity(PrintTest.class).setup().get();
		// The connection completes after setup returns, so printing waits until the manager
		// reports it.
		Screens.until(() -> screen.m_BluetoothManager.IsConnected());

		Screens.<PrintTest>bridge(screen, "printTest").print();

		byte[] got = received(printer);
		assertArrayEquals(TITLE_MODE, Arrays.copyOf(got, 6));
		// Everything after the six-byte prefix is GBK text: the title line with four leading
		// spaces and a newline.
		assertEquals("    示例公司\n", new String(got, 6, got.length - 6, "GBK"));
	}

	@Test
	public void withoutABondedPrinterTheScreenWarns() throws Exception {
		// With no bonded device the screen warns on creation, and a later print warns to connect
		// first instead of sending anything.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		PrintTest screen = Robolectric.buildActivity(PrintTest.class).setup().get();
		assertEquals("蓝牙设备未连接！", ShadowToast.getTextOfLatestToast());

		screen.print();
		assertEquals("请先连接打印机！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void receiptIsPrintedWholeAndInOrder() throws Exception {
		BluetoothDevice printer = bondPrinter();
		// The address is set on a fresh manager instance and MSPprint still reaches the printer,
		// so the address outlives that instance.
		new bluetooth.sdk.BluetoothManager().setServerAddress("00:11:22:33:44:55");

		new MSPprint().print();

		String receipt = new String(received(printer), "GBK");
		assertTrue(receipt.startsWith(new String(TITLE_MODE, "GBK") + "    示例保险\n"));
		String[] order = { "互联网销售电子保单查询凭证", "保单号：", "投/被保人姓名：张三", "证件号：", "保险期间：",
				"保险费：壹元壹角\n", "保险责任：", "特别约定：", "《示例交通意外伤害保险", "请登陆：", "全国统一客户服务电话：",
				"出票时间：", "示例保险公司江苏省分公司\n\n\n\n\n" };
		// Each fragment must start at or after the end of the previous match, and the last must
		// end the text exactly; a missing fragment makes indexOf return -1, failing with that
		// fragment as the message.
		int at = 0;
		for (String part : order) {
			int found = receipt.indexOf(part, at);
			assertTrue(part, found >= at);
			at = found + part.length();
		}
		assertEquals(receipt.length(), at);
	}
}
