/*
 * Reads the front or back of an identity card and shows what the recognizer found. The image comes
 * either from the gallery or from CaptrueActivity; for the capture path, the bytes are taken from
 * the SaveByteArrayInstence buffer when an "outphoto" broadcast arrives. Each image is compressed
 * on a worker thread and passed to HciCloudFuncHelper.Recognize. The resulting XML is parsed into
 * an IDBean for the matching side. The worker stores xmlString and bean before posting a message,
 * so handler code on the main thread can read them to fill the views, and for the front also to
 * crop the portrait. Every outcome is reported to the capture screen through a package-scoped
 * "hahaha" broadcast.
 */
package com.yf.ocr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.yf.R;
import com.yf.ocr.bean.AccountInfo;
import com.yf.ocr.bean.IDBean;
import com.yf.ocr.bean.IDparser;
import com.yf.ocr.util.SaveBitmap;
import com.yf.util.NativeImgCompressUtils;
import com.yf.util.SPUtils;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * 身份证识别
 */
public class IDCardActivity extends BaseActivity implements View.OnClickListener {

	private TextView title;
	private RelativeLayout back;

	private RelativeLayout take_photo_1;
	private RelativeLayout take_photo_2;
	private RelativeLayout get_photo_1;
	private RelativeLayout get_photo_2;

	private ProgressBar progress;
	private ImageView idcard_1;
	private ImageView idcard_2;
	private String capkey;// 识别能力key
	private IDBean bean;
	/**
	 * Path of the image picked from the gallery; it is set on the main thread before the worker
	 * thread that reads it is started.
	 */
	private String iamgepath;
	private TextView idcard_name;
	private TextView idcard_sex;
	private TextView idcard_nation;
	private TextView idcard_brithday;
	private TextView idcard_address;
	private TextView idcard_id;
	private TextView idcard_unit;
	private TextView idcard_year;
	private ImageView idcard_icon;
	/**
	 * Bytes of the front-side image decoded from the recognizer's CDATA section.
	 */
	private byte[] bs;
	/**
	 * Last recognizer result; the worker thread writes it and the handler reads it after the
	 * message arrives.
	 */
	String xmlString = "";
	// 判断拍摄的是正面还是反面
	private final int PHOTO_1 = 0;
	/**
	 * PHOTO_1 and PHOTO_2 serve as the gallery request codes, the take_photo extra and the side
	 * type that selects the parser and the handler message.
	 */
	private final int PHOTO_2 = 1;
	String TAG = "IDCardActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idcard);
		initOrc();
		// Set after initOrc. This template capability key is passed to every Recognize call.
		capkey = "ocr.local.template.v6";
		initTitle();
		initView();
		IntentFilter filter = new IntentFilter();
		filter.addAction("outphoto");
		// On API 33 and above the receiver is registered as not exported, so only broadcasts from
		// this app can reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void initView() {
		progress = (ProgressBar) findViewById(R.id.progress);
		take_photo_1 = (RelativeLayout) findViewById(R.id.take_photo_1);
		take_photo_2 = (RelativeLayout) findViewById(R.id.take_photo_2);
		get_photo_1 = (RelativeLayout) findViewById(R.id.get_photo_1);
		get_photo_2 = (RelativeLayout) findViewById(R.id.get_photo_2);
		idcard_1 = (ImageView) findViewById(R.id.idcard_1);
		idcard_2 = (ImageView) findViewById(R.id.idcard_2);
		idcard_icon = (ImageView) findViewById(R.id.idcard_icon);
		// 注册单击事件
		take_photo_1.setOnClickListener(this);
		take_photo_2.setOnClickListener(this);
		get_photo_1.setOnClickListener(this);
		get_photo_2.setOnClickListener(this);
		idcard_icon.setOnClickListener(this);

