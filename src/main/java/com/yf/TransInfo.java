/*
 * Keeps one transaction id and one Bluetooth address in static fields shared by all callers; each
 * setter overwrites the stored value.
 */
package com.yf;

public class TransInfo {

	private static int transId;

	public static int getTransId() {
		return transId;
	}

	public static void setTransId(int mTransId) {
		transId = mTransId;
	}

	private static String bluAddress;

	public static String getblueAddress() {
		return bluAddress;
	}

	public static void setblueAddress(String mBluAddress) {
		bluAddress = mBluAddress;
	}
}
