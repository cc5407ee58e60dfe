/*
 * Static helpers turn bytes into upper-case hex text and back, join two arrays, and pack or unpack
 * little-endian 2- and 4-byte values. The card reader code uses them to log, build and parse
 * frames, and an instance only carries one buffer with its count.
 */
package android_serialport_api;

import java.nio.charset.StandardCharsets;

/**
 * The reader engine's byte helper: hex text, joining, little-endian lengths. An instance is the
 * result of one serial port read: the bytes and their count.
 */
public class ByteUtils {

	public byte[] data;
	public int length;

	/** The bytes as upper-case hex, "" for null. */
	public static String toHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder s = new StringBuilder();
		for (byte x : data) {
			// Masking with 0xFF makes each byte non-negative before formatting, so -1 prints as FF
			// and every byte gives exactly two characters; a 3-byte array yields 6 characters.
			s.append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}

	/** The two arrays joined; a null one counts as empty. */
	public static byte[] concat(byte[] first, byte[] second) {
		byte[] x = first == null ? new byte[0] : first;
		byte[] y = second == null ? new byte[0] : second;
		byte[] joined = new byte[x.length + y.length];
		System.arraycopy(x, 0, joined, 0, x.length);
		System.arraycopy(y, 0, joined, x.length, y.length);
		return joined;
	}

	/** The value as 4 bytes, little-endian. */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/** The value as a 2-byte length, little-endian. */
	public static byte[] shortToBytes(int value) {
		// Only the low 16 bits survive: 70000 (0x11170) gives 70 11, and the top 0x1 is lost.
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	/** Hex text ("3002") as bytes. */
	public static byte[] hexToBytes(String hex) {
		// Each byte takes two hex digits, in either case. An odd length drops the last digit, so
		// "ABC" gives one byte, 0xAB, and a pair that is not hex throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** A 2-byte little-endian length. */
	public static int bytesToShort(byte[] two) {
		// Each byte is masked before shifting, so 0xFF does not sign-extend: {0x34, 0x12} gives
		// 0x1234, which is 4660.
		return (two[0] & 0xFF) | (two[1] & 0xFF) << 8;
	}

	/** A 4-byte little-endian length. */
	public static int bytesToInt(byte[] four) {
		return (four[0] & 0xFF) | (four[1] & 0xFF) << 8 | (four[2] & 0xFF) << 16 | (four[3] & 0xFF) << 24;
	}

	/** The card's DN bytes as text, "" for null. */
	public static String toAscii(byte[] data) {
		return data == null ? "" : new String(data, StandardCharsets.US_ASCII);
	}
}
