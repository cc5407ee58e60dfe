package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Stand-in for the WeChat SDK and the WeChat app behind it. A sign-in answers "denied" and a
 * payment answers unpaid, unless a test's own call has granted a sign-in code or set payments to
 * succeed. Answers reach the app as WeChat sends them: an intent that starts the app's
 * wxapi.WXEntryActivity (sign-in) or wxapi.WXPayEntryActivity (payment), read by handleIntent.
 * A share is kept, so that a try can read it.
 */
public class WXAPIFactory {

	private static String grantedCode;
	private static boolean paying;
	private static SendMessageToWX.Req lastShare;

	/** For a test: the code that the next sign-ins are granted with (null: denied). */
	public static void grantLogin(String code) {
		grantedCode = code;
	}

	/** For a test: whether payments succeed. */
	public static void setPaying(boolean pay) {
		paying = pay;
	}

	/** The last share handed to WeChat. */
	public static SendMessageToWX.Req lastShare() {
		return lastShare;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, true);
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			private boolean registered;

			@Override
			public boolean registerApp(String id) {
				registered = id != null && id.length() > 0;
				return registered;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!registered) {
					return false;
				}
				if (req instanceof SendAuth.Req) {
					SendAuth.Resp resp = new SendAuth.Resp();
					resp.code = grantedCode;
					resp.errCode = grantedCode == null ? BaseResp.ErrCode.ERR_AUTH_DENIED : BaseResp.ErrCode.ERR_OK;
					answer(resp, ".wxapi.WXEntryActivity");
				} else if (req instanceof PayReq) {
					PayResp resp = new PayResp();
					resp.prepayId = ((PayReq) req).prepayId;
					resp.errCode = paying ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
					answer(resp, ".wxapi.WXPayEntryActivity");
				} else {
					lastShare = (SendMessageToWX.Req) req;
				}
				return true;
			}

			private void answer(BaseResp resp, String activity) {
				Bundle extras = new Bundle();
				resp.toBundle(extras);
				Intent intent = new Intent().setClassName(context.getPackageName(), context.getPackageName() + activity);
				intent.putExtras(extras);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				int type = intent.getIntExtra(BaseResp.EXTRA_TYPE, 0);
				BaseResp resp;
				if (type == SendAuth.TYPE) {
					resp = new SendAuth.Resp();
				} else if (type == PayResp.TYPE) {
					resp = new PayResp();
				} else {
					return false;
				}
				resp.fromBundle(intent.getExtras());
				handler.onResp(resp);
				return true;
			}
		};
	}
}
