/*
 * Runs on the reader thread's looper and turns each internal reader event into changes to the
 * shared CardReaderThread fields plus a message to the UI handler. Progress and connection notices
 * are passed through. A successful read copies the card fields into owner.identityCard and
 * reformats the dates. The photo message stores the avatar and sets finished, which lets
 * awaitResult stop polling. The card, SAM and server error cases close the socket and spend one
 * retry from the static retryCount, then either call connectServer again or set state to a failure
 * value and tell the UI.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressLint("HandlerLeak")
final class CardMessageHandler extends Handler {

	/**
	 * The reader whose fields this handler writes; the state and finished values set here are
	 * polled by awaitResult on the thread that called readCardInfo.
	 */
	private CardReaderThread owner;
	
	/**
	 * The looper comes from CardReaderThread.onLooperPrepared, so every message is handled on that
	 * background thread, and the one-second sleeps below hold up any messages queued behind them.
	 */
	CardMessageHandler(CardReaderThread owner, Looper looer) {
		super(looer);
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		Message msgtmp = null;
		long time1 = 0L;
		switch (msg.what) {
			// 进度
			case 20000002:
				// A fresh Message is built because msg is still in use while it is being
				// dispatched, and Android will not send a message that is in use.
				msgtmp = new Message();
				msgtmp.what = msg.what;
				msgtmp.obj = ((Integer) msg.obj).intValue();
				if (owner.uiHandler != null)
					owner.uiHandler.sendMessage(msgtmp);
				break;
				//成功读取
			case 30000003:
				IdentityCard tempCard = (IdentityCard)msg.obj;
				owner.identityCard.cardNo = tempCard.number;
				owner.identityCard.name = tempCard.name;
				owner.identityCard.sex = tempCard.sex;
				owner.identityCard.ethnicity = tempCard.ehtnic;
				owner.identityCard.address = tempCard.address;
				owner.identityCard.authority = tempCard.signedBy;
				owner.identityCard.originalBytes = tempCard.originalBytes;
				owner.identityCard.originalString = tempCard.originalString;
				owner.identityCard.checkcode = tempCard.checkcode;
			
				
            	// These start as the raw card strings, so if parsing below throws they keep
            	// whatever value they had reached, raw or already formatted.
            	String date = tempCard.startDate;
            	String date_Over = tempCard.endDate;
    			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    			SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
    			String format_date = "";
    			try {
    				// The birthday is read as yyyyMMdd and rewritten with Chinese markers, e.g.
    				// 19900102 becomes 1990 年 01 月 02 日; an unparsable value leaves birth empty.
    				format_date = sdf3.format(sdf2.parse(tempCard.birthday));
    				owner.identityCard.birth = format_date;
    			} catch (ParseException e) {
    				e.printStackTrace();
					owner.identityCard.birth = "";
    			}
    			//有效期
    			try {
    				// Dates go from yyyyMMdd to yyyy.MM.dd, e.g. 20150101 becomes 2015.01.01; an
    				// end date containing 长期 is kept as written, so the period can read
    				// 2015.01.01-长期.
    				date = sdf1.format(sdf2.parse(tempCard.startDate));
    				if(tempCard.endDate.contains("长期"))
    					date_Over = tempCard.endDate;
    				else
    					date_Over = sdf1.format(sdf2.parse(tempCard.endDate));
    			} catch (Exception e) {
    				DeviceLog.log("test", e.toString());
				}
    			
				owner.identityCard.period = date + "-" + date_Over;
				owner.identityCard.dn = tempCard.DN;
				owner.identityCard.SAMID = tempCard.SAMID;
				msgtmp = new Message();
				msgtmp.what = msg.what;
				msgtmp.obj = msg.obj;
				if (owner.uiHandler != null) {
					owner.uiHandler.sendMessage(msgtmp);
				}
				
				// A completed read ends the retry episode, so ConnectTask will report a later
				// connection to the UI again.
				owner.isRetrying = false;
				break;
			// 照片数据
			case 40000004:
				// Setting finished lets the awaitResult loop exit and build its JSON from
				// identityCard; state 0 counts as success there, and this also happens when
				// decodePhoto posted the blank 1024-byte array.
				owner.finished = true;
				owner.state = 0;
				byte[] img = (byte[])msg.obj;
				owner.identityCard.avatar = img;
				
				
				msgtmp = new Message();
				msgtmp.what = 40000004;
				msgtmp.obj = msg.obj;
				if (owner.uiHandler != null) {
					owner.uiHandler.sendMessage(msgtmp);
				}
				System.gc();
				break;
			
		        
			// 卡错误
			case 10002:
				time1 = System.nanoTime();
				SystemClock.sleep(1000);
				DeviceLog.log("SENTER.DEVICE_LOG", "b");
				DeviceLog.log("SENTER.DEVICE_LOG", "c");
				owner.samFailed = false;
				owner.finished = false;
				owner.isRetrying = false;
				owner.closeSocket();
				DeviceLog.log("SENTER.DEVICE_LOG", "d");
				DeviceLog.log("SENTER.DEVICE_LOG", "e");
				// retryCount is shared; when it is still 0 from startReading or readCardInfo, this
				// first error takes it to -1 and the else branch reports failure at once. A retry
				// happens only while the decrement leaves it at 0 or more.
				CardReaderThread.retryCount--;
				DeviceLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR"+ CardReaderThread.retryCount);
				if (CardReaderThread.retryCount >= 0) {
					owner.isRetrying = true;
					long timenow = System.nanoTime();
					Log.e("test time:",
							((timenow - time1) / 1000000) + "ms :"
									+ ((timenow - time1) % 1000000));

					owner.connectServer();
				} else {
					owner.finished = false;
					owner.state = 2;
					if (owner.uiHandler != null) {
						owner.uiHandler
								.sendEmptyMessage(90000009);
					}
					owner.isRetrying = false;
				}
				break;
				
			// SAM错误
			case 10003:
				time1 = System.nanoTime();
				SystemClock.sleep(1000);
				CardReaderThread.retryCount--;
				owner.closeSocket();
				owner.samFailed = false;
				owner.finished = false;
				owner.isRetrying = false;
				DeviceLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！SAM_ERRROR"+ CardReaderThread.retryCount);

				if (CardReaderThread.retryCount >= 0) {
					owner.isRetrying = true;
					long timenow = System.nanoTime();
					Log.e("test time:", ((timenow - time1) / 1000000)
									+ "ms :" + ((timenow - time1) % 1000000));

					owner.connectServer();
				} else {
					owner.finished = false;
					// Same flow as the card error, but the final state is 1, which awaitResult
					// returns as "1".
					owner.state = 1;
					if (owner.uiHandler != null) {
						owner.uiHandler.sendEmptyMessage(90000009);
					}
					owner.isRetrying = false;
				}
				break;
				
				//服务器错误后

			case 90000001:
				time1 = System.nanoTime();
				SystemClock.sleep(1000);
				owner.samFailed = false;
				owner.finished = false;
				CardReaderThread.retryCount--;
				owner.closeSocket();
				DeviceLog.log("SENTER.STAGE_LOG","读卡出现错误重试！SERVER_CANNOT_CONNECT"+ CardReaderThread.retryCount);
				if (CardReaderThread.retryCount >= 0) {
					owner.isRetrying = true;
					long timenow = System.nanoTime();
					Log.e("test time:", ((timenow - time1) / 1000000)
							+ "ms :" + ((timenow - time1) % 1000000));
					owner.connectServer();
				} else {
					owner.finished = false;
					// State -1 marks a network failure; unlike the card and SAM cases, the UI is
					// sent 90000001 rather than 90000009.
					owner.state = -1;
					if (owner.uiHandler != null) {
						owner.uiHandler
								.sendEmptyMessage(90000001);
					}
					owner.isRetrying = false;
				}
				break;

			// 服务器连接成功
			case 10000001:
				if (owner.uiHandler != null) {
					owner.uiHandler
							.sendEmptyMessage(10000001);
				}
				break;
			
			default:
				break;
			      

		}
	}
}
