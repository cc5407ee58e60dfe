/*
 * Shows a WebView page whose path comes from the url extra, appended to the fixed base address,
 * and exposes this activity to the page's JavaScript as mygourl. The page can return to
 * MyActivity, open GoUrlActivity or end the process, and any key press opens MyActivity.
 */
package com.yf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.yf.ocr.BaseActivity;

@SuppressLint("JavascriptInterface")
public class MyGoUrlActivity extends BaseActivity {

    private WebView webview;
    private BluePrintUtil bputil;
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout is replaced at once by the WebView set as content below.
        setContentView(R.layout.activity_go_url);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(this, "mygourl");
        // A missing url extra gives null, which string concatenation turns into the text null at
        // the end of the address.
        webview.loadUrl("https://app.example/wxreport/app/" + url);
        setContentView(webview);

    }

    @JavascriptInterface
    public void goback() {
        Intent intent = new Intent(this, MyActivity.class);
        startActivity(intent);
        finish();
    }


    @JavascriptInterface
    public void loginout(String gogo) {
        removeALLActivity();
        System.exit(0);
    }


    @JavascriptInterface
    public void togomy() {

        // Does not finish, so this page stays beneath the new MyActivity.
        Intent intent = new Intent();
        intent.setClass(this, MyActivity.class);
        startActivity(intent);
    }


    @JavascriptInterface
    public void gofoot(String html) {
        Intent intent = new Intent(this, GoUrlActivity.class);
        intent.putExtra("url", html);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key, not only back, opens MyActivity and is reported as consumed; this activity
        // itself is not finished.
        Intent intent = new Intent(this, MyActivity.class);
        startActivity(intent);

        return true;
    }

}
