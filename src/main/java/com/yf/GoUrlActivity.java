/*
 * Hosts a web page in a WebView and exposes a JavaScript bridge named "goUrl" that the page uses
 * for native features: screen navigation, identity-card reading over Bluetooth or NFC, image
 * upload from the gallery or camera, PDF download and printing, message fetching, sharing and
 * payment. Slow work runs on background threads, which post their results as Messages to the
 * shared mhandler; the handler runs on the main thread and answers the page by loading
 * "javascript:" URLs. Card reading keeps state between calls: lanya_flag picks which page callback
 * gets the data, ReadCardAPI is created by whichever init method runs first, and inintent holds
 * the last NFC intent for the handler. Uploads depend on num and, for camera shots, on imageUri
 * being set before the capture result arrives.
 */
package com.yf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanvovel.idcard.OTGReadCardAPI;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yf.jcs.DeviceListActivity1;
import com.yf.ocr.BaseActivity;
import com.yf.util.FileImageUpload;
import com.yf.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;

@SuppressLint("JavascriptInterface")
public class GoUrlActivity extends BaseActivity {

	/**
	 * Fixed directory where downloaded PDFs are cached and from which the print job reads them;
	 * isInsideFolder checks candidate files against its canonical path.
	 */
	private static final String BASEURL = "/storage/emulated/0/appfiles/";

	/**
	 * Message.what codes handled by mhandler; the upload result (1) and the PDF download result
	 * (2) use literal codes instead of named constants.
	 */
	public static final int PUSH_MESSAGE_REQUEST = 13;
	public static final int MESSAGE_VALID_NFCBUTTON = 16;
	public static final int MESSAGE_VALID_BTBUTTON = 17;

	private WebView webview;

	private static final int REQUEST_ENABLE_BT = 2;
	private static final int SETTING_BT = 22;

	private File ocrphoto;
	private String uploadImageType;
	private static int REQUEST_CODE_PICK_IMAGE = 1;
	private static int REQUEST_CODE_CAPTURE_CAMEIA = 2;
	private static final int TAKE_PHOTO = 111;

	private Context tcontext;

	/**
	 * False for pages whose url contains "wx_reg_new"; then the back key ends the whole process
	 * instead of opening IndexActivity.
	 */
	private boolean canbackflag = true;

	private Uri imageUri;

	/**
	 * Last intent delivered through onNewIntent; the NFC branch of mhandler hands it to
	 * NfcReadCard, so it must be assigned before that message is posted.
	 */
	private Intent inintent = null;
	private IntentFilter tagDetected = null;
	/**
	 * Business number supplied by the page and appended as the bizno parameter of the upload URLs.
	 */
	private String num = "";

	private BluetoothAdapter btAdapt = null;

	/**
	 * Set by init_lanya or init_lanya_1; decides whether a successful read calls readIdCardSuccess
	 * or showAgentIdInfo on the page, and any other value means the read data is not passed to the
	 * page.
	 */
	private String lanya_flag = "";
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	/**
	 * Last Bluetooth address returned from the device list, held in a static field so it outlives
	 * this activity instance.
	 */
	public static String addressmac = "";

	private OTGReadCardAPI ReadCardAPI;

	private String[][] mTechLists;
	private NfcAdapter mAdapter = null;
	private PendingIntent pi = null;
	MyApplication wxLoginData;
	private BluePrintUtil bputil;

