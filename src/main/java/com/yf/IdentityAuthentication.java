/*
 * Reads an ID card through a Bluetooth card reader and shows the result inside a WebView page,
 * which starts reads and printing through the JavaScript object "idCard". A successful connection
 * (result 48) starts two workers together: a relay thread that moves bytes from the ForwardData
 * channel to the device, and an AsyncTask whose blocking readCardInfo call returns either a short
 * error code or a JSON card. The listener pushes bytes from the device back into ForwardData, so
 * the device and the reader exchange data in both directions. The result handlers clear readsuc.
 * The relay thread then posts Bloothclose once the channel is idle, and the handler calls Release
 * to close the link so a new read can start.
 */
package com.yf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralvivan.helper.ShareReferenceSaver;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.mediator.impl.CardReaderThread;

import com.yfcomm.fd.ForwardData;
import com.yfcomm.mpos.api.Print;
import com.yfcomm.mpos.api.SwiperController;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * 身份鉴权  Identity 识别
 *
 */
@SuppressLint("JavascriptInterface")
public class IdentityAuthentication extends Activity {
	/**
	 * Connection used for reading. It is built in onCreate with the saved address, and it is the
	 * one Release closes.
	 */
	private SwiperController deviceinfo;
	/**
	 * Built anew on every print call with the same listener and address, separately from
	 * deviceinfo.
	 */
	private SwiperController swiperDev; // 打印时候使用
	
	/**
	 * 服务端的IP地址由这里定义
	 */
	private String server_address = "192.168.1.200";
	/**
	 * 服务端的端口号由这里定义
	 */
	private int server_port = 10002;

	/**
	 * Static so that CardReadTask and the relay thread can post to it. It is replaced with a new
	 * MyHandler on each onCreate.
	 */
	public static Handler uiHandler = null;
	private static final int Bloothclose =4002; // 蓝牙连接关闭
	
	private ImageView photoView;
	private TextView nameTextView;
	private TextView sexTextView;
	private TextView folkTextView;
	private TextView birthTextView;
	private TextView addrTextView;
	private TextView codeTextView;
	private TextView policyTextView;
	private TextView validDateTextView;
	private TextView mplaceHolder;
	private Button buttonBT;
	private TextView tv_info;
	
	/**
	 * Built with uiHandler so the reader's messages reach MyHandler. initShareReference must run
	 * after this, because it sets the reader's host and port.
	 */
	private CardReaderThread cardreader;
	
	private String Blueaddress = null;
	/**
	 * Shared byte channel. The listener pushes device data in, and the relay thread pulls data out
	 * to send to the device.
	 */
	private ForwardData fd = ForwardData.getInstance();
	/**
	 * Set only when the listener reports 48 and cleared only by Release. While it is true, the
	 * button and jsReadIdCard do not reconnect.
	 */
	private boolean connect = false;
	/**
	 * Volatile because the main thread writes it and the relay thread polls it. It is true while a
	 * read runs, the result handlers set it false, and Release sets it true again for the next
	 * read.
	 */
	private volatile boolean readsuc = true;

	// 保存配置用到的键
	private static final String BLUE_ADDRESSKEY = "CN.COM.SENTER.BLUEADDRESS";
	private static final String SERVER_KEY1 = "CN.COM.SENTER.SERVER_KEY1";
	private static final String PORT_KEY1 = "CN.COM.SENTER.PORT_KEY1";
	
