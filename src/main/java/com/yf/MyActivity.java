/*
 * Hosts a full-screen WebView showing a remote page and exposes this activity to the page's
 * JavaScript as "my", so the page drives native actions: opening the sale screen, returning to the
 * index, opening other pages in GoUrlActivity or MyGoUrlActivity, checking for updates, exiting
 * and sharing. Most navigation methods start the target and finish this activity so it does not
 * stay on the stack. The back key is handled natively: a press opens IndexActivity and records the
 * time, and a second press within two seconds shows an exit-or-logout list instead.
 */
package com.yf;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.yf.ocr.BaseActivity;
import com.yf.util.UpdateManager;
import com.yf.util.Util;

@SuppressLint("JavascriptInterface")
public class MyActivity extends BaseActivity {

    private Handler handler = null;
    /**
     * Time in milliseconds of the last back press that opened the index; starting at zero means
     * the first press always falls outside the two-second window.
     */
    private long exitTime = 0;
    private WebView webview;
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(this, "my");
        String url = "wd.html";
        // The version parameter is fixed, so the page requested is wd.html?version=3.5 under the
        // base path.
        webview.loadUrl("https://app.example/wxreport/app/" + url + "?version="
                + "3.5");
        setContentView(webview);

    }
    /*
     * 核保销售
     */

    @JavascriptInterface
    public void index2salePage0() {
        // Unlike the other navigation methods this one does not finish, so leaving the sale screen
        // returns to this page.
        Intent intent = new Intent();
        intent.setClass(this, SaleXPX11Activity.class);
        startActivity(intent);
    }



    /*
     * 退出系统
     */
    @JavascriptInterface
    public void loginout() {
        // removeALLActivity comes from BaseActivity; the process is then ended outright with
        // System.exit.
        removeALLActivity();
        System.exit(0);
    }
    /*
     * 返回首页
     */
    @JavascriptInterface
    public void goback() {
        Intent intent = new Intent(this, IndexActivity.class);
        startActivity(intent);
        finish();
    }
    /*
     * 版本更新
     */
    @JavascriptInterface
    public int updateApp(String version) {
        handler = new Handler();
        // Sets the shared static Util.updateFlag before the UpdateManager is built, so anything
        // reading it during the check sees the value my.
        Util.updateFlag = "my";
        UpdateManager um = new UpdateManager(MyActivity.this, handler,webview);
        // The page receives 1 when checkUpdate returns true for the given version and 0 otherwise,
        // a plain number instead of a boolean.
        return (um.checkUpdate(version))?1:0;

    }

    @JavascriptInterface
    public void gofoot(String html) {
        Intent intent = new Intent(this, GoUrlActivity.class);
        intent.putExtra("url", html);
        startActivity(intent);
        finish();
    }

    @JavascriptInterface
    public void mygourl(String html) {
        // Any value containing querySalePolicy goes to the native QueryBillActivity and the value
        // itself is dropped; every other value is passed as the url extra to MyGoUrlActivity,
        // which appends it to the base address. Both branches finish this activity.
        if (html.contains("querySalePolicy")) {
            Intent intent = new Intent(this, QueryBillActivity.class);
            startActivity(intent);
            finish();
        } else{
            Intent intent = new Intent(this, MyGoUrlActivity.class);
            intent.putExtra("url", html);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns true in both branches, so the system's default back handling never
        // runs; other keys return whatever the superclass decides.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - exitTime) > 2000) { // 如果两次按键时间间隔大于2秒，则不退出
                exitTime = System.currentTimeMillis(); // 更新exitTime
                // The index is started without finishing, so this page stays beneath it.
                Intent intent = new Intent(this, IndexActivity.class);
                startActivity(intent);
            } else {
                String[] listName = { getString(R.string.exit),getString(R.string.logout) };
                // The first item exits the app; the second logs out to the welcome screen.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based index of the tapped label: 1 is the logout
                        // entry, and any other value, here only 0, runs removeALLActivity.
                        if (1 == which) {
                            Intent intent = new Intent(MyActivity.this,
                                    Welcome.class);
                            startActivity(intent);
                            finish();
                        } else {
                            removeALLActivity();
                        }
                    }
                };
                // The two labels come from string resources; the helper reports the chosen index
                // to the listener.
                UiDlg.showListDialog(this, listName, listener);
            }
        } else {
            ret = super.onKeyDown(keyCode, event); // 继续向下传递
        }
        return ret;
    }


    @JavascriptInterface
    public void WxShare(
            final String text,final String url,final String type,
            final String title,
            final String description,
            final String imgUrl
    ) {
        Toast.makeText(MyActivity.this, "去分享。。", Toast.LENGTH_LONG).show();
        // The image download and the share run off the calling thread. Any exception shows the
        // failure toast.
        new Thread(
                new Runnable() {
                    public void run() {
                        boolean shared = false;
                        try {
                            // If the download or the share throws, shared stays false and the
                            // failure toast is shown.
                            Bitmap bit = Util.getBitMap(imgUrl);
                            shared = Util.WxShare(text,url,type,MyActivity.this,title,description,bit);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Copied into a final local because the inner Runnable can only capture
                        // effectively final values, and shared is reassigned in the try.
                        final boolean b = shared;
                        // Toasts need a Looper, so show the result on the UI thread
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(b){
                                    Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_LONG).show();
                                }else{
                                    Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
        ).start();
    }

}