	/**
	 * Built during field initialization on the main thread, so it handles messages there and may
	 * touch the WebView and show dialogs. A message with what 13 is handled only in the first
	 * if/else branch; every other code, including 1 and 2, also enters the else branch, where only
	 * 16 and 17 match.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Bundle data = msg.getData();
				// "1" means the upload thread reported success; any other value, including a
				// missing key, counts as failure.
				String resultCode = data.getString("resultCode");
				if ("1".equals(resultCode)) {
					Toast.makeText(GoUrlActivity.this.getApplicationContext(),
							"上传成功", Toast.LENGTH_LONG).show();
					GoUrlActivity.this.webview
							.loadUrl("javascript:uploadCallback(1)");

				} else {
					Toast.makeText(GoUrlActivity.this.getApplicationContext(),
							"上传失败", Toast.LENGTH_LONG).show();
					GoUrlActivity.this.webview
							.loadUrl("javascript:uploadCallback(0)");
				}
			}
			// 打印pdf
			if (msg.what == 2) {
				Bundle data = msg.getData();
				String resultCode = data.getString("resultCode");

				if ("1".equals(resultCode)) {
					// filename is relative to BASEURL, so MyPrintDocumentAdapter gets the full
					// path; for example "A123.pdf" prints the file A123.pdf inside that directory.
					String filename = data.getString("filename");
					PrintManager printManager = (PrintManager) GoUrlActivity.this
							.getActivity().getSystemService(
									Context.PRINT_SERVICE);
					String jobName = GoUrlActivity.this.getActivity()
							.getString(R.string.app_name) + " Document";
					printManager.print(jobName, new MyPrintDocumentAdapter(
							new File(BASEURL + filename)), null);
				} else {
					Toast.makeText(GoUrlActivity.this.getApplicationContext(),
							"下载pdf失败", Toast.LENGTH_LONG).show();
				}
			}

			if (msg.what == PUSH_MESSAGE_REQUEST) {
				Bundle data = msg.getData();
				String messages = data.getString("messages");
				// The messages string is escaped before it goes inside single quotes, so quotes or
				// newlines in it cannot end the JavaScript string early; a null string is
				// concatenated as the text null.
				GoUrlActivity.this.webview.loadUrl("javascript:getMsgHandle('"
						+ escapeJs(messages) + "')");
			} else {

				if (msg.what == MESSAGE_VALID_BTBUTTON) {

					String Name;
					String Sex;
					String Nation;
					String Born;
					String Address;
					String CardNo;
					String Police;
					String Activity;
					// bt读卡
					// 读卡在子线程完成，结果在 arg1
					int tt = msg.arg1;
					Log.e("For Test", " ReadCard TT=" + tt);
					// The codes match the dialog texts: 2 is a receive timeout, 41 a failed read,
					// 42 no server found, 43 a busy server; any other code except 90 shows
					// nothing.
					if (tt == 2) {
						new AlertDialog.Builder(GoUrlActivity.this)
								.setTitle("提示").setMessage("接收数据超时！")
								.setPositiveButton("确定", null).show();
					}
					if (tt == 41) {
						new AlertDialog.Builder(GoUrlActivity.this)
								.setTitle("提示").setMessage("读卡失败！")
								.setPositiveButton("确定", null).show();
					}
					if (tt == 42) {
						new AlertDialog.Builder(GoUrlActivity.this)
								.setTitle("提示").setMessage("没有找到服务器！")
								.setPositiveButton("确定", null).show();
					}
					if (tt == 43) {
						new AlertDialog.Builder(GoUrlActivity.this)
								.setTitle("提示").setMessage("服务器忙！")
								.setPositiveButton("确定", null).show();
					}
					if (tt == 90) {

						String s3 = ReadCardAPI.Name();
						String s4 = ReadCardAPI.CardNo();
						// Data is forwarded only when both name and card number are non-empty;
						// otherwise an error dialog appears. In both cases the reader is released
						// afterwards.
						if (!(s3 == null || s3.isEmpty()) && !(s4 == null || s4.isEmpty())) {

							new AlertDialog.Builder(GoUrlActivity.this)
									.setTitle("提示").setMessage("身份证信息获取成功！")
									.setPositiveButton("确定", null).show();

							Name = ReadCardAPI.Name();
							Sex = ReadCardAPI.SexL();
							Nation = ReadCardAPI.NationL();
							Born = ReadCardAPI.Born();
							Address = ReadCardAPI.Address();
							CardNo = ReadCardAPI.CardNo();
							Police = ReadCardAPI.Police();
							Activity = ReadCardAPI.Activity();
							// The photo bytes are used only on the init_lanya_1 path, which saves
							// them as card.jpg through Util; a failed save is ignored and the page
							// is still called.
							final byte[] img = ReadCardAPI.GetImage();
							if ("init_lanya".equals(lanya_flag)) {

								GoUrlActivity.this.webview
										.loadUrl("javascript:readIdCardSuccess('"
												+ ReadCardAPI.Name()
												+ "','"
												+ ReadCardAPI.CardNo() + "')");
							} else if ("init_lanya_1".equals(lanya_flag)) {

								Bitmap b = Util.Bytes2Bimap(img);

								try {
									Util.saveFile(b, "card.jpg");
								} catch (Exception e) {
								}

								// showAgentIdInfo receives "1" first, then the eight text fields
								// in order, then CardNo twice more in the trailing positions.
								GoUrlActivity.this.webview.loadUrl("javascript:showAgentIdInfo('"
										+ "1"
										+ "','"
										+ Name
										+ "','"
										+ Sex
										+ "','"
										+ Nation
										+ "','"
										+ Born
										+ "','"
										+ Address
										+ "','"
										+ CardNo
										+ "','"
										+ Police
										+ "','"
										+ Activity
										+ "','"
										+ CardNo + "','" + CardNo + "')");

							}

						} else {
							new AlertDialog.Builder(GoUrlActivity.this)
									.setTitle("提示").setMessage("信息获取错误！")
									.setPositiveButton("确定", null).show();
						}
						// release runs for every result 90, with or without usable data; the error
						// codes leave the reader as it is.
						ReadCardAPI.release();

					}

				}

				// Posted by onNewIntent after a tag is dispatched; NfcReadCard runs here on the
				// main thread with inintent, so the UI waits until it returns.
				if (msg.what == MESSAGE_VALID_NFCBUTTON) {

					String Name;
					String Sex;
					String Nation;
					String Born;
					String Address;
					String CardNo;
					String Police;
					String Activity;
					// nfc读卡

					int tt = ReadCardAPI.NfcReadCard(inintent);
					Log.e("For Test", " ReadCard TT=" + tt);
					if (tt == 2) {
						new AlertDialog.Builder(GoUrlActivity.this)
								.setTitle("提示").setMessage("接收数据超时！")
								.setPositiveButton("确定", null).show();
					}
					if (tt == 41) {
						new AlertDialog.Builder(GoUrlActivity.this)
								.setTitle("提示").setMessage("读卡失败！")
								.setPositiveButton("确定", null).show();
					}
					if (tt == 42) {
						new AlertDialog.Builder(GoUrlActivity.this)
								.setTitle("提示").setMessage("没有找到服务器！")
								.setPositiveButton("确定", null).show();
					}
					if (tt == 43) {
						new AlertDialog.Builder(GoUrlActivity.this)
								.setTitle("提示").setMessage("服务器忙！")
								.setPositiveButton("确定", null).show();
					}
					if (tt == 90) {

						Name = ReadCardAPI.Name();
						Sex = ReadCardAPI.SexL();
						Nation = ReadCardAPI.NationL();
						Born = ReadCardAPI.Born();
						Address = ReadCardAPI.Address();
						CardNo = ReadCardAPI.CardNo();
						Police = ReadCardAPI.Police();
						Activity = ReadCardAPI.Activity();
						// imgs stays empty, so the three trailing arguments of showAgentIdInfo are
						// empty strings.
						ReadCardAPI.GetImage();
						String imgs = "";

						if ("init_lanya".equals(lanya_flag)) {

							GoUrlActivity.this.webview
									.loadUrl("javascript:readIdCardSuccess('"
											+ ReadCardAPI.Name()
											+ "','"
											+ ReadCardAPI.CardNo() + "')");
						} else if ("init_lanya_1".equals(lanya_flag)) {
							GoUrlActivity.this.webview
									.loadUrl("javascript:showAgentIdInfo('"
											+ "1"
											+ "','"
											+ Name
											+ "','"
											+ Sex
											+ "','"
											+ Nation
											+ "','"
											+ Born
											+ "','"
											+ Address
											+ "','"
											+ CardNo
											+ "','"
											+ Police
											+ "','"
											+ Activity
											+ "','"
											+ imgs
											+ "','"
											+ imgs
											+ "','"
											+ imgs + "')");

						}

						// After a successful read the reader is released; any other result code,
						// after its dialog if one applies, calls initNfc again to re-arm
						// foreground dispatch for the next tag, which also shows the prompt toast
						// once more.
						ReadCardAPI.release();
					} else {
						// 在次初始nfc接口
						initNfc();
					}

				}
			}
		}
	};

	// 转义反斜杠、单引号和换行，以便拼接进 JavaScript 字符串字面量
	private static String escapeJs(String s) {
		// Example: it's followed by a newline becomes it\'s\n with a literal backslash and n, so
		// it stays on one line inside '...'. Backslashes are replaced first; replacing them last
		// would double the backslashes added for quotes.
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go_url);
		tcontext = GoUrlActivity.this;
		bputil = new BluePrintUtil();

		// The url extra is required: contains is called on it directly, so a missing extra throws.
		// The value is a path appended below to the portal's /wxreport/app/ directory.
		String url = getIntent().getStringExtra("url");
		wxLoginData = (MyApplication) getApplication();

		if (url.contains("wx_reg_new")) {
			canbackflag = false;
		}

		// The layout set above is replaced by this WebView at the end of onCreate, after the
		// bridge and client are attached and loading has begun.
		webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		// Exposes this activity to page scripts as window.goUrl; bridge calls arrive on a WebView
		// background thread, not the main thread.
		webview.addJavascriptInterface(this, "goUrl");
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Payment links use a custom scheme the WebView cannot load, so they are handed to
				// whichever app handles that scheme.
				if (url.startsWith("weixin://wap/pay?")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					return true;
				} else if (url.startsWith("http") && !"portal.example".equals(Uri.parse(url).getHost())) {
					// 其他站点的页面不在带有 goUrl 接口的页面中打开
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				} else {
					// Pages on the portal host, and non-http schemes other than the payment one,
					// load inside this WebView with the bridge available.
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});
		// The path from the intent is appended unchanged.
		webview.loadUrl("https://portal.example/wxreport/app/" + url);
		setContentView(webview);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Stored before posting so the handler finds this intent; even with delay 0 the message
		// runs only after onNewIntent returns.
		inintent = intent;
		mhandler.sendEmptyMessageDelayed(MESSAGE_VALID_NFCBUTTON, 0);
	}

	// 调用gopage
	@JavascriptInterface
	public void gochildpage(String html) {
		// Opens GoUrlActivity2 with the page path and finishes this screen, so it leaves the back
		// stack.
		Intent x = new Intent(GoUrlActivity.this, GoUrlActivity2.class);
		x.putExtra("url", html);
		startActivity(x);
		finish();
	}

	// 调用gopage
	@JavascriptInterface
	public void gofoot(String html) {

		// Starts a new instance of this activity with another page path; that instance sets
		// canbackflag from its own url.
		Intent x = new Intent(GoUrlActivity.this, GoUrlActivity.class);
		x.putExtra("url", html);
		startActivity(x);
		finish();
	}

	@JavascriptInterface
	public void goback() {
		Intent x = new Intent(GoUrlActivity.this, IndexActivity.class);
		startActivity(x);
		finish();
	}

	@JavascriptInterface
	public void gowelcome() {
		Intent x = new Intent(GoUrlActivity.this, Welcome.class);
		startActivity(x);
		finish();
	}

	@JavascriptInterface
	public String print2(String jsonstr) {
		// Passes the JSON to BluePrintUtil.printBase with this activity as context and returns its
		// string result to the page unchanged.
		String s1 = bputil.printBase(jsonstr, GoUrlActivity.this);
		return s1;
	}

	@JavascriptInterface
	public String printPDF(String applno) {
		// downpdf only starts a background thread, so this returns "1" on every call; the page
		// learns the real outcome only through the print dialog or the failure toast shown by
		// mhandler's what 2 branch.
		boolean flag = true;

		downpdf(applno);

		return flag ? "1" : "0";
	}

	// 登出操作
	@JavascriptInterface
	public void loginout(String url) {
		// Unlike goback, this does not finish the current activity.
		Intent intent = new Intent();
		intent.setClass(this, Welcome.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	@JavascriptInterface
	public void getmsgfromapp(int pageSize, int pageNo) {
	}

	@JavascriptInterface
	public void lastMsgs(int pageSize, int minIndex) {
		// Fetching runs on a new thread; the result reaches the page through getMsgHandle by way
		// of PUSH_MESSAGE_REQUEST.
		new Thread(new LastMessagesRunnable(pageSize, minIndex, this)).start();
	}

	@JavascriptInterface
	public void getNewMsg(int maxIndex) {
		new Thread(new NewMessagesRunnable(maxIndex, this)).start();
	}

	@JavascriptInterface
	public void togomy() {
		Intent intent = new Intent();
		intent.setClass(this, MyActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns null at once; the outcome is reported only by the what 2 message. A file already
	 * present counts as success with size 0 and is not fetched again.
	 */
	private String downpdf(final String applno) {
			new Thread() {
				@Override
				public void run() {
					try {
						File basefile = new File(BASEURL);
						if (!basefile.exists()) {
							basefile.mkdirs();
						}
						File file = new File(BASEURL + applno + ".pdf");
						// applno comes from the page, so the target is checked after
						// canonicalization; for example "../x" resolves outside BASEURL, longsize
						// stays -1 and resultCode "0" is sent without any network request.
						boolean inside = isInsideFolder(basefile, file);
						long longsize = inside ? 0 : -1;

						String url = "https://portal.example/GetQRCode4AppServlet.do?id="
								+ applno + "&type=pdf";
						// An empty file is created before the copy; if the copy fails it is
						// deleted, so the next call does not take it for a cached PDF.
						if (inside && !file.exists()) {
							file.createNewFile();
							try {
								InputStream in = Util.httpGetInputStream(url);
								// IOUtils.copy returns the number of bytes copied, so longsize >=
								// 0 below marks a usable file.
								longsize = IOUtils.copy(in, new FileOutputStream(
										file));
							} catch (IOException e) {
								// 下载失败：删除不完整的文件，下次重新下载
								file.delete();
								longsize = -1;
							}
						}
						Message msg = new Message();
						msg.what = 2;
						Bundle data = new Bundle();
						// Both a fresh download and a cached file report success; only a path
						// outside the folder or a failed download reports "0".
						if (longsize >= 0) {
							data.putString("resultCode", "1");
							data.putString("filename", applno + ".pdf");
						} else {
							data.putString("resultCode", "0");
						}
						msg.setData(data);
						// Exceptions outside the copy, such as from createNewFile or
						// isInsideFolder, are only printed and no message is sent, so the page
						// gets neither a print dialog nor a toast.
						GoUrlActivity.this.mhandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

		return null;
	}

	private static boolean isInsideFolder(File base, File file)
			throws IOException {
		// The separator is appended so a sibling such as /storage/emulated/0/appfiles2/a.pdf does
		// not pass a plain prefix test against .../appfiles.
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	// 打开蓝牙
	@JavascriptInterface
	public void init_lanya() {

		// The flag is set before the Bluetooth steps so that the read, which finishes later,
		// reports to the matching page callback.
		lanya_flag = "init_lanya";

		if (ReadCardAPI == null) {
			ReadCardAPI = new OTGReadCardAPI(
					this.getApplicationContext());
		}

		// If Bluetooth is off, only the system enable prompt is shown with request code 2 and the
		// call ends there; the device list and the read start only from a call made while
		// Bluetooth is on.
		btAdapt = BluetoothAdapter.getDefaultAdapter();

		if (!btAdapt.isEnabled()) {

			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);

			startActivityForResult(enableIntent, 2);

		} else {

			Intent serverIntent = new Intent(GoUrlActivity.this,
					DeviceListActivity1.class);

			// The chosen device comes back in onActivityResult under SETTING_BT, which starts the
			// read thread.
			startActivityForResult(serverIntent, SETTING_BT);

			Toast.makeText(this, "请先将身份证插入蓝牙读取设备,并耐心等待...",
					Toast.LENGTH_LONG).show();

		}

	}

	// 打开蓝牙
	@JavascriptInterface
	public void init_lanya_1() {

		// Same flow as init_lanya; only the flag differs, so a successful read fills the full
		// agent form through showAgentIdInfo.
		lanya_flag = "init_lanya_1";

		if (ReadCardAPI == null) {
			ReadCardAPI = new OTGReadCardAPI(
					this.getApplicationContext());
		}

		btAdapt = BluetoothAdapter.getDefaultAdapter();

		if (!btAdapt.isEnabled()) {

			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);

			startActivityForResult(enableIntent, 2);

		} else {

			Intent serverIntent = new Intent(GoUrlActivity.this,
					DeviceListActivity1.class);

			startActivityForResult(serverIntent, SETTING_BT);

			Toast.makeText(this, "请先将身份证插入蓝牙读取设备,并耐心等待...",
					Toast.LENGTH_LONG).show();

		}

	}

	// 打开NFC
	@JavascriptInterface
	public String initNfc() {

		// Returns "1" when foreground dispatch was enabled and "0" when the device has no NFC
		// adapter or NFC is switched off; in both "0" cases a dialog explains why.
		if (ReadCardAPI == null) {
			ReadCardAPI = new OTGReadCardAPI(
					this.getApplicationContext());
		}

		mAdapter = NfcAdapter.getDefaultAdapter(this.getApplicationContext());

		String s;

		if (mAdapter == null) {
			new AlertDialog.Builder(GoUrlActivity.this).setTitle("提示")
					.setMessage("请确认您的手机是否有NFC功能")
					.setPositiveButton("确定", null).show();
			s = "0";
		} else {

			// tcontext is this activity, set in onCreate, so hasNfc does not take its null branch
			// here.
			if (hasNfc(tcontext)) {

				// NFC硬件可用
				init_NFC();
				startNFC_Listener();
				Toast.makeText(this, "请将身份证靠近手机,并耐心等待身份证读取...",
						Toast.LENGTH_LONG).show();
				s = "1";
			} else {
				// NFC硬件不可用
				new AlertDialog.Builder(GoUrlActivity.this).setTitle("提示")
						.setMessage("请打开NFC功能").setPositiveButton("确定", null)
						.show();
				s = "0";
			}
		}

		return s;
	}

	/**
	 * True only when an NFC adapter exists and is enabled; a null context gives false.
	 */
	public static boolean hasNfc(Context context) {
		boolean bRet = false;
		if (context == null)
			return bRet;
		NfcManager manager = (NfcManager) context
				.getSystemService(Context.NFC_SERVICE);
		NfcAdapter adapter = manager.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			// adapter存在，能启用
			bRet = true;
		}
		return bRet;
	}

	private void startNFC_Listener() {
		// Works only while the activity is in the foreground; matching tags are then delivered to
		// this activity ahead of other apps and arrive through onNewIntent.
		mAdapter.enableForegroundDispatch(this, pi, // context,PendingIntent
				new IntentFilter[] { tagDetected }, // IntentFilter[]
				mTechLists); // tecList
	}

	private void init_NFC() {
		// FLAG_ACTIVITY_SINGLE_TOP makes the tag intent reach this running instance through
		// onNewIntent instead of creating a new one.
		pi = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		// 创建一个PendingIntent对象，这样Android系统就能在一个tag被检测到时定位到这个对象
		tagDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		tagDetected.addCategory(Intent.CATEGORY_DEFAULT);

		// Limits dispatch to tags that expose the NfcB technology.
		mTechLists = new String[][] { new String[] { NfcB.class.getName() } };
	}

	// 调用相册
	@JavascriptInterface
	public void uploadImage(String no) {
		// uploadImageType must be "uploadImage" for onActivityResult to upload the picked image;
		// num is kept for the bizno parameter.
		uploadImageType = "uploadImage";
		num = no;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
	}

	// 调用打开相机
	@JavascriptInterface
	public void uploadImage_1(String no) {
		num = no;
		// When the camera check fails, the user is offered the system settings screen and no
		// capture starts; otherwise the confirmation dialog leads to the capture.
		if (!Util.isCameraUseable()) {
			new AlertDialog.Builder(GoUrlActivity.this)
					.setTitle("摄像头权限未开启").setMessage("是否开启摄像头权限？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent(
									Settings.ACTION_SETTINGS);
							GoUrlActivity.this.startActivity(intent);

						}
					}).setNegativeButton("取消", null).show();
		} else {
			dialog(no);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results with other request codes, or with the wrong upload type or no data, fall through
		// without any action.
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			// 照片
			if ("uploadImage".equals(uploadImageType) && data != null) {

				Uri uri = data.getData();
				// The picked content URI is mapped to a file path through MediaStore's DATA
				// column; with no row or path, nothing is uploaded and the page gets no callback.
				String img_path = getRealPathFromURI(uri);
				if (img_path == null) {
					return;
				}
				File file = new File(img_path);
				getResult(
						file,
						"https://portal.example/uploadImageAppServlet?type=2&bizno="
								+ num);
				return;
			}

		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
			// 拍照
			Uri uri = data == null ? null : data.getData();
			// Falls back to the bitmap in the "data" extra when the result carries no URI.
			if (uri == null && data != null) {
				// use bundle to get data
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					Bitmap photo = (Bitmap) bundle.get("data"); // get bitmap
					// spath :生成图片存储路径
					GoUrlActivity.saveImage(photo, "");
				} else {
					Toast.makeText(getApplicationContext(), "err****",
							Toast.LENGTH_LONG).show();
				}

			}

		} else if (requestCode == SETTING_BT) {

			if (resultCode == Activity.RESULT_OK) {
				// An address of "0" means no matching device; any other address is set on the
				// reader, and the blocking BtReadCard runs on a new thread, its int result posted
				// as arg1 of MESSAGE_VALID_BTBUTTON.
				String address = data.getStringExtra(EXTRA_DEVICE_ADDRESS);
				addressmac = address;
				ReadCardAPI.setmac(address);

				if (!address.equals("0")) {
					new Thread() {
						@Override
						public void run() {
							mhandler.obtainMessage(MESSAGE_VALID_BTBUTTON, ReadCardAPI.BtReadCard(btAdapt), 0).sendToTarget();
						}
					}.start();

				} else {
					new AlertDialog.Builder(this).setTitle("提示")
							.setMessage("未匹配对应的蓝牙设备！请先自行匹配...")
							.setPositiveButton("确定", null).show();
				}

			}

		} else if (requestCode == TAKE_PHOTO) {

			if (resultCode == RESULT_OK) {
				try {

					// imageUri was set in dialog before the camera started, and the camera wrote
					// the full image there.
					Bitmap bm = BitmapFactory
							.decodeStream(getContentResolver().openInputStream(
									imageUri));

					// JPEG quality 30 keeps the upload small; if decoding gave null, compress
					// throws, by stays null and nothing is uploaded.
					byte[] by = null;
					try {
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						// 压缩为JPEG并转为byte数组
						bm.compress(Bitmap.CompressFormat.JPEG, 30, outStream);
						by = outStream.toByteArray();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (by != null) {
						// Camera shots are sent with type=3 as raw bytes, while gallery picks use
						// type=2 with the file itself.
						getResult(
								null,
								"https://portal.example/uploadImageAppServlet?type=3&bizno="
										+ num, by);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}

	/**
	 * Returns null when the query finds no row; the cursor is closed in both cases.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null,
				null, null);
		if (cursor.moveToFirst()) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}

	/**
	 * Returns null at once; FileImageUpload.uploadFile runs on a new thread, and its boolean
	 * becomes resultCode "1" or "0" in a what 1 message, which mhandler turns into a toast and
	 * uploadCallback(1) or uploadCallback(0). If uploadFile throws, no message is sent.
	 */
	private String getResult(final File file, final String url) {

		new Thread() {
			@Override
			public void run() {
				try {
					boolean flag = FileImageUpload.uploadFile(file, url);
					Message msg = new Message();
					msg.what = 1;
					Bundle data = new Bundle();
					if (flag) {
						data.putString("resultCode", "1");
					} else {
						data.putString("resultCode", "0");
					}
					msg.setData(data);
					GoUrlActivity.this.mhandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		return null;
	}

	/**
	 * 将位图保存为图片
	 * 
	 * @param photo
	 * @param spath
	 * @return true|false to indicate result
	 */
	public static boolean saveImage(Bitmap photo, String spath) {

		// Returns true only when compressing, flushing and closing finish without an exception;
		// spath is opened to overwrite, not to append.
		boolean result = false;
		try {

			// BufferedOutputStream：是缓冲输出流。它的作用是为另一个输出流添加一些功能，在创建
			// BufferedOutputStream 对象时，会创建一个内部缓冲区数组
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(spath, false));
			photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Carries the paging arguments from lastMsgs into a background thread; the string from
	 * MessageUtil goes to mhandler unchanged, and mhandler escapes it for the page.
	 */
	private class LastMessagesRunnable implements Runnable {

		private int pageSize;
		private int minIndex;
		private Context context;

		public LastMessagesRunnable(int pageSize, int minIndex, Context context) {
			this.pageSize = pageSize;
			this.minIndex = minIndex;
			this.context = context;
		}

		@Override
		public void run() {
			try {
				String str = MessageUtil.getLastMessages(pageSize, minIndex,
						context);
				Message msg = new Message();
				msg.what = PUSH_MESSAGE_REQUEST;
				Bundle data = new Bundle();
				data.putString("messages", str);
				msg.setData(data);
				GoUrlActivity.this.mhandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class NewMessagesRunnable implements Runnable {

		private int maxIndex;
		private Context context;

		public NewMessagesRunnable(int maxIndex, Context context) {
			this.maxIndex = maxIndex;
			this.context = context;
		}

		@Override
		public void run() {
			try {

				// Calls MessageUtil.getNewMessages with the index from the page; the reply takes
				// the same PUSH_MESSAGE_REQUEST path as LastMessagesRunnable.
				String str = MessageUtil.getNewMessages(maxIndex, context);

				Message msg = new Message();
				msg.what = PUSH_MESSAGE_REQUEST;
				Bundle data = new Bundle();
				data.putString("messages", str);
				msg.setData(data);
				GoUrlActivity.this.mhandler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the activity itself; mhandler's print branch uses it to reach the print service and
	 * the app name.
	 */
	private Activity getActivity() {
		return this;
	}

	@JavascriptInterface
	public void payMoney(String repayid, int transId) {

		// transId is recorded through TransInfo before the request is built.
		TransInfo.setTransId(transId);
		String APPID = "YOUR_WECHAT_APP_ID";
		String MCHID = "YOUR_MERCHANT_ID";
		String KEY = "YOUR_API_KEY";
		IWXAPI api = WXAPIFactory.createWXAPI(this, APPID);
		api.registerApp(APPID);

		String prepayid = repayid;
		String nonceStr = Util.getRandom32Strs();
		// Timestamp in whole seconds; for example 1234567890123 ms becomes "1234567890".
		String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		// The signed string lists the request fields with keys in alphabetical order and the key
		// last; its upper-cased MD5 becomes sign. nonceStr, timeStamp, prepayid and "Sign=WXPay"
		// must be the same values placed in req2, or the signature will not match the request.
		StringBuffer buffer2 = new StringBuffer();
		buffer2.append("appid=").append(APPID).append("&noncestr=")
				.append(nonceStr).append("&package=").append("Sign=WXPay")
				.append("&partnerid=").append(MCHID).append("&prepayid=")
				.append(prepayid).append("&timestamp=").append(timeStamp)
				.append("&key=").append(KEY);
		String sign2 = MD5.md5(buffer2.toString()).toUpperCase();

		PayReq req2 = new PayReq();
		req2.appId = APPID;
		req2.partnerId = MCHID;
		req2.prepayId = prepayid;
		req2.nonceStr = nonceStr;
		req2.timeStamp = timeStamp;
		req2.packageValue = "Sign=WXPay";
		req2.sign = sign2;
		req2.extData = "app data";
		// Hands the request to the payment app; the returned boolean and the payment outcome are
		// not read here.
		api.sendReq(req2);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is intercepted; returning true stops the default back handling, which
		// would finish this activity.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// IndexActivity is started on top, and this activity stays in the back stack.
		if (canbackflag) {
			Intent x = new Intent(GoUrlActivity.this, IndexActivity.class);
			startActivity(x);
		} else {
			// removeALLActivity comes from BaseActivity; System.exit then ends the process.
			removeALLActivity();
			System.exit(0);
		}
		return true;
	}

	@JavascriptInterface
	public void WxShare(final String text, final String url, final String type,
			final String title, final String description, final String imgUrl) {

		Toast.makeText(this,"去分享。。",Toast.LENGTH_LONG).show();
		// The image download and the share run on a new thread; the result toasts are posted back
		// with runOnUiThread so they are shown on the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Any exception, such as a failed image download, is swallowed, so the user sees
				// only the first toast.
				try {
					// 这里就是图片url 就会下载图片，然后分享出去。
					Bitmap bit = Util.getBitMap(imgUrl);

					final boolean b = Util.WxShare(text, url, type,
							GoUrlActivity.this, title, description, bit);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (b) {
								Toast.makeText(getApplicationContext(), "分享成功",
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getApplicationContext(), "分享失败",
										Toast.LENGTH_LONG).show();
							}
						}
					});

				} catch (Exception e) {

				}

			}
		}).start();
	}

	/**
	 * Byte-array upload used for camera shots; the file argument is not used. The reply from
	 * Util.submitPost decides the outcome: null or empty gives "0", anything else gives "1" with
	 * the reply stored as rtstr, while mhandler's what 1 branch reads only resultCode.
	 */
	private String getResult(final File file, final String url, final byte[] by) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String rtstr = Util.submitPost(url, by, "img.jpg");
					Message msg = new Message();
					msg.what = 1;
					Bundle data = new Bundle();
					if (StringUtils.isEmpty(rtstr)) {
						data.putString("resultCode", "0");
					} else {
						data.putString("resultCode", "1");
						data.putString("rtstr", rtstr);
					}
					msg.setData(data);
					GoUrlActivity.this.mhandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		return null;
	}

	protected void dialog(final String no) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("是否确认拍照？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Set only when the user confirms, so cancelling leaves the earlier upload
						// type.
						uploadImageType = "uploadImage_1";

						File outputImage = new File(getExternalCacheDir(),
								"output_image.jpg");
						try {
							// The file is deleted and created again so an earlier capture is not
							// decoded a second time if the camera writes nothing.
							if (outputImage.exists()) {
								outputImage.delete();
							}
							outputImage.createNewFile();
						} catch (Exception e) {
							e.printStackTrace();
						}
						imageUri = Uri.fromFile(outputImage);
						Intent intent = new Intent(
								"android.media.action.IMAGE_CAPTURE");
						// 指定图片输出地址
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						startActivityForResult(intent, TAKE_PHOTO); // 启动相机程序
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		builder.create().show();
	}
}
