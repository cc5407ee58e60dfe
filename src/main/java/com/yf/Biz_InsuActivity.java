/*
 * Hosts the business portal page in a WebView and exposes this activity to its scripts as
 * "bizInsu", so the page can move to other screens, start an in-app payment and upload an image.
 * An upload runs in steps: uploadImage stores the number and opens the image picker, and
 * onActivityResult turns the returned URI into a file path. getResult then posts the file on a
 * worker thread, and mhandler reports back on the main thread through the page's uploadCallback.
 * The back key always returns to IndexActivity.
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
import java.util.Date;

@SuppressLint("JavascriptInterface")
public class Biz_InsuActivity extends BaseActivity{

    private WebView webview;
    //string变量num 为BizNo
    private String num = "";

    /**
     * Request codes compared with requestCode in onActivityResult to tell which request a reply
     * belongs to.
     */
    private static int REQUEST_CODE_PICK_IMAGE = 1;
    private static int REQUEST_CODE_CAPTURE_CAMEIA = 2;

    /**
     * Created on the main thread, so handleMessage runs there and may show toasts and drive the
     * WebView. A message with what 1 carries an upload result, where resultCode "1" means success
     * and anything else means failure.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                String resultCode = msg.getData().getString("resultCode");
                if ("1".equals(resultCode)) {

                    Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_LONG).show();
                    webview.loadUrl("javascript:uploadCallback(1)");
                }else{
                    Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                    webview.loadUrl("javascript:uploadCallback(0)");
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz__insu);

        webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(this, "bizInsu");

        // The millisecond time makes every load's URL distinct, so a cached copy of the page is
        // not reused.
        String url = "biz_insu.html?_=" + new Date().getTime();
        webview.loadUrl("https://portal.example/wxreport/app/"+url);

        setContentView(webview);

    }

    /**
     * Opens Welcome but leaves this activity on the stack, unlike togomy and goback, which finish
     * it.
     */
    @JavascriptInterface
    public void loginout(){

        Intent intent = new Intent();
        intent.setClass(this, Welcome.class);
        startActivity(intent);
    }

    @JavascriptInterface
    public void togomy() {

        Intent intent = new Intent();
        intent.setClass(this, MyActivity.class);
        startActivity(intent);
        finish();
    }
    @JavascriptInterface
    public void goback(){
        Intent intent = new Intent(this, IndexActivity.class);
        startActivity(intent);
        finish();
    }
    //包含支付接口
    @JavascriptInterface
    public void payMoney(String repayid, int transId) {

        TransInfo.setTransId(transId);
        //@描述 注册微信appId
        String APPID = "YOUR_WECHAT_APP_ID";
        String MCHID = "YOUR_MCH_ID";
        String KEY = "YOUR_API_KEY";
        IWXAPI   api = WXAPIFactory.createWXAPI(this, APPID);
        api.registerApp(APPID);

        //@描述 微信参数赋值
        String prepayid = repayid;
        String nonceStr = Util.getRandom32Strs();
        // Seconds, not milliseconds: 12345678 ms gives "12345".
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        //拼接stringA
        StringBuffer buffer2 = new StringBuffer();
        // The fields are joined as key=value pairs with & in alphabetical key order, with the key
        // appended last, e.g.
        // appid=A&noncestr=N&package=Sign=WXPay&partnerid=M&prepayid=P&timestamp=T&key=K. Its MD5,
        // upper-cased, becomes the signature.
        buffer2.append("appid=")
                .append(APPID)
                .append("&noncestr=")
                .append(nonceStr)
                .append("&package=")
                .append("Sign=WXPay")
                .append("&partnerid=")
                .append(MCHID)
                .append("&prepayid=")
                .append(prepayid)
                .append("&timestamp=")
                .append(timeStamp)
                .append("&key=")
                .append(KEY);
         //生成sign
        String sign2 = MD5.md5(buffer2.toString())
                .toUpperCase();

        // Every field must carry exactly the value that went into the signed string, so changing
        // one here without changing buffer2 makes the signature no longer match.
        PayReq req = new PayReq();
        req.appId = APPID;
        req.partnerId =MCHID;
        req.prepayId =prepayid;
        req.nonceStr =nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = "Sign=WXPay";
        req.sign = sign2;
        req.extData= "app data";
        api.sendReq(req);
    }

    /**
     * Returns at once, and the chosen image is handled later in onActivityResult under
     * REQUEST_CODE_PICK_IMAGE.
     */
    @JavascriptInterface
    public void uploadImage(String no){

        this.num = no;

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 取消选择时没有返回数据
        if (data == null) {
            // With no data, the page's uploadCallback is never called for that attempt.
            return;
        }
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {

            Uri uri = data.getData();
            String img_path = getRealPathFromURI(uri,data);
            // A path that can't be resolved also ends silently, again with no callback to the
            // page.
            if (img_path == null) {
                return;
            }
            //将String转file
            File file = new File(img_path);
            getResult(file,"https://portal.example/uploadImageAppServlet?type=2&bizno="+this.num);

        }else if(requestCode == REQUEST_CODE_CAPTURE_CAMEIA){

            // Camera replies without a URI carry their bitmap in the "data" extra.
            Uri uri = data.getData();
            if (uri == null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    Bitmap bm = (Bitmap) bundle.get("data");
                    saveImage(bm, "");
                } else {
                    Toast.makeText(getApplicationContext(), "err****", Toast.LENGTH_LONG).show();

                }
            }
        }
    }
    //将Uri转换为真实路径
    public String getRealPathFromURI(Uri contentUri, Intent data) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj,
                null, null, null);
        //cursor.moveToFirst()将光标移动到第一位
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            }
            cursor.close();
        } else {
            //直接获取路径
            res = data.getData().getPath();
        }
        return res;
    }
    //开线程上传
    private String getResult(final File file,final String url){

        new Thread(new Runnable() {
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
                    mhandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        return null;
    }

    /**
     * Writes the bitmap as JPEG at quality 100, replacing any file at spath. Any exception is
     * printed and reported as false.
     */
    public static boolean saveImage(Bitmap photo, String spath) {
        boolean flag;
        try {

            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(spath, false));
            photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            flag = true;
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Every back press is consumed: it opens IndexActivity and finishes this screen, the same as
     * goback.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        Intent intent = new Intent(this, IndexActivity.class);
        startActivity(intent);
        finish();
        return true;
    }
}