		idcard_name = (TextView) findViewById(R.id.idcard_name);
		idcard_sex = (TextView) findViewById(R.id.idcard_sex);
		idcard_nation = (TextView) findViewById(R.id.idcard_nation);
		idcard_brithday = (TextView) findViewById(R.id.idcard_brithday);
		idcard_address = (TextView) findViewById(R.id.idcard_address);
		idcard_id = (TextView) findViewById(R.id.idcard_id);
		idcard_unit = (TextView) findViewById(R.id.idcard_unit);
		idcard_year = (TextView) findViewById(R.id.idcard_year);

	}

	private void initTitle() {
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.idcard);
		back = (RelativeLayout) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IDCardActivity.this.finish();
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.take_photo_1:
			Intent take_1 = new Intent(IDCardActivity.this,
					CaptrueActivity.class);
			// Started with startActivity, so no result comes back through onActivityResult;
			// recognition for this path starts in the receiver instead.
			take_1.putExtra("take_photo", PHOTO_1);
			take_1.putExtra("activity", "IDCardActivity");
			take_1.putExtra("text_type", "1");
			startActivity(take_1);
			break;
		case R.id.get_photo_1:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			startActivityForResult(intent, PHOTO_1);
			break;
		case R.id.take_photo_2:
			Intent take_2 = new Intent(IDCardActivity.this,
					CaptrueActivity.class);
			take_2.putExtra("take_photo", PHOTO_2);
			take_2.putExtra("activity", "IDCardActivity");
			take_2.putExtra("text_type", "2");
			startActivity(take_2);
			break;
		case R.id.get_photo_2:
			Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
			intent2.setType("image/*");
			intent2.setAction(Intent.ACTION_PICK);
			startActivityForResult(intent2, PHOTO_2);
			break;
		}
	}

	/***
	 * 从图库选择图片后取得图片路径，压缩后进行识别
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked; only the presence of data decides whether to go on.
		if (data != null) {
			Uri originalUri = data.getData(); // 获得图片的uri
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);
			// 没有可读的图片路径时不识别
			if (cursor == null) {
				return;
			}
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			// Both a missing DATA column (index -1) and an empty cursor give a null path, and the
			// method returns without recognizing.
			String path = column_index < 0 || !cursor.moveToFirst() ? null : cursor.getString(column_index);
			if (path == null) {
				return;
			}
			iamgepath = path;
			if (requestCode == PHOTO_1) {
				if (data != null) {
					progress.setVisibility(View.VISIBLE);
					// Compression and recognition run off the main thread; an exception posts
					// message 2, which hides the progress bar and asks the capture screen to
					// continue.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								byte[] byyte = NativeImgCompressUtils
										.bitmapToByte(new File(iamgepath));
								if (byyte != null) {
									initParams(byyte, PHOTO_1);
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(2);
							}
						}
					}).start();
				}
			} else if (requestCode == PHOTO_2) {
				if (data != null) {
					progress.setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								byte[] byyte = NativeImgCompressUtils
										.bitmapToByte(new File(iamgepath));
								if (byyte != null) {
									initParams(byyte, PHOTO_2);
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(2);
							}
						}
					}).start();
				}
			}

		}
	}

	/**
	 * 身份证识别
	 * 
	 * @param iamgepath1 图片数据
	 * @param type 正面或反面
	 */
	private void initParams(byte[] iamgepath1, int type) {
		if (type == PHOTO_1) {
			// Both branches make the same call; type is passed through so Recognize receives the
			// side.
			xmlString = HciCloudFuncHelper.Recognize(this,capkey,iamgepath1, "template", type);
		} else if (type == PHOTO_2) {
			xmlString = HciCloudFuncHelper.Recognize(this,capkey,iamgepath1, "template", type);
		}
		System.out.println("xmlString=" + xmlString);
		// A null result posts no message, so the progress bar stays visible.
		if(xmlString!=null){
			if (!xmlString.equals("error")) {
				// 解析
				if (type == PHOTO_1) {
					try {
						// The XML string is turned back into bytes with the platform default
						// charset for the parser.
						bean = IDparser.parserFront(new ByteArrayInputStream(xmlString
								.getBytes()));
						handler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(2);
					}
	
				} else if (type == PHOTO_2) {
					try {
						bean = IDparser.parserBack(new ByteArrayInputStream(xmlString
								.getBytes()));
						handler.sendEmptyMessage(3);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(2);
					}
				}
			} else {
				handler.sendEmptyMessage(2);
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so views can be updated here: message 1 means
	 * front parsed, 2 means failure, 3 means back parsed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正面
			case 1:
				
				idcard_name.setText(bean.getName());
				idcard_sex.setText(bean.getSex());
				idcard_nation.setText(bean.getNation());
				idcard_brithday.setText(bean.getBri());
				idcard_address.setText(bean.getAddress());
				idcard_id.setText(bean.getId());
				// The image is the first CDATA section: for "...<![CDATA[abc]]>...", splitting on
				// "<![CDATA[" and taking index 1 gives "abc]]>...", and splitting that on "]]>"
				// and taking index 0 gives "abc", which is Base64-decoded with default flags.
				// Without a CDATA section, index 1 throws.
				bs = Base64.decode(xmlString
						.split("\\<\\!\\[CDATA\\[")[1]
						.split("\\]\\]\\>")[0], 0);
				Bitmap bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length);
				if (bitmap != null) {
					idcard_1.setImageBitmap(bitmap);
				} else {
					// 图片无法解码，不能截取头像：按识别失败处理
					handler.sendEmptyMessage(2);
					break;
				}
				// The bar is hidden only once decoding succeeds; on the failure branch, message 2
				// hides it.
				progress.setVisibility(View.GONE);

				// 截取身份证头像
				String[] content = bean.getIcon().split("_");

				// The icon string holds left_top_right_bottom: "10_20_110_150" crops from x=10,
				// y=20 a region 100 wide and 130 high. Bounds past the bitmap make createBitmap
				// throw.
				Bitmap bmp = Bitmap.createBitmap(bitmap, Integer
						.parseInt(content[0]), Integer.parseInt(content[1]),
						Integer.parseInt(content[2])
								- Integer.parseInt(content[0]), Integer
								.parseInt(content[3])
								- Integer.parseInt(content[1]));
				idcard_icon.setImageBitmap(bmp);
				// 截取身份证保存
				String sd_path_bmp = SaveBitmap.saveBitmapToSD("bmp", bmp);
				SPUtils.put(IDCardActivity.this, "bitmap", sd_path_bmp);

				// 通知拍照界面结束
				Intent intent = new Intent("hahaha");
				// setPackage keeps the broadcast inside this app; takephoto "0" tells the capture
				// screen recognition succeeded.
				intent.setPackage(getPackageName());
				intent.putExtra("takephoto", "0");
				sendBroadcast(intent);
				System.out.println("5 识别成功 发送广播 finish拍照界面");
				break;
			// 失败
			case 2:
				progress.setVisibility(View.GONE);
				// The recognizer is set up again before the next attempt.
				initOrc();
				// 继续拍摄
				Intent intent2 = new Intent("hahaha");
				intent2.setPackage(getPackageName());
				// takephoto "1" tells the capture screen to keep shooting.
				intent2.putExtra("takephoto", "1");
				sendBroadcast(intent2);
				System.out.println("5 识别失败 发送广播 继续拍照");
				break;
			// 反面
			case 3:
				idcard_unit.setText(bean.getJiguan());
				idcard_year.setText(bean.getTime());
				byte[] b1 = Base64.decode(xmlString
						.split("\\<\\!\\[CDATA\\[")[1]
						.split("\\]\\]\\>")[0], 0);
				Bitmap bitmap1 = BitmapFactory.decodeByteArray(b1, 0,
						b1.length);
				idcard_2.setImageBitmap(bitmap1);
				progress.setVisibility(View.GONE);
				// 通知拍照界面结束
				Intent intent1 = new Intent("hahaha");
				intent1.setPackage(getPackageName());
				intent1.putExtra("takephoto", "0");
				sendBroadcast(intent1);
				break;
			default:
				break;

			}

		};
	};

	AccountInfo mAccountInfo = null;

	/**
	 * Releases the HciCloud system before the activity is torn down, then unregisters the receiver
	 * added in onCreate and resets the stored "bitmap" and "picture" entries.
	 */
	@Override
	protected void onDestroy() {
		// 释放
		HciCloudSys.hciRelease();

		super.onDestroy();
		unregisterReceiver(receiver);
		SPUtils.put(IDCardActivity.this, "bitmap", "");
		SPUtils.put(IDCardActivity.this, "picture", "");
	};

	// 广播接收：拍照完成后识别图片
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("4 收到广播bbbbbbbbbbbbbbb");
			if (intent != null) {
				progress.setVisibility(View.VISIBLE);
				// An intent without the extra yields 2, which matches neither PHOTO_1 nor PHOTO_2,
				// so initParams runs no recognition and posts no message.
				final int take_photo_type = intent.getIntExtra("take_photo_type", 2);
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// The capture bytes come from the shared SaveByteArrayInstence buffer,
							// not from the intent; an exception here is only printed and posts no
							// failure message.
							byte[] byyte = NativeImgCompressUtils
									.compressImgByte(SaveByteArrayInstence.getInstance().getBuffer());
							initParams(byyte, take_photo_type);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	};
}
