/*
 * Builds the home-page hint text from the device's NFC state and makes its action link open the
 * system Settings screen, through a SpanFormatter given a Handler bound to the calling activity.
 */
package com.yf.sinpo.xnfc.ui;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.yf.MyApplication;
import com.yf.R;

public final class MainPage {

    /**
     * Checks run in order: no adapter means NFC is unsupported, an adapter that is off means
     * disabled, and otherwise NFC works but no card is present.
     */
    public static CharSequence getContent(Activity activity) {
    	int id = 0;
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
    	if (nfc == null){
    		id = R.string.info_nfc_notsupport;
    	}else if (!nfc.isEnabled()){
    		id = R.string.info_nfc_disabled;
    	}else{
    		id = R.string.info_nfc_nocard;
    	}
    	String tip = MyApplication.getStringResource(id);
    	return new SpanFormatter(new Handler(activity)).toSpanned(tip);
    };
    
    /**
     * Ignores the action text, so every link in the hint opens the general Settings screen with
     * request code 0.
     */
    private static final class Handler implements SpanFormatter.ActionHandler {
        private final Activity activity;

        Handler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void handleAction(CharSequence action) {
        	startNfcSettingsActivity();
        }

        private void startNfcSettingsActivity() {
            activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
        }
    }

    private MainPage() {
    }
}
