/*
 * Takes an amount from a text field and runs a card purchase on a swiper device through
 * SwiperController, whose Bluetooth address is read from shared preferences at startup. The
 * purchase button shows a cancelable progress dialog and calls ExpendCard; the listener callbacks
 * then dismiss that dialog and report a timeout, a cancellation, the purchase result or an error
 * in an alert. Cancelling the progress dialog cancels the swiper.
 */
package com.yf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.ralvivan.helper.ShareReferenceSaver;

import com.yf.ocr.BaseActivity;
import com.yfcomm.mpos.api.SwiperController;

public class PurchaseActivity extends BaseActivity implements View.OnClickListener {
    private Button btnPurchase;
    private Button btnCancel;
    private EditText mEditMoney;

    private SwiperController swiper;
    private ProgressDialog progressDialog;
    private String Blueaddress = null;
    /**
     * Preference key under which the swiper's Bluetooth address is stored; it is read in onCreate
     * and passed to SwiperController.
     */
    private static final String BLUE_ADDRESSKEY = "CN.COM.SENTER.BLUEADDRESS";
    /**
     * Each callback first dismisses the progress dialog shown in onClick, so the dialog must have
     * been created in onCreate before any callback arrives.
     */
    private BlueListener swiperListener = new BlueListener() {

        @Override
        public void onTimeout() {

            progressDialog.dismiss();
            new AlertDialog.Builder(PurchaseActivity.this).setTitle("错误")
                    .setMessage("刷卡超时").setPositiveButton("确定", null).show();
        }

        @Override
        public void onTradeCancel() {

            progressDialog.dismiss();
            new AlertDialog.Builder(PurchaseActivity.this).setTitle("错误")
                    .setMessage("取消刷卡").setPositiveButton("确定", null).show();
        }

        @Override
        public void OnExpend(byte result, byte yllen, String string) {
            progressDialog.dismiss();
            // A result of 0 shows the success message; any other value shows the failure text
            // followed by the message string from the callback.
            if (result == 0) {
                new AlertDialog.Builder(PurchaseActivity.this).setTitle("提示")
                        .setMessage("消费成功").setPositiveButton("确定", null).show();
            } else {
                new AlertDialog.Builder(PurchaseActivity.this)
                        .setTitle("提示").setMessage("消费异常 " + string)
                        .setPositiveButton("确定", null).show();

            }

        }

        @Override
        public void onError(int errorCode, String message) {
            progressDialog.dismiss();

            new AlertDialog.Builder(PurchaseActivity.this).setTitle("提示")
                    .setMessage("操作失败，返回码：" + errorCode + " 信息:" + message)
                    .setPositiveButton("确定", null).show();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        mEditMoney = (EditText) findViewById(R.id.mEditMoney);
        btnPurchase = (Button) findViewById(R.id.btnPurchase);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnPurchase.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        progressDialog = new ProgressDialog(PurchaseActivity.this);
        // The address is read only here, so a newly saved address takes effect only when this
        // activity is created again.
        Blueaddress = ShareReferenceSaver.getData(this, BLUE_ADDRESSKEY);
        // swiperListener is already set here because field initialisers run before onCreate.
        swiper = new SwiperController(PurchaseActivity.this, swiperListener, Blueaddress);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPurchase:
                // Only an empty field is rejected; any other text, even non-numeric, is passed to
                // ExpendCard as typed.
                if (mEditMoney.getText().length() == 0) {
                    new AlertDialog.Builder(PurchaseActivity.this)
                            .setTitle("提示").setMessage("请输入消费金额")
                            .setPositiveButton("确定", null).show();
                    mEditMoney.setFocusable(true);
                } else {

                    progressDialog.setMessage("正在刷卡...");
                    // Being cancelable lets the back key dismiss the dialog, which fires the
                    // cancel listener and calls swiper.cancel.
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            swiper.cancel();
                        }
                    });
                    progressDialog.show();
                    // The dialog is shown before ExpendCard so it stays visible while the card is
                    // swiped; a listener callback dismisses it.
                    swiper.ExpendCard(mEditMoney.getText().toString());
                }
                break;
            case R.id.btnCancel:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Sets the text of the view with the given id; the cast fails if that view is not a TextView.
     */
    public void setText(int id, String str) {
        TextView text = (TextView) findViewById(id);
        text.setText(str);
    }
}
