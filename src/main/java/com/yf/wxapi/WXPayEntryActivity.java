/*
 * Receives WeChat payment results and shows a web page reporting the payment for the current
 * transaction. onCreate passes the launching intent to the SDK, which calls onResp to toast the
 * outcome. It then loads the report page in a WebView whose script can call this activity as
 * "payRsl" to move to other screens or print over Bluetooth.
 */
package com.yf.wxapi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import bluetooth.sdk.BluetoothManager;

import cn.jelly.qrcode.util.QRCodeInfo;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yf.Biz_InsuActivity;
import com.yf.BluePrintUtil;
import com.yf.GoUrlActivity;
import com.yf.IndexActivity;
import com.yf.TransInfo;
import com.yf.ocr.BaseActivity;

/**
 * 微信客户端回调activity示例
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private IWXAPI api;
	QRCodeInfo QRcode = new QRCodeInfo();
	private WebView webview;
	BluetoothManager m_BluetoothManager = new BluetoothManager();
	
	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK handle is created before handleIntent and reused by onNewIntent.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
	    api.handleIntent(getIntent(), this);
	    webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(this, "payRsl");
		// Adds the transaction id from TransInfo and the current time in milliseconds to the
		// query, so each load gets a distinct URL.
		String urlStr = "https://pay-report.example/wxreport/app/payRsl.html?transId="+TransInfo.getTransId()+"&myTime="+System.currentTimeMillis();
		webview.loadUrl(urlStr);
		setContentView(webview);
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any code other than 0 or -1 keeps the cancel message.
		String str = "支付取消";
		if( resp.errCode == 0){str = "支付成功";}
		if( resp.errCode == -1){str = "支付失败";}
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	@JavascriptInterface
	public void pay2salePage() {
		Intent intent = new Intent();
		intent.setClass(WXPayEntryActivity.this, IndexActivity.class);
		startActivity(intent);
	}
	@JavascriptInterface
	public void goqueryUrl(String url) {
		Intent intent = new Intent();
		intent.setClass(WXPayEntryActivity.this, GoUrlActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}
	@JavascriptInterface
	public void tobizInsu() {
		Intent intent = new Intent();
		intent.setClass(WXPayEntryActivity.this, Biz_InsuActivity.class);
		startActivity(intent);
	}
	@JavascriptInterface
	public void payHandle(String url) {
		Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.setClass(WXPayEntryActivity.this, GoUrlActivity.class);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public String print(String printStr) throws Exception{
		    BluePrintUtil bpu = new BluePrintUtil();
		    return bpu.printBase(printStr,WXPayEntryActivity.this);
		}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
}
