/*
 * A singleton that loads key=value lines from an asset into Properties when loadAccountInfo is
 * called; the getters read from them.
 */
package com.yf.ocr.bean;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The HCI cloud account that OCR runs under, read from the asset AccountInfo.txt.
 */
public class AccountInfo {

	private static final AccountInfo INSTANCE = new AccountInfo();

	private final Properties values = new Properties();

	public static AccountInfo getInstance() {
		return INSTANCE;
	}

	/** Reads the account from the app's assets; false when it can't be read. */
	public boolean loadAccountInfo(Context context) {
		try {
			InputStream in = context.getAssets().open("AccountInfo.txt");
			try {
				// Properties.load reads ISO-8859-1 text; a second load adds to the keys already
				// read and overwrites any that repeat.
				values.load(in);
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public String getCloudUrl() {
		// A missing key, or any call before a load, gives "" rather than null, so callers can't
		// tell an absent key from an empty one.
		return values.getProperty("cloudUrl", "");
	}

	public String getDeveloperKey() {
		return values.getProperty("developerKey", "");
	}

	public String getAppKey() {
		return values.getProperty("appKey", "");
	}
}
