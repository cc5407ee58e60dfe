/*
 * Collects customer, terminal, batch and serial numbers and writes them to a card-swiper device
 * over Bluetooth. Save checks that customerNo and termNo are filled, then asks the
 * SwiperController to connect to the stored address. The controller then calls the listener. A
 * success of type 48 triggers setDeviceData with the current field text, and the next success
 * dismisses the progress dialog and confirms. Any error closes the dialog and shows the code and
 * message. Cancel and onDestroy both close the controller.
 */
package com.yf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.ralvivan.helper.ShareReferenceSaver;

import com.yf.ocr.BaseActivity;
import com.yfcomm.mpos.api.SwiperController;

public class WriteParamsActivity extends BaseActivity implements
		View.OnClickListener {
	private SwiperController swiper;
	private EditText customerNo, termNo, batchNo, serialNo;
	private ProgressDialog progressDialog;
	private static final String BLUE_ADDRESSKEY = "CN.COM.SENTER.BLUEADDRESS";
	private String Blueaddress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_params);

		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		customerNo = (EditText) findViewById(R.id.customerNo);
		termNo = (EditText) findViewById(R.id.termNo);
		batchNo = (EditText) findViewById(R.id.batchNo);
		serialNo = (EditText) findViewById(R.id.serialNo);
		// Created before the SwiperController, since onError dismisses it also when connecting fails.
		progressDialog = new ProgressDialog(this);
		// Read once here; the same address is given to the controller and to every later connect
		// attempt.
		Blueaddress = ShareReferenceSaver.getData(WriteParamsActivity.this,
				BLUE_ADDRESSKEY);
		swiper = new SwiperController(this, swiperListener,
				Blueaddress);

	}

	private BlueListener swiperListener = new BlueListener() {

		public void onResultSuccess(int resultType) {
			// type 48 starts the write; any other success ends it
			if (resultType == 48) {
				// Replaces the placeholder dialog from onCreate, so the later dismiss in either
				// callback closes this one.
				progressDialog = ProgressDialog.show(
						WriteParamsActivity.this, null, "正在执行...", false);
				progressDialog.show();
				// Field text is read at this moment, not when Save was tapped; arguments go in the
				// order customer, terminal, serial, batch.
				swiper.setDeviceData(customerNo.getText().toString(), termNo
						.getText().toString(), serialNo.getText().toString(),
						batchNo.getText().toString());
			} else {
				progressDialog.dismiss();
				Toast.makeText(WriteParamsActivity.this, "写入成功",
						Toast.LENGTH_SHORT).show();
			}
		}

		public void onError(int code, String message) {
			progressDialog.dismiss();
			new AlertDialog.Builder(WriteParamsActivity.this)
					.setTitle("提示")
					.setMessage(
							"操作失败，返回码：" + code + " 信息:"
									+ message).setPositiveButton("确定",
							null).show();
		}

	};

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnSave:
			// Only customerNo and termNo are required, checked in that order; batchNo and serialNo
			// may be empty.
			if (customerNo.getText().length() == 0) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("请输入商户号").setPositiveButton("确定", null)
						.show();
				customerNo.requestFocus();
			} else if (termNo.getText().length() == 0) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("请输入终端号").setPositiveButton("确定", null)
						.show();
				termNo.requestFocus();
			} else {
				swiper.connectBluetoothDevice(10, Blueaddress);
			}
			break;
		case R.id.btnCancel:
			// Closes the connection before finishing; onDestroy then calls close again on the same
			// controller.
			swiper.close();
			finish();
			break;

		}
	}

	public void onDestroy() {
		swiper.close();
		super.onDestroy();
	}

}
