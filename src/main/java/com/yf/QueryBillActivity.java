/*
 * Hosts a remote web page in a WebView and lets its script drive the app through the methods
 * exposed as "querybill": navigation between activities, Bluetooth printing of JSON, sharing, and
 * printing a PDF. PDF printing is split across threads: printPDF starts downpdf, whose worker
 * thread downloads the file into BASEURL and posts a message with the result code, and mhandler
 * then opens the system print dialog or shows a failure toast. The Bluetooth helper's receiver is
 * registered in onCreate before the page loads, so discovery and pairing broadcasts reach it while
 * the page is in use.
 */
package com.yf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.yf.ocr.BaseActivity;
import com.yf.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@SuppressLint("JavascriptInterface")
public class QueryBillActivity extends BaseActivity {
	
	/**
	 * Holds the broadcast receiver registered in onCreate and does the JSON printing behind
	 * print().
	 */
	private BluePrintUtil bputil;
	
	private WebView webview;
	
	/**
	 * Both the download and the handler build file paths from this directory, so the file written
	 * is the same file later given to the print adapter.
	 */
	private static final String BASEURL="/storage/emulated/0/jschinalife/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_bill);
		
		// Routes device-found, pairing-request and discovery-finished broadcasts to the Bluetooth
		// helper's receiver.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentfilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		intentfilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
		bputil = new BluePrintUtil();
		registerReceiver(bputil.mReceiver,intentfilter);
		
		// This WebView replaces the layout set just above as the whole screen.
		webview=new WebView(this);
		WebSettings settings=webview.getSettings();
		settings.setJavaScriptEnabled(true);
		// Every @JavascriptInterface method of this activity becomes callable from page script
		// under the name querybill.
		webview.addJavascriptInterface(this, "querybill");
		String url="querySalePolicy.html";
		webview.loadUrl("https://jstby.e-chinalife.com/wxreport/app/"+url);
		setContentView(webview);
	}
	
	/**
	 * 返回
	 */
	@JavascriptInterface
	public void	goback(){
		Intent intent = new Intent(this,MyActivity.class);
		startActivity(intent);
		finish();
		
	}
	
	/**
	 * 打开指定页面
	 */
	@JavascriptInterface
	public void	gofoot(String html){
		Intent intent = new Intent(this,GoUrlActivity.class);
		intent.putExtra("url", html);
		startActivity(intent);
		finish();
		
	}
	
	
	@JavascriptInterface
	public String print(String jsonstr)	{
		return bputil.printBase(jsonstr,this);
	}
	
	/**
	 * Returns "1" at once, before the download starts; the real outcome reaches the user only
	 * through mhandler, as a print dialog or a toast.
	 */
	@JavascriptInterface
	public String printPDF(String applno)	{
		boolean b = true;
		downpdf(applno);
		return b?"1":"0"; 
	}
	
	/**
	 * 登出重回首页
	 */
	@JavascriptInterface
	public void loginout(String url){
		Intent intent=new Intent();
		intent.setClass(this, Welcome.class);
		intent.putExtra("url", url);
		startActivity(intent);
		finish();
	}
	
	
	/**
	 * Unlike goback, this leaves the current activity on the back stack.
	 */
	@JavascriptInterface
	public void togomy(){
		Intent intent=new Intent();
		intent.setClass(this, MyActivity.class);
		startActivity(intent);
	}

	private Activity getActivity() {
		return this;
	}
	
	@JavascriptInterface
	public void WxShare (final String text,final String url,final String type,final String title,final String description,final String imgUrl){
		Toast.makeText(this, "去分享。。", Toast.LENGTH_LONG).show();
		// The image fetch and share run off the main thread, and the result toast is posted back
		// with runOnUiThread because toasts must be shown from the UI thread.
		new Thread(new Runnable() {
			 @Override
			 public void run() {
				boolean shared = false;
				try {
					Bitmap bit = Util.getBitMap(imgUrl);
					shared = Util.WxShare(text, url, type, QueryBillActivity.this, title, description, bit);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 下载或分享出错也按分享失败提示
				final boolean b = shared;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (b){
							Toast.makeText(getApplicationContext(),"分享成功", Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getApplicationContext(),"分享失败", Toast.LENGTH_LONG).show();
						}
					}
				});
			 }
		}).start();
	}
	
	/**
	 * Always returns null; the download result is delivered asynchronously as a what=1 message to
	 * mhandler.
	 */
	private String downpdf(String applno){
		new Thread(new Runnable() {
			 @Override
			 public void run() {
		       try {
		    	  File basefile = new File(BASEURL);
		    	  if (!basefile.exists()){
		    		  basefile.mkdirs();
		    	  }
		    	  // For applno "123" this is BASEURL + "123.pdf"; a value with "../" can resolve
		    	  // outside BASEURL and is rejected by the next check.
		    	  File file=new File(BASEURL+applno+".pdf");
		    	  long size = 0;
		    	  if (!isInsideBase(basefile, file)){
		    		  size = -1;
		    	  }else if (!file.exists()){
		    		  file.createNewFile();
		    		  String 	url="https://jstby.e-chinalife.com/GetQRCode4AppServlet.do?id="+applno+"&type=pdf";
		    		  try {
		    			  InputStream in = Util.httpGetInputStream(url);
		    			  // size is the number of bytes copied; an empty response still gives 0
		    			  // and is reported as success.
		    			  size = IOUtils.copy(in, new FileOutputStream(file));
		    		  } catch (IOException e) {
		    			  // 下载失败：删除不完整的文件，并报告失败
		    			  file.delete();
		    			  size = -1;
		    		  }
		    	  }
		    	  
		    	  Message msg = new Message();
		    	  msg.what=1;
		    	  Bundle data = new Bundle();
		    	  if (size>=0){
		    		  data.putString("resultCode", "1");
		    		  data.putString("filename", applno+".pdf");
		    	  }else{
		    		  data.putString("resultCode", "0");
		    	  }
		    	  msg.setData(data);
		    	  mhandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			 }
		}).start();
		return null;
	};
	
	/**
	 * Compares canonical paths, so "..", "." and symlinks are resolved first; the added separator
	 * makes a sibling such as jschinalife2/x.pdf fail even though it shares the prefix.
	 */
	private static boolean isInsideBase(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}
	
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may show
	 * toasts and start printing.
	 */
	private Handler mhandler=new Handler(){	
		public void handleMessage(Message msg) {
			if (msg.what==1){
				Bundle data = msg.getData();
				String resultCode = data.getString("resultCode");
				if ("1".equals(resultCode)){
					String filename = data.getString("filename");
					PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
					String jobName = getActivity().getString(R.string.app_name) + " Document";
					
					printManager.print(jobName, new MyPrintDocumentAdapter(new File(BASEURL+filename)), null);
				}else{
					Toast.makeText(getApplicationContext(), "下载pdf失败", Toast.LENGTH_LONG).show();
				}
				
			}
		};
	};
	
	/**
	 * Every key, including Back, opens MyActivity and is reported as handled, so this activity is
	 * not finished by the default Back behaviour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 Intent intent = new Intent(this,MyActivity.class);
		   startActivity(intent);
		   return true;
	}
}
