/*
 * Hosts the app's main page in a WebView and lets its scripts open other screens, save the login
 * name and register a push alias through the JavaScript object "index". onCreate builds the start
 * URL from intent extras and encodes any address twice. Alias registration goes through mHandler
 * to JPush. The callback reports success or failure for the stored user code to the server on a
 * new thread, and on code 6002 it also warns the user and retries after a minute if a network is
 * connected.
 */
package com.yf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.yf.ocr.BaseActivity;
import com.yf.push.ExampleUtil;
import com.yf.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("JavascriptInterface")
public class IndexActivity extends BaseActivity{
	private int sdkversion = Build.VERSION.SDK_INT;
	private String model = Build.MODEL;
	private String mobileMess="";
	private WebView webview ;
    private String setAlisurl;
    /**
     * Set by setAlias before the alias message is posted, so the callback's report URL carries it.
     */
    private  String user_code;
	
	  private static final String TAG = "JPush";
      private static final int MSG_SET_ALIAS = 1001;
      private static final int MSG_SET_TAGS = 1002;
      

@SuppressWarnings("deprecation")
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_index);
	webview =  new WebView(this);
	WebSettings webSetting = webview.getSettings();
    webSetting.setJavaScriptEnabled(true);
    webview.addJavascriptInterface(this, "index");
    // With a url extra, the page is that path under the app base with address1 appended. Without
    // one, the index page is built from the x, y and address extras.
    String url = getIntent().getStringExtra("url");
	  String address1 = getIntent().getStringExtra("address1");
	    try{	
	    if(StringUtils.isEmpty(url)){
	    	String x="0";
	    	String y="0";
	    	String address="";
	    	// x and y stay "0" only when the intent has no extras bundle at all.
	    	Bundle bundle =getIntent().getExtras();
	    	if(bundle!=null){
	    	x=bundle.getString("x");
	    	y=bundle.getString("y");
	    	address=bundle.getString("address");
	    	}
	    	if(!address.equals("")){
	    	// Encoded twice, so a space becomes "+" and then "%2B"; reading it back takes two
	    	// decodes.
	    	address=URLEncoder.encode(URLEncoder.encode(address, "UTF-8"),"UTF-8");
	    	}
	        url = "index.html?loginType=0&x="+x+"&y="+y+"&address="+address;
	        webview.loadUrl("https://portal.example/wxreport/app/"+url);
	    } 
	    else{
	    	if(!address1.equals("")){
	    		address1=URLEncoder.encode(URLEncoder.encode(address1, "UTF-8"),"UTF-8");
	    	}
	        webview.loadUrl("https://portal.example/wxreport/app/"+url+"&address="+address1); 
	      }
	    }catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Shows the WebView in place of the inflated layout.
		setContentView(webview);
	}

	/**
	 * Bound to the main thread's looper. It performs alias registration, while MSG_SET_TAGS is
	 * only logged.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

          
                case MSG_SET_ALIAS:
                    Log.d(TAG, "Set alias in handler.");
                    // Sets the alias with no tags; this same path serves the first attempt and the
                    // delayed retry.
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                    break;

                case MSG_SET_TAGS:
                    Log.d(TAG, "Set tags in handler.");
                    break;

                default:
                    Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };
    /**
     * Code 0 reports flag=1 and code 6002 reports flag=0; any other code is only logged.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs ;
            switch (code) {
            case 0:
                // The report runs on a new thread, its response is ignored and any exception is
                // only printed.
                setAlisurl = "https://portal.example/APPUtilServlet?type=4&flag=1&userCode="+user_code;
                new Thread(new Runnable() {
        			@Override
        			public void run() {
        				try {
        					Util.getHtmlByteArray(setAlisurl);
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        			}
        		}).start();
                break;
                
            case 6002:
                setAlisurl = "https://portal.example/APPUtilServlet?type=4&flag=0&userCode="+user_code;
                new Thread(new Runnable() {
        			@Override
        			public void run() {
        				try {
        					Util.getHtmlByteArray(setAlisurl);
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        			}
        		}).start();
                
                new AlertDialog.Builder(IndexActivity.this)
        		.setTitle("提示")
        		.setMessage("注册别名失败！推送消息将无法收到，请重新登录注册！")
        		.setPositiveButton("确定", null)
        		.show();
                
                // 延迟 60 秒来调用 Handler 设置别名
                if (ExampleUtil.isConnected(getApplicationContext())) {
                    // Retries with the same alias after 60,000 ms, but only when connected;
                    // otherwise no retry is scheduled.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                } else {
                    Log.i(TAG, "No network");
                }
                break;

            default:
                logs = "Failed with errorCode = " + code;
                Log.e(TAG, logs);
            }

        }
        
    };
    /**
     * Opens the sale screen on top of this one, which stays open.
     */
    @JavascriptInterface
