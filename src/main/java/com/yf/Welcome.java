/*
 * Opens the login screen and finishes at once, so pressing back on login never returns to this
 * blank screen.
 */
package com.yf;

import android.content.Intent;
import android.os.Bundle;

import com.yf.ocr.BaseActivity;

/**
 * The launcher, and where logging out returns: it opens the login screen.
 */
public class Welcome extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, Login.class));
		finish();
	}
}
