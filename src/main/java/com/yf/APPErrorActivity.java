/*
 * Shows a portal page in a full-screen WebView, picking the page from the intent's "url" extra,
 * and exposes this activity to the page's scripts as "error". The back key never closes the screen
 * directly. A first press sends the user to Login, and a second press within two seconds offers a
 * dialog to exit the process or go to Login.
 */
package com.yf;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.yf.ocr.BaseActivity;

@SuppressLint("JavascriptInterface")
public class APPErrorActivity extends BaseActivity {


    private WebView webview;
    /**
     * Time of the last back press that opened Login. Starting at 0 makes the first press always
     * count as a fresh one.
     */
    private long exitTime = 0;

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_apperror);

        webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(this, "error");

        String para = getIntent().getStringExtra("url");

        // The extra is appended as-is, so a missing extra puts the text null into the path.
        String url = "https://portal.example/wxreport/app/" + para;
        webview.loadUrl(url);

        setContentView(webview);
    }


    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        boolean result=true;
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Example: a press at t=10000 ms sets exitTime and opens Login. Another at t=11500 ms
            // is within 2000 ms, so it shows the dialog instead.
            if ((System.currentTimeMillis()-exitTime) > 2000)
            {
                exitTime = System.currentTimeMillis();
                Intent intent = new Intent(APPErrorActivity.this, Login.class);
                startActivity(intent);
            }
            else
            {
                String[] listName= new String[]{getString(R.string.exit),getString(R.string.logout)};
                DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // which is the tapped row of listName: 0 is the exit entry and 1 the
                        // logout entry.
                        if (0==which) {
                            System.exit(0);

                        }
                        else if (1==which) {
                            Intent intent = new Intent(APPErrorActivity.this, Login.class);
                            startActivity(intent);
                        }
                    }
                };
                UiDlg.showListDialog(APPErrorActivity.this, listName, listener);
            }
        }
        else
        {
            result=super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
