/*
 * Full-screen camera screen that focuses and shoots on its own, then passes each picture to the
 * screen named by the "activity" extra. The picture bytes go into the shared SaveByteArrayInstence
 * holder, and a broadcast limited to this app tells the receiving screen which shot type it is.
 * The receiving screen answers with a broadcast carrying "takephoto": "0" closes this screen, and
 * "1" queues another focus and shot. The handler drives the timing through its two message codes,
 * and onDestroy unregisters the receiver and clears the queue so no message touches the camera
 * after the screen is gone.
 */
package com.yf.ocr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.yf.R;
import com.yf.ocr.camera.CameraPreview;
import com.yf.ocr.camera.CameraPreview.PictureListener;

//照片的获取和输出
public class CaptrueActivity extends BaseActivity {

	private CameraPreview mPreview;
	private FrameLayout preview;
	private TextView text_cen, text_bom;
	private ImageView mylogo, light;
	private int type;
	private String activity;

	private final int AUTOFOCUS = 11;
	private final int TAKEPHOTO = 12;
	int takePhotoCount = 0;
	/**
	 * Created on the main thread, so all focus and shot requests run on the UI thread in the order
	 * they were queued.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AUTOFOCUS:
				mPreview.autoFocus();
				break;
			case TAKEPHOTO:
				takePhotoCount++;
				// The count rises on every shot message: messages 1 to 5 each take a picture, and
				// the 6th closes the screen, so at most five pictures are taken.
				if (takePhotoCount == 6) {
					finish();
					break;
				}
				System.out.println("1拍照~~！！！");
				mPreview.takePicture(0);// 重复获取照片
				// Drops any focus request still queued, so it cannot run after this shot.
				handler.removeMessages(AUTOFOCUS);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Tracks whether the torch is on; it starts off, and each tap on the light icon switches it.
	 */
	private boolean flag = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置PixelFormat
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去除状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_captrue);

		activity = getIntent().getStringExtra("activity");
		// With a default of 2, type changes only when the extra is present and not 2. For example,
		// take_photo=1 gives type 1, while 2 or a missing extra leaves the field's default of 0.
		if (getIntent().getIntExtra("take_photo", 2) != 2) {
			type = getIntent().getIntExtra("take_photo", 2);
		}

		text_cen = (TextView) findViewById(R.id.text_cen);
		text_bom = (TextView) findViewById(R.id.text_bom);
		mylogo = (ImageView) findViewById(R.id.mylogo);
		light = (ImageView) findViewById(R.id.light);
		light.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!flag){
					flag=true;
					mPreview.startLight();
				}else{
					flag=false;
					mPreview.endLight();
				}
				
			}
		});
		// The caller must pass a text_type extra, because equals is called on it. Values "1" to
		// "5" choose the hint text pair, and any other value keeps the layout's own text.
		if (getIntent().getStringExtra("text_type").equals("1")) {
			text_cen.setText(R.string.captrue_id_cen);
			text_bom.setText(R.string.captrue_id_bom);
		} else if (getIntent().getStringExtra("text_type").equals("2")) {
			text_cen.setText(R.string.captrue_id_cen_b);
			text_bom.setText(R.string.captrue_id_bom_b);
		} else if (getIntent().getStringExtra("text_type").equals("3")) {
			text_cen.setText(R.string.captrue_id_cen_bank);
			text_bom.setText(R.string.captrue_id_bom_bank);
		} else if (getIntent().getStringExtra("text_type").equals("4")) {
			text_cen.setText(R.string.captrue_id_cen_biz);
			text_bom.setText(R.string.captrue_id_bom_biz);
		} else if (getIntent().getStringExtra("text_type").equals("5")) {
			text_cen.setText(R.string.captrue_id_cen_car);
			text_bom.setText(R.string.captrue_id_bom_car);
		}

		// 让SurfaceView设置并且开启摄像头
		// 使用的实现回调接口
		mPreview = new CameraPreview(this, new PictureBroadcaster(), 0);
		preview = (FrameLayout) findViewById(R.id.camera_preview);
		// 将SurfaceView添加到preview这个FrameLayout
		preview.addView(mPreview);
		// 注册识别结果的广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("hahaha");
		// The recognizing screen reports back with this action; the receiver must be registered
		// before the first shot, so the reply is not lost.
		registerReceiver(receiver, filter);
		// The first focus runs after 3 seconds and the shot half a second later, which gives focus
		// time to finish.
		handler.sendEmptyMessageDelayed(AUTOFOCUS, 3000);
		handler.sendEmptyMessageDelayed(TAKEPHOTO, 3500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing both message kinds stops pending focus or shot requests from reaching the
		// camera preview after destroy.
		unregisterReceiver(receiver);
		handler.removeMessages(AUTOFOCUS);
		handler.removeMessages(TAKEPHOTO);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other value, or a missing extra, is ignored. A retry still counts toward the
			// five-shot limit.
			if ("0".equals(intent.getStringExtra("takephoto"))) {
				System.out.println("识别结束");
				finish();
			} else if ("1".equals(intent.getStringExtra("takephoto"))) {
				System.out.println("识别失败继续识别！！！");
				handler.sendEmptyMessageDelayed(AUTOFOCUS, 500);
				handler.sendEmptyMessageDelayed(TAKEPHOTO, 1000);
			}

		}
	};

	// 使用接口接收数据
	private class PictureBroadcaster implements PictureListener {
		private Intent intent;
		@Override
		public void getP(String key, int type) {
		}

		/**
		 * The bytes are stored in the shared holder before sending, because the broadcast carries
		 * only the shot type. The receiver must read them from SaveByteArrayInstence. The ID card
		 * and SaleXPX11 callers share the "outphoto" action. An unknown caller gets no broadcast,
		 * so no reply comes and no further shot is queued.
		 */
		@Override
		public void onPicture(byte[] b, int type) {
			if ("BizCardActivity".equals(activity)) {
				intent = new Intent("bizcard");
				intent.setPackage(getPackageName());
				SaveByteArrayInstence.getInstance().setBuffer(b);
				intent.putExtra("take_photo_type", CaptrueActivity.this.type);
				sendBroadcast(intent);
			} else if ("IDCardActivity".equals(activity)) {
				System.out.println("发送广播~");
				intent = new Intent("outphoto");
				intent.setPackage(getPackageName());
				SaveByteArrayInstence.getInstance().setBuffer(b);
				intent.putExtra("take_photo_type", CaptrueActivity.this.type);
				sendBroadcast(intent);
			} else if ("BankCardActivity".equals(activity)) {
				intent = new Intent("bankcard");
				intent.setPackage(getPackageName());
				SaveByteArrayInstence.getInstance().setBuffer(b);
				intent.putExtra("take_photo_type", CaptrueActivity.this.type);
				sendBroadcast(intent);
			}  else if ("CarActivity".equals(activity)) {
				System.out.println("发送 Car 广播"+b.length);
				SaveByteArrayInstence.getInstance().setBuffer(b);
				intent = new Intent("caractivity");
				intent.setPackage(getPackageName());
				intent.putExtra("take_photo_type",CaptrueActivity.this.type);
				sendBroadcast(intent);	  
			} else if ("SaleXPX11Activity".equals(activity)) {
				System.out.println("SaleXPX11Activity发送广播~");
				intent = new Intent("outphoto");
				intent.setPackage(getPackageName());
				SaveByteArrayInstence.getInstance().setBuffer(b);
				intent.putExtra("take_photo_type", CaptrueActivity.this.type);
				sendBroadcast(intent);
			}
		}
	}
}