public void index2salePage0(){
	Intent intent = new Intent();
	intent.setClass(this, SaleXPX11Activity.class);
	startActivity(intent);
}
    @JavascriptInterface
	public void setAlias(String userCode){
    	user_code =userCode;
    	mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, userCode)); 
    } 
    /**
     * Opens GoUrlActivity with the given url unchanged and closes this page.
     */
    @JavascriptInterface
public void gofoot(String html){
	Intent intent = new Intent(this, GoUrlActivity.class);
	intent.putExtra("url", html);
	this.startActivity(intent);
	this.finish();
}

    /**
     * Stores the name through Util.saveLoginInfo with this activity as context.
     */
    @JavascriptInterface
public void recordUsercode(String username){
	Util.saveLoginInfo(this, username);
}

    @JavascriptInterface
public void tobiz_Insu(){
	Intent intent = new Intent();
	intent.setClass(this, Biz_InsuActivity.class);
	this.startActivity(intent);
}

    /**
     * The millisecond timestamp gives every open a distinct URL.
     */
    @JavascriptInterface
public void toset_prem_ratio(){
	Intent intent = new Intent();
	intent.putExtra("url", "set_prem_ratio.html?_="+System.currentTimeMillis());
	intent.setClass(this, GoUrlActivity.class);
	this.startActivity(intent);
}

    /**
     * Opens MyActivity and closes this page; toerrorpage and loginout likewise close it after
     * passing their url on.
     */
    @JavascriptInterface
public void togomy(){
	Intent intent = new Intent(); 
	intent.setClass(this, MyActivity.class); 
	this.startActivity(intent); 
	this.finish();
}
    @JavascriptInterface
public void toerrorpage(String url){
	Intent intent = new Intent(); 
	intent.setClass(this, APPErrorActivity.class); 
	intent.putExtra("url", url);
	this.startActivity(intent); 
	this.finish();
}

    /**
     * Keeps this page open beneath the bill query screen.
     */
    @JavascriptInterface
public void gotoquerybill(){
	Intent intent = new Intent(); 
	intent.setClass(this, QueryBillActivity.class); 
	this.startActivity(intent); 
}

    @JavascriptInterface
public void loginout(String url){
	Intent intent = new Intent(); 
	intent.setClass(this, Welcome.class);
	intent.putExtra("url", url);
	this.startActivity(intent); 
	this.finish();
}

    /**
     * Appends "?_=" and the current milliseconds, so "a.html" becomes "a.html?_=" followed by that
     * number, then closes this page.
     */
    @JavascriptInterface
public void gourl(String url){
	Intent intent = new Intent(); 
	intent.setClass(this, GoUrlActivity.class); 
	intent.putExtra("url", url+"?_="+System.currentTimeMillis());
	this.startActivity(intent);
	this.finish();
}   
private long exitTime=0;
/**
 * Returns false for every key without calling super, so the superclass key handling never runs
 * here.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    return false;
    } 

}
