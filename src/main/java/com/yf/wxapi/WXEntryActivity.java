/*
 * Runs the WeChat OAuth login and then opens the main web page. onCreate registers with the SDK,
 * lets it deliver any response to onResp, saves position extras into the shared MyApplication, and
 * either sends an authorization request or, once a code is stored, waits for the background lookup
 * to fill in the unionId. onResp stores the code and starts getResult, whose thread fetches openid
 * and access token and chains getUID for nickname and unionId. Both threads write into
 * MyApplication and set loginFailed on error, which ends the wait.
 */
package com.yf.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yf.IndexActivity;
import com.yf.Login;
import com.yf.MyApplication;
import com.yf.R;
import com.yf.SaleXPX11Activity;
import com.yf.ocr.BaseActivity;
import com.yf.util.JsonUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	private static final String TAG = "WXEntryActivity";
	private IWXAPI api;
	private SendAuth.Req req;
	private static final String WEIXIN_STATE = "login_state";
	private static final String WEIXIN_SCOPE = "snsapi_userinfo";
	private WebView webView_index;
	/**
	 * Start value -100 means no response arrived; onResp overwrites it, and onCreate only
	 * continues the login when it is -100 or 0.
	 */
	private int errCode = -100;
	/**
	 * Application object shared with the worker threads; holds code, openId, unionId, nickname,
	 * type and position across launches.
	 */
	MyApplication wxLoginData;
	protected static final int RETURN_OPENID_ACCESSTOKEN = 0;
	protected static final int RETURN_NICKNAME_UID = 1;
	protected static final int THUMB_SIZE = 150;
	private String posX;
	private String posY;
	private String address;
	/**
	 * Set by either worker thread and read by the polling loop in onCreate; volatile so the loop
	 * sees the write.
	 */
	private volatile boolean loginFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxentry);
		wxLoginData = (MyApplication) getApplication();
		wxLoginData.clearWxLoginData();
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false); // 第一步：通过WXAPIFactory工厂，获取IWXAPI的实例
		// 桥接APP_ID到微信
		boolean f=api.registerApp("YOUR_WX_APP_ID");
		System.out.println(f);
		try {
			// May dispatch a response carried in the launching intent to onResp; a
			// NullPointerException here is printed and ignored so the position extras are still
			// saved.
			api.handleIntent(getIntent(), this);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Empty or missing extras leave the previously stored values in place.
		if(!StringUtils.isEmpty(getIntent().getStringExtra("x"))){
			wxLoginData.setX(getIntent().getStringExtra("x"));
		}
		if(!StringUtils.isEmpty(getIntent().getStringExtra("y"))){
			wxLoginData.setY(getIntent().getStringExtra("y"));
		}
		if(!StringUtils.isEmpty(getIntent().getStringExtra("address"))){
			wxLoginData.setAddress(getIntent().getStringExtra("address"));
		}
		//判断是登陆请求还是支付请求
		if("2".equals(wxLoginData.getType()) ){
			// When onResp recorded type "2", the activity closes without any login step.
			finish();
		}else{
			if(errCode == -100||errCode == 0){
				// A code shorter than 10 characters counts as absent and triggers a fresh
				// authorization request.
				if(wxLoginData.getCode()==null||wxLoginData.getCode().length()<10){
	    			   sendAuth();//登录授权
	    			}else{
	    				// 等待后台线程取得unionId；取不到时重新登录
	    				while(wxLoginData.getUnionId()==null && !loginFailed){
	    					SystemClock.sleep(50);
	    				}
	    				if (loginFailed) {
	    					backtologin();
	    					finish();
	    					return;
	    				}
	    				//登录成功，打开APP主页面
	    				webView_index = (WebView) findViewById(R.id.webView_index);
	    				webView_index.getSettings().setJavaScriptEnabled(true);
						posX = wxLoginData.getX();
						posY = wxLoginData.getY();
						address = wxLoginData.getAddress();
	    				// Builds a relative page URL from percent-encoded values, e.g. nickname "A
	    				// B" becomes nickName=A%20B; x and y come from MyApplication, so they may
	    				// be from an earlier launch.
	    				String url = "index.html?" +"openId="+ encodeParam(wxLoginData.getOpenId()) +"&unionId="+encodeParam(wxLoginData.getUnionId())+"&nickName="
	    							+encodeParam(wxLoginData.getNickName())+"&loginType=1&x="+encodeParam(posX)+"&y="+encodeParam(posY);
	    				Intent intent = new Intent();
						intent.setClass(WXEntryActivity.this, IndexActivity.class);
						intent.putExtra("url", url);
						// The address travels as a separate extra, not in the URL.
						intent.putExtra("address1", address);
						startActivity(intent);
	    				finish();
	    			}
			}else{
				//登录错误，重新登录
				backtologin();
				finish();
			}
		}
	}

	/*
	 * 1，向微信终端发起登录认证请求 2，拿到认证的code。
	 * 3,用拿到的code去请求access_token(传入code)-----》openid和access_token。
	 * 4，接着通过access_token和openid拉去用户信息。
	 */
	private void sendAuth() { // 第二步：向微信终端发起登录认证请求
		// Requests the user-info scope; the fixed state value goes out with the request and
		// returns in the response.
		req = new SendAuth.Req();
		req.scope = WEIXIN_SCOPE;
		req.state = WEIXIN_STATE;
		boolean f=api.sendReq(req);
		System.out.println(f);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new one, then lets the SDK
		// dispatch it to onResp.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// 第三步：接收从微信终端返回第三方的数据
	@Override
	public void onReq(BaseReq req) {
		Log.i(TAG, "onReq");
	}

	/**
	 * Returns the text "null" for null; URLEncoder turns spaces into "+", which is then replaced
	 * by "%20", and on an encoding error the raw value is returned.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return "null";
		}
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	//失败，跳转到登录页面
	private void backtologin() {
		Intent intent = new Intent();
		intent.setClass(WXEntryActivity.this, Login.class);
		startActivity(intent);
	}

	//判断授权是否成功
	@Override
	public void onResp(BaseResp resp) {
		// Records the response type before the class check, so onCreate's "2" test also sees
		// non-authorization responses.
		wxLoginData.setType(resp.getType()+"");
		Log.i(TAG, "onResp");
		if (!(resp instanceof SendAuth.Resp)) {
			return;
		}
		SendAuth.Resp sendResp = (SendAuth.Resp) resp;
		// Only success stores the code and starts the token lookup; a failure keeps the code in
		// errCode and shows it in a toast.
		if (resp.errCode == 0) {
			errCode = resp.errCode;
			String code = sendResp.code;
			wxLoginData.setCode(code);
			
			getResult(code);// 获得openid和accesstoken
			
		} else {
			errCode = resp.errCode;
			Toast.makeText(this, "errCode = "+errCode+","+"失败", Toast.LENGTH_LONG).show();
			
		}
	}

    //通过code获取openId和accessToken
	private void getResult(final String code) {
		// Runs the network call off the calling thread; a null response leaves openId unset and
		// starts no user-info lookup.
		Thread thread=new Thread(){
			@Override
			public void run() {
				String urlStr = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
						+ "YOUR_WX_APP_ID"
						+ "&secret="
						+ "YOUR_WX_APP_SECRET"
						+ "&code="
						+ code + "&grant_type=authorization_code";
				try {

					//---------------获取openid和accesstoken--------------
					JSONObject jsonObject = JsonUtils.initSSLWithHttpClinet(urlStr);
					if( jsonObject != null) {
						// A missing key throws JSONException, which is caught below and marks the
						// login failed.
						String openid = jsonObject.getString("openid").toString().trim();
						String access_token = jsonObject.getString("access_token").toString().trim();

						wxLoginData.setOpenId(openid);

						// Passes the fresh access token on; getUID starts its own thread.
						getUID(openid,access_token);
					}

				} catch (Exception e) {
					e.printStackTrace();
					loginFailed = true;
				}
			}
		};
		thread.start();

		
	}

	private void getUID(final String openId,final String accessToken) {
		Thread thread=new Thread(){
				@Override
				public void run() {
				String	url = "https://api.weixin.qq.com/sns/userinfo?access_token="
					+ accessToken + "&openid=" + openId;
					try {
						// A null response or a missing nickname or unionid throws and marks the
						// login failed; the unionId write is what releases the loop in onCreate.
						JSONObject uidObject =   JsonUtils.initSSLWithHttpClinet(url);

						String nickname = uidObject.getString("nickname");
						String unionid = uidObject.getString("unionid");

						wxLoginData.setUnionId(unionid);
						wxLoginData.setNickName(nickname);

					} catch (Exception e) {
						e.printStackTrace();
						loginFailed = true;
					}

				}
		};
		thread.start();
	}
	@JavascriptInterface
	public void goUrl() {
		Intent intent = new Intent();
		intent.setClass(WXEntryActivity.this, SaleXPX11Activity.class);
		startActivity(intent);
		
	}
	
}
