package android_serialport_api;

import java.nio.charset.StandardCharsets;

/**
 * The reader engine's byte helper: hex text, joining, little-endian lengths. An instance is the
 * result of one serial port read: the bytes (a) and their count (b).
 */
public class b {

	public byte[] a;
	public int b;

	/** The bytes as upper-case hex, "" for null. */
	public static String c(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder s = new StringBuilder();
		for (byte x : data) {
			s.append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}

	/** The two arrays joined; a null one counts as empty. */
	public static byte[] a(byte[] first, byte[] second) {
		byte[] x = first == null ? new byte[0] : first;
		byte[] y = second == null ? new byte[0] : second;
		byte[] joined = new byte[x.length + y.length];
		System.arraycopy(x, 0, joined, 0, x.length);
		System.arraycopy(y, 0, joined, x.length, y.length);
		return joined;
	}

	/** The value as 4 bytes, little-endian. */
	public static byte[] b(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/** The value as a 2-byte length, little-endian. */
	public static byte[] a(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	/** Hex text ("3002") as bytes. */
	public static byte[] a(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** A 2-byte little-endian length. */
	public static int a(byte[] two) {
		return (two[0] & 0xFF) | (two[1] & 0xFF) << 8;
	}

	/** A 4-byte little-endian length. */
	public static int b(byte[] four) {
		return (four[0] & 0xFF) | (four[1] & 0xFF) << 8 | (four[2] & 0xFF) << 16 | (four[3] & 0xFF) << 24;
	}

	/** The card's DN bytes as text, "" for null. */
	public static String d(byte[] data) {
		return data == null ? "" : new String(data, StandardCharsets.US_ASCII);
	}
}
