package com.sinovoice.hcicloudsdk.api;

import android.content.Context;

import com.sinovoice.hcicloudsdk.common.AuthExpireTime;

/**
 * Stand-in for the HCI cloud SDK's system part, whose licence server can't be had here. Its
 * licence check stays in force: no licence is ever valid (hciGetAuthExpireTime finds none and
 * hciCheckAuth always refuses), so the app releases the SDK after initialising it.
 */
public class HciCloudSys {

	public static final int HCI_ERR_NONE = 0;
	public static final int HCI_ERR_SYS_NOT_INIT = 100;
	public static final int HCI_ERR_SYS_ALREADY_INIT = 101;
	public static final int HCI_ERR_AUTH_FAILED = 111;

	private static boolean initialised;

	public static synchronized int hciInit(String config, Context context) {
		if (initialised) {
			return HCI_ERR_SYS_ALREADY_INIT;
		}
		initialised = true;
		return HCI_ERR_NONE;
	}

	public static synchronized int hciRelease() {
		if (!initialised) {
			return HCI_ERR_SYS_NOT_INIT;
		}
		initialised = false;
		return HCI_ERR_NONE;
	}

	public static synchronized boolean isInitialised() {
		return initialised;
	}

	public static int hciGetAuthExpireTime(AuthExpireTime expireTime) {
		return HCI_ERR_AUTH_FAILED;
	}

	public static int hciCheckAuth() {
		return HCI_ERR_AUTH_FAILED;
	}

	public static String hciGetErrorInfo(int code) {
		switch (code) {
		case HCI_ERR_NONE:
			return "success";
		case HCI_ERR_SYS_NOT_INIT:
			return "system not initialised";
		case HCI_ERR_SYS_ALREADY_INIT:
			return "system already initialised";
		case HCI_ERR_AUTH_FAILED:
			return "authorisation failed";
		default:
			return "error " + code;
		}
	}
}