	// webview
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated first so initViews can find its views. The WebView set at the end
		// of this method then replaces it as the visible content.
		setContentView(R.layout.activity_identity_authentication);
	    uiHandler = new MyHandler(this);		
		cardreader = new CardReaderThread(uiHandler, this);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initViews();
		Blueaddress = ShareReferenceSaver.getData(this, BLUE_ADDRESSKEY);
		// The saved address is passed as is, both here and later to connectBluetoothDevice.
		deviceinfo = new SwiperController(this, Listener, Blueaddress);
		initShareReference();
		webview =  new WebView(this);
		WebSettings webSetting = webview.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // Exposes the methods annotated @JavascriptInterface, jsReadIdCard and print, to page
        // scripts as window.idCard.
        webview.addJavascriptInterface(this, "idCard");
        webview.loadUrl("https://portal.example/wxreport/sale/testReadIdCard.jsp");
        setContentView(webview);

	}
	
	private void initShareReference() {
		// A value that is blank after trimming falls back to the built-in host. Otherwise the
		// stored value is used untrimmed.
		String trimAddress = ShareReferenceSaver.getData(this, SERVER_KEY1).trim();
		if(trimAddress.length() > 0){
			server_address =ShareReferenceSaver.getData(this, SERVER_KEY1);
		}else{
            server_address ="203.0.113.10";
		}
			
		String trimPort = ShareReferenceSaver.getData(this, PORT_KEY1).trim();
		
		if(trimPort.length() > 0){
			// Integer.valueOf throws NumberFormatException when the stored port is not a decimal
			// number.
			server_port =Integer.valueOf(ShareReferenceSaver.getData(this, PORT_KEY1));
		}else{
            server_port = 8019;
		}
		cardreader.setServerHost(server_address);
		cardreader.setServerPort(server_port);	
	}
	
	/**
	 * Does the same as the button: it disables the button and starts a connection only when no
	 * link is open. The read itself begins from the listener once the link is up.
	 */
	@JavascriptInterface
	public void jsReadIdCard(){
		System.out.println("js开始获取身份证");
		Toast.makeText(this, "开始读取身份证", Toast.LENGTH_LONG).show();
		 buttonBT.setEnabled(false);
			if (connect != true) {
				resetUI();
				tv_info.setText("正在连接蓝牙...");
				deviceinfo.connectBluetoothDevice(10, Blueaddress);
			}

	}
	
	/**
	 * Packages one print job into a 1024-byte buffer and sends only the used length through a
	 * fresh controller. Exceptions from Print_Test reach the caller.
	 */
	@JavascriptInterface
	public void print() throws Exception{
		System.out.println("开始打印");
		swiperDev = new SwiperController(this, Listener, Blueaddress);
		byte[]  sendbuf_print =new byte[1024];
		int sendlen_print = Print_Test(sendbuf_print); // 准备打印的数据;
		swiperDev.send_print(sendlen_print,sendbuf_print);
	}
	
	
	/**
	 * Fills sendbuf with a picture, a line of GB2312 text, a 2D picture built from a fixed link
	 * and a paper feed. It returns the byte count from PRINT_packages, or 0 if GB2312 is
	 * unsupported.
	 */
	public int Print_Test(byte[] sendbuf)throws Exception{
		try {

			/**
			 * 打印
			 */
			Print printinfor = new Print();
			// Clearing first makes the package hold only the items added below.
			printinfor.PRINT_clear();

			printinfor.PRINT_Add_picture((byte) 100, (byte) 1);
			String print0="打印测试 ";
			printinfor.PRINT_Add_character((byte) 0, (byte) 16, print0
					.getBytes("gb2312"), (short) print0.getBytes("gb2312").length);
			printinfor.PRINT_Add_2Dpicture((byte) 20,
					"https://www.baidu.com/".getBytes("gb2312"), (byte) 22);
			printinfor.PRINT_Add_setp((short) 0x0103);// 走纸

			int sendlen = printinfor.PRINT_packages(sendbuf);
			return sendlen;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}
		
	}
	
	private void initViews() {
		tv_info = (TextView) findViewById(R.id.tv_info);
		nameTextView = (TextView)findViewById(R.id.tv_name);
		sexTextView = (TextView)findViewById(R.id.tv_sex);
		folkTextView = (TextView)findViewById(R.id.tv_ehtnic);
		birthTextView = (TextView)findViewById(R.id.tv_birthday);
		addrTextView = (TextView)findViewById(R.id.tv_address);
		codeTextView = (TextView)findViewById(R.id.tv_number);
		policyTextView = (TextView)findViewById(R.id.tv_signed);
		validDateTextView = (TextView)findViewById(R.id.tv_validate);
		photoView = (ImageView) findViewById(R.id.iv_photo);
		buttonBT = (Button) findViewById(R.id.buttonBT);
		mplaceHolder = (TextView)findViewById(R.id.placeHolder);
		
		// 自适应屏幕
		WindowManager wm = this.getWindowManager();
		// 获取屏幕分辨率高度
		int height = wm.getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams p = mplaceHolder.getLayoutParams();
		// The placeholder is one sixth of the screen height; for example, 1920 px gives 320 px.
		p.height = height / 6;
		mplaceHolder.setLayoutParams(p);
		
		int width = wm.getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams w = addrTextView.getLayoutParams();
		// The address box is half the screen width less 10 px; for example, 1080 px gives 530 px.
		w.width = (width / 2) -10;
		addrTextView.setLayoutParams(w);

		tv_info.setTextColor(Color.rgb(240, 65, 85));
		
		buttonBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is re-enabled only in Release, so repeated taps cannot start parallel
				// connections.
				buttonBT.setEnabled(false);
				if (connect != true) {
					resetUI();
					Toast.makeText(IdentityAuthentication.this, "正在连接蓝牙...", Toast.LENGTH_LONG).show();
					deviceinfo.connectBluetoothDevice(10, Blueaddress);
				}

			}
		});
	}
	
	/**
	 * Clears every card field, the status line and the photo, so a new read never shows the
	 * previous card.
	 */
	public void resetUI() {
		nameTextView.setText("");
		sexTextView.setText("");
		folkTextView.setText("");
		birthTextView.setText("");
		codeTextView.setText("");
		policyTextView.setText("");
		addrTextView.setText("");
		validDateTextView.setText("");
		tv_info.setText("");
		photoView.setImageResource(android.R.color.transparent);
	}

	@Override
	public void onDestroy() {
		// Closes an open Bluetooth link before teardown.
		Release();
		super.onDestroy();
		
	}
	
	/**
	 * Repeat calls are harmless: only an open link is closed and its flags reset, but the button
	 * is re-enabled every time. It is also called on disconnect, on timeout and on a listener
	 * error.
	 */
	private void Release() {
		if (connect) {
			connect = false;
			readsuc = true;
			deviceinfo.close();
		}
		buttonBT.setEnabled(true);
	}
	

	/**
	 * 刷卡失败显示
	 *
	 * @param strcardinfo
	 */
	private void readCardFailed(String strcardinfo) {
		// Takes the at-most-two-character code from CardReadTask. For example, "-1" shows the
		// server failure and "3" the network timeout. A non-numeric code throws
		// NumberFormatException here.
		int bret = Integer.parseInt(strcardinfo);
		switch (bret) {
		case -1:
			Toast.makeText(IdentityAuthentication.this, "服务器连接失败!", Toast.LENGTH_LONG).show();
			break;
		case -2:
			Toast.makeText(IdentityAuthentication.this, "读卡失败!", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(IdentityAuthentication.this, "读卡失败!", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(IdentityAuthentication.this, "读卡失败!", Toast.LENGTH_LONG).show();
			break;
		case 4:
			Toast.makeText(IdentityAuthentication.this, "读卡失败!", Toast.LENGTH_LONG).show();
			break;
		case 3:
			Toast.makeText(IdentityAuthentication.this, "网络超时!", Toast.LENGTH_LONG).show();
			break;
		case 5:
			Toast.makeText(IdentityAuthentication.this, "照片解码失败!", Toast.LENGTH_LONG).show();
			break;
		default:

			break;

		}
		// Clearing readsuc lets the relay thread stop once the channel goes quiet, including for
		// codes that show no toast.
		readsuc = false;

	}
	
	/**
	 * 刷卡数据显示
	 * 
	 * @param identityCard
	 */
	private void readCardSuccess(IdentityCardZ identityCard) {
		
		if (identityCard != null) {
			nameTextView.setText(identityCard.name);
			sexTextView.setText(identityCard.sex);
			folkTextView.setText(identityCard.ethnicity);
			birthTextView.setText(identityCard.birth);
			codeTextView.setText(identityCard.cardNo);
			policyTextView.setText(identityCard.authority);
			addrTextView.setText(identityCard.address);
			validDateTextView.setText(identityCard.period);

		}
		Toast.makeText(IdentityAuthentication.this, "读取成功!", Toast.LENGTH_LONG).show();
		// The page call below wraps name and number with JSONObject.quote, which adds surrounding
		// quotes and escapes quotes, backslashes and control characters.
		Log.e("SENTER.STAGE_LOG", "读卡成功!");
		// 卡片数据作为 JS 字符串字面量传入页面
		webview.loadUrl("javascript:readIdCardSuccess("+JSONObject.quote(identityCard.name)+","+JSONObject.quote(identityCard.cardNo)+")");
		
	}
	
	/**
	 * Created on the main thread in onCreate, so each message is handled there and may touch
	 * views. Its activity field and the outer instance are the same object.
	 */
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		private IdentityAuthentication activity;

		MyHandler(IdentityAuthentication activity) {
			this.activity = activity;
		}

		@SuppressLint("UseValueOf")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by the relay thread after a finished read; Release closes the link so the
			// next read can reconnect.
			case Bloothclose:
				Release();
				Toast.makeText(IdentityAuthentication.this,"蓝牙连接断开,可重新读卡", Toast.LENGTH_LONG).show();
				break;
				
				// 显示读卡超时
			case 4003:
				Release();
				activity.tv_info.setText("读卡超时,重新读卡");
				Toast.makeText(IdentityAuthentication.this,"读卡超时,重新读卡", Toast.LENGTH_LONG).show();
				break;
				// 发送起步
			case 10000001:
				activity.resetUI();
				Toast.makeText(IdentityAuthentication.this,"开始读卡......", Toast.LENGTH_LONG).show();
				break;
				//当前进度读卡
			case 20000002:
				// msg.obj must be an Integer percentage; for example, 40 is shown as 40%.
				int progress_value = (Integer) msg.obj;
				Toast.makeText(IdentityAuthentication.this, "正在读卡......,进度："+ progress_value + "%", Toast.LENGTH_LONG)
				.show();
				break;  
				//服务器连接失败
			case 90000001:  
				Toast.makeText(IdentityAuthentication.this, "服务器连接失败! 请检查网络。", Toast.LENGTH_LONG).show();
				break;
				
			case 90000008:
				String str = (String) msg.obj;
				// Any text containing "card" is reported as a lost card. Otherwise the part after
				// the first colon is read as decimal and shown in hex; for example, "err:255"
				// shows ff.
				if(str.indexOf("card") >-1){
					Toast.makeText(IdentityAuthentication.this, "读卡失败: 卡片丢失,或读取错误!", Toast.LENGTH_LONG).show();
				}else{
					String[] datas=str.split(":");
					Toast.makeText(IdentityAuthentication.this, "网络超时 错误码: "+Integer.toHexString(new Integer(datas[1]).intValue()), Toast.LENGTH_LONG).show();
				}
				break;
			case 90000009:
				Toast.makeText(IdentityAuthentication.this, "无法读取信息请重试!", Toast.LENGTH_LONG).show();
				break;	
			default:
				break;
			}
		}
	}
	
	/**
	 * Calls readCardInfo off the main thread, then sorts the result on the main thread by shape:
	 * empty text, an error code of at most two characters, or JSON for IdentityCardZ.
	 */
	private class CardReadTask extends AsyncTask<Void, Void, String> 
	{
		
		@Override
		protected void onPostExecute(String strCardInfo) {
			if (TextUtils.isEmpty(strCardInfo)) {
				uiHandler.sendEmptyMessage(90000009);
			} else if (strCardInfo.length() <= 2) {
				// 读卡失败
				readCardFailed(strCardInfo);
			} else {
				// 读卡成功
				ObjectMapper objectMapper = new ObjectMapper();     
				IdentityCardZ mIdentityCardZ = new IdentityCardZ();
				try {
					// Jackson maps the JSON fields onto IdentityCardZ. A parse failure shows the
					// retry message and ends the read without touching the views.
					mIdentityCardZ=objectMapper.readValue(strCardInfo, IdentityCardZ.class);  
				} catch (Exception e) {
					e.printStackTrace();
					// 数据无法解析：提示并结束本次读卡
					uiHandler.sendEmptyMessage(90000009);
					readsuc = false;
					return;
				}
				readCardSuccess(mIdentityCardZ);	
				try {
					// decodeByteArray returns null for bytes it cannot decode, and a null avatar
					// throws inside the try. In both cases readsuc is still cleared.
					Bitmap bm = BitmapFactory.decodeByteArray(mIdentityCardZ.avatar, 0, 
						mIdentityCardZ.avatar.length);
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// The minimum size is the full display in pixels.
					photoView.setMinimumHeight(dm.heightPixels);
					photoView.setMinimumWidth(dm.widthPixels);
					photoView.setImageBitmap(bm);
					Log.e("SENTER.STAGE_LOG", "图片成功");
					readsuc = false;

				} catch (Exception e) {
					Log.e("SENTER.STAGE_LOG", "图片失败"+e.getMessage());
					readsuc = false;
				}
				super.onPostExecute(strCardInfo);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Runs alongside the relay thread started in the same listener callback.
			String strCardInfo = cardreader.readCardInfo();
			return strCardInfo;
		}
		
	}
	
	/**
	 * The constructor wraps this object in a second Thread and starts that one, so creating the
	 * object is enough to begin relaying.
	 */
	private class ReadFromSdkThread extends Thread 
	{
		public ReadFromSdkThread() {
			Thread thread = new Thread(this);
			thread.start();
		}
		
		@Override
		public void run() {
			synchronized (this) {
					byte[] buffer = new byte[1024];
					int rcvlen = 1024;
					// 读卡结束（readsuc 为 false）时由下面发送 Bloothclose 后退出
					while (true) {
						// Each call fills at most 1024 bytes, and a positive count is forwarded to
						// the device as is.
						int sendlen = fd.RcvfromSdkdata(buffer, rcvlen, 3);
						if (sendlen > 0) {
								deviceinfo.SendIdentityData(sendlen, buffer);
						} else {
							// An idle poll during a read just loops. The thread ends only when a
							// poll returns no data after readsuc is cleared, so pending bytes are
							// always forwarded first.
							if(!readsuc){
								uiHandler.sendEmptyMessage(Bloothclose);
								break;
							}
						}
				}
			}
		}
	}
	
	/**
	 * Shared by deviceinfo and swiperDev.
	 */
	private BlueListener Listener = new BlueListener() {

		@Override
		public void onError(int errorCode, String errorMessage) {
			Release();
			Toast.makeText(IdentityAuthentication.this, "连接蓝牙设备失败", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onResultSuccess(int SuccCle) {
			// 48: 蓝牙已连接
			if (SuccCle == 48) {
				// Each success starts a new relay thread and a new read task on a newly created
				// cached thread pool.
				connect = true;
				Toast.makeText(IdentityAuthentication.this, "连接蓝牙设备成功", Toast.LENGTH_LONG).show();
				new ReadFromSdkThread();
				new CardReadTask().executeOnExecutor(Executors.newCachedThreadPool());
			}

		}

		@Override
		public void OnRcvIdentityData(int length, byte[] RcvBuffer) {
			// Carries device-to-channel data; the relay thread carries the opposite direction.
			fd.sendtosdkdata(RcvBuffer, length);
			
		}
	};
	

}
