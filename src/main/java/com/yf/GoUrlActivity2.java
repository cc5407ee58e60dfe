/*
 * Hosts a remote report page in a WebView and exposes this activity to the page's JavaScript as
 * goUrl2, so the page can switch activities, print through BluePrintUtil, upload an image, start a
 * payment and share. The caller's url extra is appended to a fixed base address, and whether it
 * contains "type=1" decides where the back key leads. Image upload is a round trip: uploadImage
 * stores the business number and opens the picker, onActivityResult resolves a file path,
 * getResult uploads it on a worker thread, and mhandler reports the outcome back into the page
 * through its uploadCallback function.
 */
package com.yf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yf.ocr.BaseActivity;
import com.yf.util.FileImageUpload;
import com.yf.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Suppresses the lint warning about exposing this activity to page JavaScript through
 * addJavascriptInterface.
 */
@SuppressLint("JavascriptInterface")
public class GoUrlActivity2 extends BaseActivity {

	/**
	 * Built in code in onCreate; it replaces the inflated layout as the visible content.
	 */
	private WebView webview;
	private static int REQUEST_CODE_PICK_IMAGE = 1;
	private static int REQUEST_CODE_CAPTURE_CAMEIA = 2;
	private BluePrintUtil bputil;
	/**
	 * Read only by onKeyDown; true sends the back key to IndexActivity, false to GoUrlActivity.
	 */
	private boolean isBacktoindexflag = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This layout is shown only until setContentView(webview) below replaces it.
		setContentView(R.layout.activity_go_url);
		bputil = new BluePrintUtil();
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		// For example, url "report.html?type=1" clears the flag, so the back key returns to
		// GoUrlActivity instead of IndexActivity.
		if(url.contains("type=1")){
			isBacktoindexflag = false;
		}
		webview  = new WebView(this);
		WebSettings websetting = webview.getSettings();
		websetting.setJavaScriptEnabled(true);
		// Only the methods marked @JavascriptInterface are callable from the page as
		// goUrl2.method(...).
		webview.addJavascriptInterface(this, "goUrl2");
		webview.loadUrl("https://app.example/wxreport/app/"+url);
		// Zoom controls are enabled only for pages whose url contains "linkedMessage"; others keep
		// the default settings.
		if(url.indexOf("linkedMessage") != -1){
			 webview.getSettings().setSupportZoom(true);          //支持缩放
	         webview.getSettings().setBuiltInZoomControls(true);  //启用内置缩放装置
		}
		setContentView(webview);
	}
	@JavascriptInterface
	public void goback (String type){
		Intent intent = null;
		if("1".equals(type)){
			 intent = new Intent(this,GoUrlActivity.class);
		}else{
			intent = new Intent(this,IndexActivity.class);
		}
		
		startActivity(intent);
		finish();
	}
	@JavascriptInterface
	public void gowelcome(){
		Intent intent = new Intent(this,Welcome.class);
		startActivity(intent);
		finish();
	}
	
	@JavascriptInterface
	public String print2(String jsonstr){
		// The page receives BluePrintUtil's return string synchronously as the JavaScript call's
		// result.
		return bputil.printBase(jsonstr,this);
	}
	@JavascriptInterface
	public void loginout(String url){
		Intent intent = new Intent();
		intent.setClass(this, Welcome.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}
	@JavascriptInterface
	public void togomy (){
		Intent intent = new Intent();
		intent.setClass(this,MyActivity.class);
		startActivity(intent);
	}
	/**
	 * Set by uploadImage and read when the picker result arrives, so a later uploadImage call
	 * before the result replaces the bizno used.
	 */
	private String num = "";
	@JavascriptInterface
	public void uploadImage(String no){
		num = no;
		Intent pickIntent = new Intent(Intent.ACTION_PICK);
		pickIntent.setType("image/*");
		startActivityForResult(pickIntent, REQUEST_CODE_PICK_IMAGE);
	}
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // cancelled pickers deliver no data
	        if (data == null) {
	            return;
	        }
	        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
	            Uri uri = data.getData();
	            // A null path, when the query finds no row, ends the flow without an upload or
	            // callback.
	            String img_path = getRealPathFromURI(uri,data);
	            if (img_path == null) {
	                return;
	            }
				File file = new File(img_path);
				getResult(file,"https://app.example/uploadImageAppServlet?type=2&bizno="+num);
			
	        } else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
	            Uri uri = data.getData();
	            if (null == uri) {
	                Bundle bundle = data.getExtras();
	                if (bundle != null) {
	                    saveImage((Bitmap) bundle.get("data"),"");
	                } else {
	                    Toast.makeText(getApplicationContext(), "err****", Toast.LENGTH_LONG).show();
	                }
	            }
	        }
	    }
	/**
	 * Looks up the DATA column for the URI; a null cursor falls back to the URI's own path, while
	 * a cursor with no rows leaves the result null.
	 */
	public String getRealPathFromURI(Uri contentUri,Intent data) { 
		String res = null; 
		String[] proj = { MediaStore.Images.Media.DATA }; 
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null); 
		
		if(null!=cursor){
			if(cursor.moveToFirst()){
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
				res = cursor.getString(column_index); 
			}
			cursor.close(); 
		}else{
			res = data.getData().getPath();
		}
		
		return res; 
	}
	/**
	 * Created on the main thread, so handleMessage runs there and may touch the WebView; what 1
	 * carries the upload result from getResult.
	 */
	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				String resultCode = msg.getData().getString("resultCode");
				if("1".equals(resultCode)){
					Toast.makeText(getApplicationContext(), "上传成功", 1).show();
					// Calls the page's JavaScript function uploadCallback with 1 for success or 0
					// for failure.
					webview.loadUrl("javascript:uploadCallback(1)");
				}else{
					Toast.makeText(getApplicationContext(), "上传失败", 1).show();
					webview.loadUrl("javascript:uploadCallback(0)");
				}
			}
		}
	};
	/**
	 * Always returns null at once; the upload result reaches the page only through mhandler.
	 */
	private String getResult(final File file ,final String url){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The upload runs on its own thread because network I/O is not allowed on the
					// main thread.
					boolean flag = FileImageUpload.uploadFile(file, url);
					Message msg =  new Message();
					msg.what = 1;
					Bundle data = new Bundle();
					if(flag){
						data.putString("resultCode", "1");
					}else{
						data.putString("resultCode", "0");
					}
		            msg.setData(data);
					mhandler.sendMessage(msg);
				} catch (Exception e) {
					// If the upload throws, no message is sent, so the page gets no
					// uploadCallback.
					e.printStackTrace();
				}
			}

		}).start();
		return null;
	}
	  public static boolean saveImage(Bitmap photo, String spath) {
	        try {
	            BufferedOutputStream bos = new BufferedOutputStream(
	                    new FileOutputStream(spath,false));
	            photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	            bos.flush();
	            bos.close();
	            return true;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return false;
	    }
	  
	  @JavascriptInterface
	  public void payMoney(String repayid,int transId){
		  TransInfo.setTransId(transId);
		  String APPID="WX_APP_ID_PLACEHOLDER";
		    String MCHID="WX_MCH_ID_PLACEHOLDER";
		    String KEY="WX_API_KEY_PLACEHOLDER";
		    IWXAPI api;
		    api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
		    api.registerApp(APPID);
		    String prepayid="";
		    prepayid=repayid;
		                    //生成唯一随机串
		                    String nonceStr = Util.getRandom32Strs();
		                    //生成时间戳
		                    String timeStamp= String.valueOf(System.currentTimeMillis() / 1000);
		                    //生成签名
		                    //拼接参数
		                    StringBuffer buffer = new StringBuffer();
		                    String value = null;
		                        // Parameters are joined in ascending key order with the key
		                        // appended last; the timestamp is whole seconds, for example
		                        // 1234567 ms giving "1234".
		                        value = "appid="+APPID+"&noncestr="+nonceStr
		                        +"&package="+"Sign=WXPay"+"&partnerid="+MCHID
		                        +"&prepayid="+prepayid+"&timestamp="+ timeStamp+"&key="+KEY;

		                        buffer.append(value);
		                    // The signature is the upper-case MD5 hex of the joined string and
		                    // must match the fields set on req below.
		                    String sign = MD5.md5(buffer.toString()).toUpperCase();//md5加密后的字符串（字母都为大写）
		                    PayReq req = new PayReq();
		                    req.appId = APPID;
		                    req.partnerId = MCHID;
		                    req.prepayId = prepayid;
		                    req.nonceStr = nonceStr;
		                    req.timeStamp = timeStamp;
		                    req.packageValue = "Sign=WXPay";
		                    req.sign = sign;
		                    req.extData= "app data";
		                    api.sendReq(req);

	  }
	  
	  /**
		 * 微信分享
		 * @param text 分享标题
		 * @param url 分享链接
		 * @param type 类型
		 * @param title 标题
		 * @param description 描述
		 * @param imgUrl 图片地址
		 */
		@JavascriptInterface
		public void WxShare(final String text, final String url, final String type, 
				 final String title, final String description, final String imgUrl) {
			// The image is fetched and the share sent on a worker thread; the success or failure
			// toast is posted back with runOnUiThread.
			Toast.makeText(this, "去分享。。",Toast.LENGTH_LONG).show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Bitmap bit = Util.getBitMap(imgUrl);
						final boolean b = Util.WxShare(text, url, type, GoUrlActivity2.this,title,description,bit);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(b){
									Toast.makeText(getApplicationContext(), "分享成功",Toast.LENGTH_LONG).show();
								}else{
									Toast.makeText(getApplicationContext(), "分享失败",Toast.LENGTH_LONG).show();
								}
							}
						});
					} catch (Exception e) {
					}
				}
			}).start();
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Only the back key is handled here; every other key keeps the default behaviour.
			if (keyCode != KeyEvent.KEYCODE_BACK) {
				return super.onKeyDown(keyCode, event);
			}
			Intent intent = null ;
			if(isBacktoindexflag){
				 intent  = new Intent(this,IndexActivity.class);
			}else{
				 intent = new Intent(this,GoUrlActivity.class);
			}
			startActivity(intent);
			// Finishing and returning true keeps the default back handling from also running.
			finish();
			return true ;
		}
		@JavascriptInterface
		public void goSelf(String html) {
			Intent intent = new Intent();
			intent.setClass(this, GoUrlActivity2.class);
			intent.putExtra("url", html);
			startActivity(intent);
		}
		@JavascriptInterface
		public void gofoot(String html) {
			// Passes the page to GoUrlActivity in the same url extra and finishes this activity.
			Intent intent = new Intent(this,GoUrlActivity.class);
			intent.putExtra("url", html);
			startActivity(intent);
			finish();
		}
		
	
}
