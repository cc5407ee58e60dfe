/*
 * An abstract class rather than an interface, so every callback already has an empty body and a
 * screen only overrides the ones it needs.
 */
package com.yf;

/**
 * What the Bluetooth swiper reports to a screen. Each screen overrides the reports it handles;
 * the others are ignored.
 */
public abstract class BlueListener {

	public void onTimeout() {
	}

	public void onTradeCancel() {
	}

	/** The outcome of a purchase: result 0 is success, else the message tells why. */
	public void OnExpend(byte result, byte yllen, String string) {
	}

	public void onError(int errorCode, String message) {
	}

	/** A finished step: 48 when the device is connected. */
	public void onResultSuccess(int resultType) {
	}

	/** What the device's ID-card reader answered. */
	public void OnRcvIdentityData(int length, byte[] data) {
	}
}
