/*
 * Base screen that registers itself in the shared application's activity stack when created, and
 * offers the speech and OCR SDK start-up that pages in a WebView can call. initOrc loads the
 * account info, builds an InitParam from it through getInitParam, calls hciInit and then
 * checkAuthAndUpdateAuth, releasing the SDK again when authorization cannot be confirmed.
 * Subclasses must call super.onCreate before addActivity or removeActivity, since the application
 * reference is only set there.
 */
package com.yf.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.common.AuthExpireTime;
import com.sinovoice.hcicloudsdk.common.InitParam;
import com.yf.DownActivity;
import com.yf.MyApplication;
import com.yf.ocr.bean.AccountInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BaseActivity extends Activity {

	private MyApplication application;
	private BaseActivity oContext;
	String TAG="BaseActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (application == null) {
			 application = (MyApplication) getApplication();
		}
		oContext = this;
		// 添加Activity到堆栈
		addActivity();
		
	}
	 
	public void addActivity(){
		application.addActivity_(oContext);
	}
	
	public void removeActivity(){
		application.removeActivity_(oContext);
	}
	
	public void removeALLActivity() {
		application.removeALLActivity_();
	}
	
	public void show_Toast(String text){
		Toast.makeText(oContext, text, Toast.LENGTH_SHORT).show();
	}

	public static byte[] baseBs=null;
	private AccountInfo mAccountInfo;
	@JavascriptInterface
	public void initOrc() {
		// 加载开发者信息
		mAccountInfo = AccountInfo.getInstance();
		// When loading fails, nothing is initialized and nothing is logged.
		boolean loadResult = mAccountInfo.loadAccountInfo(BaseActivity.this);
		if (loadResult) {

			// 获取初始化参数
			InitParam initParam = getInitParam();

			// 获得配置参数的字符串 
			String strConfig = initParam.getStringConfig();
			// 初始化，0表示成功，101表示已初始化
			int initResult = HciCloudSys.hciInit(strConfig,this);
			// On a real init failure the authorization check is skipped, so a failed hciInit never
			// reaches hciRelease.
			if (initResult != 0 && initResult != 101) {
				Log.e(TAG, "\nhciInit error: " + HciCloudSys.hciGetErrorInfo(initResult));
			}else{
				Log.e(TAG, "success");
				// Any non-zero authorization result releases the SDK, so it does not stay
				// initialized without a valid authorization.
				if(checkAuthAndUpdateAuth()!=0){
					HciCloudSys.hciRelease();
				}
		
			}
		}
	}

	/* 获取初始化参数 */
	private InitParam getInitParam() {
		// Authorization files live in the app's internal files directory, which needs no storage
		// permission.
		String authDirPath = getFilesDir().getAbsolutePath();

		InitParam initparam = new InitParam();

		// 授权文件所在路径
		initparam.addParam("authPath", authDirPath);

		String cloudUrl = AccountInfo.getInstance().getCloudUrl();

		String developerKey = AccountInfo.getInstance().getDeveloperKey();
		String appKey = AccountInfo.getInstance().getAppKey();

		// 灵云云服务的接口地址
		initparam.addParam("cloudUrl", cloudUrl);
		// 开发者Key
		initparam.addParam("developerKey", developerKey);
		// 应用Key
		initparam.addParam("appKey", appKey);
			
		// 配置日志参数
		String sdcardState = Environment.getExternalStorageState();
		// Log settings are added only when external storage is mounted; otherwise the SDK gets no
		// log level or log path.
		if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String packageName = getPackageName();
			// Gives a folder of the form <external root>/sinovoice/<package name>/log/, created if
			// it does not exist yet.
			String logPath = sdPath + File.separator + "sinovoice" + File.separator + packageName + File.separator
					+ "log" + File.separator;
			File fileDir = new File(logPath);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}

			// 日志等级和日志路径
			initparam.addParam("logLevel", "5");
			initparam.addParam("logFilePath", logPath);

		}
		return initparam;
	}
	/**
	 * 验证本地授权文件，如果已过期或读取过期时间失败则重新获取授权
	 * 
	 * @return 0表示验证成功，其他值为错误码
	 */
	private int checkAuthAndUpdateAuth() {
		AuthExpireTime objExpireTime = new AuthExpireTime();
		int initResult = HciCloudSys.hciGetAuthExpireTime(objExpireTime);
		// 如果有错误，表示读取过期时间失败
		if (initResult == 0) {
			// The expiry is in seconds, so it is cast to long before multiplying by 1000:
			// 2,000,000,000 s gives 2,000,000,000,000 ms, well past the int limit of
			// 2,147,483,647.
			java.util.Date date = new java.util.Date((long) objExpireTime.getExpireTime() * 1000);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			Log.i(TAG, "expire time: " + sdf.format(date));

			// 判断是否过期
			if ((long) objExpireTime.getExpireTime() * 1000 > System.currentTimeMillis()) {
				Log.i(TAG, "checkAuth success");
				return initResult;
			}
		}

		// 过期或者是读取过期时间失败，重新获取授权
		initResult = HciCloudSys.hciCheckAuth();
		if (initResult == 0) {
			Log.i(TAG, "checkAuth success");
		} else {
			Log.e(TAG, "checkAuth failed: " + initResult);
		}
		return initResult;
	}
	
	
	/** Shows the title bar's Up arrow, which closes the screen, where the screen has a title bar. */
	public void back() {
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onNavigateUp() {
		// Returning true tells the framework the Up action was handled, so nothing else runs.
		finish();
		return true;
	}

	@JavascriptInterface
	public void onlyDownFile(String url) {
		Intent intent =new Intent();
		intent.setClass(BaseActivity.this, DownActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
		// This screen closes after starting the download screen, so Back does not return to it.
		finish();
		
	}
}
