/*
 * Runs a background HandlerThread that reads an identity card from an NFC tag by relaying between
 * the tag and an external reader reached through a DataChannel. readCard resets the per-read
 * state, starts a ConnectThread, posts a first progress message and then blocks in waitForResult,
 * which polls cardState and finished. Each reader reply arrives in onBytesReceived and is
 * decrypted, first by an RSA handshake that yields the session key and then with AES. The reply
 * selects the next exchange with the tag through cachedCard, whose answer is encrypted and written
 * back, until a frame over 1024 bytes is parsed into an IdentityCard and its photo is decoded. All
 * results go to the static deviceHandler, which runs on this thread's looper.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import android_serialport_api.ByteUtils;

import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.helper.ReaderProtocol;
import cn.com.ralvivan.sdkdefault.helper.ThreadExceptionHandler;
import cn.com.ralvivan.sdkdefault.listener.DataListener;
import cn.com.ralvivan.sdkdefault.transport.channel.DataChannel;
import cn.com.shptbm.idcr.DecodeWlt;

import com.senter.encryptjni.AESUtils;
import com.senter.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NfcCardReaderThread extends HandlerThread implements DataListener {
	/**
	 * Static, so every instance shares it. It is assigned in onLooperPrepared, and each new
	 * thread's assignment replaces the previous one.
	 */
	static Handler deviceHandler ;
	int mode;
	static int sequence = 0;
	byte[] buffer;
	private Context context;


	/**
	 * Replaced during the handshake by the block that ReaderProtocol.extractBlock16 takes from the
	 * RSA-decrypted reply. Every later AES encrypt and decrypt in this class uses that key.
	 */
	private byte[] key = new byte[32];
	/**
	 * Set from the tag's auth response in the select step. It is only read back as the card's DN
	 * text through ByteUtils.toAscii.
	 */
	private byte[] iv = new byte[16];
	DataChannel channel = null;
	Handler callbackHandler;
	RSAUtils rsaUtils = null;
	private AESUtils aesUtils = null;
	String deviceName;



	private String simSerial = "";
	private String imei = "";
	private String samId ="";
	boolean busy = false;
	private boolean fileRead = false;
	boolean zhiwenStarted = false;
	boolean finished = false;
	/**
	 * Polled by waitForResult from the caller's thread, hence volatile. readCard sets it to -2, a
	 * value of 1, 2 or -1 ends the wait early, and a failed photo decode sets it to 5.
	 */
	volatile int cardState = 0;
	IdentityCardZ cardInfo = new IdentityCardZ();

	private String jsonResult = "";
	/**
	 * Holds the tag session for this read. It is cleared at each readCard and after a card is
	 * parsed, and onBytesReceived rejects any reply while it is not connected.
	 */
	CachedNfcCard cachedCard;


	private Intent cardIntent;
	/**
	 * Progress counter whose doubled value is posted as the payload of message 20000002. readCard
	 * resets it to 1.
	 */
	volatile int orderTimes = 0;


	/**
	 * Adds 2 and posts orderTimes*2, capped so that the posted value never exceeds 100. For
	 * example, 1 becomes 3 and posts 6. With clear false, 52 gives 104, which is over 100, so it
	 * is reset to 48 and posts 96. A value of 50 still posts 100.
	 */
	private synchronized void sendOrderMessage(boolean clear) {
		orderTimes +=2;
		Message msg3 = new Message();
		msg3.what = 20000002;
		if((orderTimes<<1)>100)
		{
			orderTimes = 48;
			DeviceLog.debug("SENTER.DEVICE_LOG", String.format(">100 order_times= %d", orderTimes));
		}
		// With clear true, reaching exactly 50 (which posts 100) also resets to 48. Per-frame
		// ticks therefore peak at 98, and 100 is left to the clear=false path.
		if(clear && (orderTimes<<1)>=100)
		{
			orderTimes = 48;
		}
		msg3.obj = (orderTimes<<1);
		DeviceLog.debug("SENTER.DEVICE_LOG", String.format(" order_times= %d", orderTimes));
		deviceHandler.sendMessage(msg3);
	}

	/**
	 * 是否是NFC intent
	 */
	public static boolean isNfcIntent(Intent intent) {
		// Matches any of the three NFC discovery actions. An intent with a null action returns
		// false, because equals is called on the constant.
		String action = intent.getAction();
		return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action);
	}


	/**
	 * start() runs before cachedCard is created so that the looper, and therefore deviceHandler,
	 * is prepared as early as possible.
	 */
	public NfcCardReaderThread(Handler handler, Context context) {
		super("NFCDevice Handler", Process.THREAD_PRIORITY_BACKGROUND);
		callbackHandler = handler;
		this.context = context;
		start();
		cachedCard = new CachedNfcCard();
	}
	/**
	 * Only launches a ConnectThread, so the result is always true whether or not the link comes
	 * up.
	 */
	final synchronized boolean connect() { // 连接
		startConnectThread();
		return true;
	}
	/**
	 * channel is set to null even when close throws, so later null checks treat the link as gone.
	 */
	final void closeChannel() { // 关闭连接
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		channel = null;
	}
	private synchronized void startConnectThread() {
		ConnectThread conThread = new ConnectThread(this);
		conThread.setName("mconnectThread");
		conThread
				.setUncaughtExceptionHandler(new ThreadExceptionHandler());
		conThread.start();
	}

	/**
	 * Starts one read and blocks the caller for up to about 30 seconds inside waitForResult. Order
	 * matters: the crypto helpers must exist and the old channel must be closed before the new
	 * ConnectThread starts.
	 */
	public String readCard(Intent intent){
		finished = false;
		cardState = -2; // 卡状态记录
		if (rsaUtils == null) { // 对称密钥和非对称密钥
			rsaUtils = new RSAUtils();
		}
		if (aesUtils == null) {
			aesUtils = new AESUtils();
		}
		DeviceLog.debug("SENTER.STAGE_LOG", "readCardWithIntent");
		if (channel != null) {
			closeChannel();
		}
		// Restarts the progress counter, so the first per-frame tick from sendOrderMessage posts
		// 6.
		orderTimes = 1;
		busy = false; // 繁忙状态
		fileRead = false;
		zhiwenStarted = false;
		cardIntent = intent; // 读卡的意图
		// Clears the cached card before attaching the new intent, so no tag data from an earlier
		// read reaches this one.
		cachedCard.clear();//清除缓存数据
		cachedCard.setIntent(cardIntent);
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		simSerial = tm.getSimSerialNumber();
		simSerial = "SIM_SERIAL_PLACEHOLDER";
		imei = tm.getDeviceId();
		startConnectThread();

		// Posts a progress value of 0 straight to deviceHandler instead of going through
		// sendOrderMessage, so orderTimes is left at 1.
		Message msg = new Message();
		msg.what = 20000002;
		msg.obj = 0;
		deviceHandler.sendMessage(msg);
		return waitForResult();
	}

	public void setMode(int mode){ // 设置模式
		this.mode = mode;
	}

	public void onReaderStatus(NFCardReader.READER_STATUS status) {
	}
	public void setDeviceName(String name){
		deviceName = name;
	}
	private byte[] sendBuffer;
	private byte[] commandBuffer;
	/**
	 * Drives the read as a state machine. Bytes 2 and 3 of each reply, and sometimes later bytes,
	 * pick the next step. Frames that are not returned from early fall through to the check for a
	 * frame over 1024 bytes at the end.
	 */
	@Override
	public void onBytesReceived(byte[] buffer) {
		// Every incoming frame ticks progress with clear set, so progress keeps moving as long as
		// the reader answers.
		sendOrderMessage(true);
		// A three-byte ff ff ff frame is handled before any decryption and ends the read with
		// 10002.
		if((buffer.length==3) &&(buffer[0]==(byte)0xff)&&(buffer[1]==(byte)0xff)&&(buffer[2]==(byte)0xff))
		{
			DeviceLog.debug("SENTER.DEVICE_LOG", "ff ff ff ");
			deviceHandler.sendEmptyMessage(10002); // 如果是这个直接报错返回
			return;
		}
		DeviceLog.debug("SENTER.DEVICE_LOG","接收-未解密:" + ByteUtils.toHexString(buffer));

		// Replies that ReaderProtocol.isOkResponse accepts skip decryption entirely. Their first
		// six bytes are dropped and the rest is posted as 40000004.
		if (ReaderProtocol.isOkResponse(buffer)) {
			byte[] dataBuffer = Arrays.copyOfRange(buffer, 6, buffer.length);
			Message msg = new Message();
			msg.what = 40000004;
			msg.obj = dataBuffer;
			deviceHandler.sendMessage(msg);
			return;
		}

		byte[] Parameter;
		int PAR_Length;
		// A 01 20 frame carries the RSA-encrypted session key. If rsaUtils cannot decrypt it,
		// 10003 is posted. Otherwise the key is stored and the length-prefixed identity block is
		// sent back under AES.
		if ((buffer[2] == 0x01) && (buffer[3] == 0x20)) {
			boolean haveIMSI = false;
			byte[] revByte = ReaderProtocol.decryptRsaPayload(buffer, rsaUtils);
			if (revByte == null) {
				deviceHandler.sendEmptyMessage(10003);
				return;
			}
			// This assignment must happen before any branch below that uses key, since those
			// branches encrypt or decrypt with it.
			key = ReaderProtocol.extractBlock16(revByte);
			DeviceLog.debug("SENTER.DEVICE_LOG", "密钥:" + key.length);
			if (simSerial != null || simSerial.length() > 0) {
				byte[] command_IMSI = simSerial.getBytes();
				byte[] command_IMEI = { (byte) 0xBB, (byte) 0xBB, (byte) 0xBB,
						(byte) 0x96, (byte) 0x69 };
				if (imei == null) {
					imei = "IMEI_PLACEHOLDER";
				}
				byte[] temp_IMEI = imei.getBytes();
				byte[] IMSI_length = ByteUtils.shortToBytes(command_IMSI.length);
				byte[] IMSI_format = ByteUtils.concat(IMSI_length, command_IMSI);
				byte[] IMEI_length = ByteUtils.shortToBytes(temp_IMEI.length);
				byte[] IMEI_format = ByteUtils.concat(IMEI_length, temp_IMEI);
				byte[] temp_IMSI_IMEI = ByteUtils.concat(
						ByteUtils.concat(command_IMEI, IMSI_format), IMEI_format);
				// Defaults to ten 0xBB bytes. A non-empty samCode set through setSamCode replaces
				// them, and the result is length-prefixed like the two blocks before it.
				byte[] SecretText = new byte[10];
				for (int i = 0; i < SecretText.length; i++) {
					SecretText[i] = (byte) 0xBB;
				}
				if (samCode.length() > 0) {
					SecretText = samCode.getBytes();
				}
				byte[] SSCB_length = ByteUtils.shortToBytes(SecretText.length);
				byte[] format_SSCB = ByteUtils.concat(SSCB_length, SecretText);
				byte[] PRMD = { 0x37, 0x01 };
				byte[] sentData = ByteUtils.concat(
						ByteUtils.concat(temp_IMSI_IMEI, format_SSCB), PRMD);
				DeviceLog.debug("sim send ", String.valueOf(sentData.length));
				byte[] aes_encrypt = aesUtils.encrypt(key, sentData,
						sentData.length);
				byte[] aes_encrypt_length = ByteUtils
						.intToBytes(aes_encrypt.length);
				// The outgoing frame is 02 00 02 20, then the 4-byte ciphertext length, then the
				// ciphertext. For a 48-byte ciphertext the frame is 56 bytes.
				sendBuffer = new byte[aes_encrypt.length + 8];
				sendBuffer[0] = 0x02;
				sendBuffer[1] = 0x00;
				sendBuffer[2] = 0x02;
				sendBuffer[3] = 0x20;
				System.arraycopy(aes_encrypt_length, 0, sendBuffer, 4,
						aes_encrypt_length.length);
				System.arraycopy(aes_encrypt, 0, sendBuffer, 8,
						aes_encrypt.length);
				haveIMSI = true;
			}
			if (!haveIMSI) {
				deviceHandler.sendEmptyMessage(10002);
				return;
			}
			boolean result = false;
			if (channel != null) {
				result = channel.write(sendBuffer);//发送IMSI 信息
			}
			// A successful write posts 10002 here. A failed write, or a null channel, returns
			// without posting anything.
			if (result) {
				deviceHandler.sendEmptyMessage(10002);
				return;
			}
			return;
		} else {
			// All other frames have an 8-byte header whose bytes 4 to 7 give the encrypted payload
			// length.
			Parameter = new byte[8];
			System.arraycopy(buffer, 0, Parameter, 0, 8);
			byte[] imsi_buffer = Arrays.copyOfRange(buffer, 4, 8);
			PAR_Length = ByteUtils.bytesToInt(imsi_buffer);
			// For a single frame, for example 40 bytes with a length of 32, the 32 bytes are
			// decrypted. The header's length field is rewritten to the plaintext length, so a
			// 20-byte plaintext yields a 28-byte frame.
			if (PAR_Length + 8 == buffer.length) {
				byte[] encryptData = new byte[PAR_Length];
				System.arraycopy(buffer, 8, encryptData, 0, PAR_Length);
				byte[] decrypt = aesUtils.decrypt(key,
						encryptData, encryptData.length);
				byte[] decrypt_length = ByteUtils.intToBytes(decrypt.length);
				System.arraycopy(decrypt_length, 0, Parameter, 4,
						decrypt_length.length);
				buffer = ByteUtils.concat(Parameter, decrypt);
			} else if(PAR_Length >= 0 && PAR_Length + 8 < buffer.length){
				byte[] buffer1 = Arrays.copyOfRange(buffer, 0, PAR_Length + 8);
				byte[] buffer2 = Arrays.copyOfRange(buffer, PAR_Length + 8, buffer.length);
				byte[] decryptBuffer1 = ReaderProtocol.decryptFrame(buffer1, aesUtils, key);
				byte[] decryptBuffer2 = ReaderProtocol.decryptFrame(buffer2, aesUtils, key);
				if(ReaderProtocol.isWriteAck(decryptBuffer1)){
					samId = ReaderProtocol.extractText(decryptBuffer1);
				}
				if(ReaderProtocol.isWriteAck(decryptBuffer2)){
					samId = ReaderProtocol.extractText(decryptBuffer2);
				}
				// Processing continues with the first frame unless that frame is the write ack, in
				// which case the second is used.
				buffer = decryptBuffer1;
				if(ReaderProtocol.isWriteAck(decryptBuffer1)){
					buffer = decryptBuffer2;
				}
			} else {
				deviceHandler.sendEmptyMessage(10002);
				return;
			}
		}

		DeviceLog.debug("SENTER.DEVICE_LOG", "解密数据:" + ByteUtils.toHexString(buffer));
		// Every step below talks to the tag, so a lost tag session ends the read with 10002 before
		// any dispatch.
		if (!cachedCard.isConnected()) {
			DeviceLog.debug("SENTER.DEVICE_LOG", "cachedNFCCard.isConnect");
			deviceHandler.sendEmptyMessage(10002);
			return;
		}
		// The error response is reported as 10003, with byte 18 of the decrypted frame as the
		// payload.
		if (ReaderProtocol.checkErrorResponse(buffer)) {
			DeviceLog.debug("SENTER.STAGE_LOG", "sam error----");
			Message msg = new Message();
			msg.what = 10003;
			msg.obj = buffer[18];
			deviceHandler.sendMessage(msg);
			return;
		}
		// A 03 20 frame with byte 8 equal to 01 runs the select, read and auth commands on the
		// tag. It then forwards both answers, prefixed with initCommand and statusCommand, to the
		// reader under tag 1000.
		if ((buffer[2] == 0x03) && (buffer[3] == 0x20) && (buffer[8] == 0x01)) {
			DeviceLog.debug("SENTER.DEVICE_LOG", "03 32");
			DeviceLog.debug("SENTER.DEVICE_LOG",
					"选卡回复" + ByteUtils.toHexString(cachedCard
							.transceive(ReaderProtocol.selectCommand)));
			byte[] read_file_byte = cachedCard.transceive(ReaderProtocol.readCommand);
			byte[] read_auth_byte = cachedCard.transceive(ReaderProtocol.authCommand);
			DeviceLog
					.debug("SENTER.DEVICE_LOG", "读文件40:" + ByteUtils.toHexString(read_file_byte));
			DeviceLog
					.debug("SENTER.DEVICE_LOG", "读文件40:" + ByteUtils.toHexString(read_auth_byte));
			if (read_file_byte != null && read_auth_byte != null) {
				// The auth answer's 16-byte header is kept in iv before the answer is forwarded.
				iv = ReaderProtocol.extractHeader16(read_auth_byte);
				// Each answer is prefixed with its own length plus 2. A 10-byte answer, for
				// example, gets a prefix of 12.
				byte[] length1 = ByteUtils.shortToBytes(read_file_byte.length + 2);
				byte[] length2 = ByteUtils.shortToBytes(read_auth_byte.length + 2);
				byte[] data1 = ByteUtils.concat(length1, read_file_byte);
				byte[] data2 = ByteUtils.concat(length2, read_auth_byte);
				byte[] allData = ByteUtils.concat(ByteUtils.concat(
						ReaderProtocol.initCommand, ReaderProtocol.statusCommand), ByteUtils.concat(data1, data2));
				DeviceLog.debug("SENTER.DEVICE_LOG", "发送读文件40:"
						+ ByteUtils.toHexString(allData));
				byte[] sendData = ReaderProtocol.encryptChunked("1000", allData, key, aesUtils);

				boolean result = channel.write(sendData);
				if (result) {
					deviceHandler
							.sendEmptyMessage(90000001);
					return;
				}
			} else {
				Message msg = new Message();
				msg.what = 10003;
				msg.obj = "card error";
				deviceHandler.sendMessage(msg);
				return;
			}
		} else if ((buffer[2] == 0x02) && (buffer[3] == 0x10)) {
			DeviceLog.debug(
					"SENTER.DEVICE_LOG",
					String.format("%02x,%02x", buffer[11],
							buffer[12]));
			// For the 00 88 and 00 84 cases, a null answer from the tag is reported as 10003 "card
			// error" instead of being forwarded.
			if ((buffer[11] == 0x00) && (buffer[12] == (byte) 0x88)) {
				DeviceLog.debug("SENTER.DEVICE_LOG", "02 10");
				Long start_time = System.nanoTime();
				byte[] inter_authen = cachedCard
						.transceive(ReaderProtocol.extractPayload(buffer));
				Long end_time = System.nanoTime();
				DeviceLog.debug("内部鉴别写卡时间",
						((end_time - start_time) / 1000000) + "ms :"
								+ ((end_time - start_time) % 1000000));
				DeviceLog.debug("SENTER.DEVICE_LOG",
						"内部鉴别:" + ByteUtils.toHexString(inter_authen));
				if (inter_authen == null) {
					Message msg = new Message();
					msg.what = 10003;
					msg.obj = "card error";
					deviceHandler.sendMessage(msg);
					return;
				}
				byte[] sendData = ReaderProtocol.encryptChunkedFrame("1001", inter_authen, key, aesUtils);

				boolean result = channel.write(sendData);
				if (result) {
					deviceHandler
							.sendEmptyMessage(90000001);
					return;
				}
			} else if ((buffer[11] == 0x00) && (buffer[12] == (byte) 0x84)) {
				long start = System.nanoTime();
				byte[] random_data = cachedCard
						.transceive(ReaderProtocol.extractPayload(buffer));
				long end = System.nanoTime();
				DeviceLog.debug("随机数写卡时间",
						((end - start) / 1000000) + "ms :"
								+ ((end - start) % 1000000));
				DeviceLog.debug("SENTER.DEVICE_LOG", "随机数:"
						+ ByteUtils.toHexString(random_data));
				if (random_data == null) {
					Message msg = new Message();
					msg.what = 10003;
					msg.obj = "card error";
					deviceHandler.sendMessage(msg);
					return;
				}
				byte[] sendData = ReaderProtocol.encryptChunkedFrame("1001", random_data, key, aesUtils);

				boolean result = channel.write(sendData);
				if (result) {
					deviceHandler
							.sendEmptyMessage(90000001);
					return;
				}
			} else if ((buffer[11] == 0x00) && (buffer[12] == (byte) 0x82)) {
				byte[] external_authen = cachedCard
						.transceive(ReaderProtocol.extractPayload(buffer));
				DeviceLog.debug("SENTER.DEVICE_LOG", "外部鉴别:"
						+ ByteUtils.toHexString(external_authen));
				// The files are read only when the tag answers exactly 900000, and only once per
				// read, because fileRead guards the attempt.
				if (ByteUtils.toHexString(external_authen).equals("900000")) {
					if (!fileRead) {
						try {
							CardFileReader fileMaster = new CardFileReader(cachedCard);
							fileRead = fileMaster.readFiles();
						} catch (Exception e) {
							e.printStackTrace();
							fileRead = false;
						}
						DeviceLog.debug("SENTER.DEVICE_LOG", "读文件结果:"
								+ fileRead);
					}
				}
				// If the file read never succeeded, the read ends with 10002 here.
				if (!fileRead) {
					deviceHandler
							.sendEmptyMessage(10002);
					return;
				}
				// Starts the block chain: block 0 goes under tag 3002. Later reader replies 03 30,
				// 05 30 and 07 30 request blocks 1, 2 and 3 in turn.
				if (!zhiwenStarted) {
					try {
						byte[] data = cachedCard.readFileBlock(0);
						byte[] sendData = ReaderProtocol.encryptChunked("3002", data, key, aesUtils);

						boolean result = channel.write(sendData);
						if (result) {
							deviceHandler
									.sendEmptyMessage(90000001);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if ((buffer[2] == 0x03) && (buffer[3] == 0x30)) {
			DeviceLog.debug("SENTER.DEVICE_LOG", "6011");
			try {
				byte[] data = cachedCard.readFileBlock(1);
				byte[] sendData = ReaderProtocol.encryptChunked("3004", data, key, aesUtils);

				boolean result = channel.write(sendData);
				if (result) {
					deviceHandler
							.sendEmptyMessage(90000001);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ((buffer[2] == 0x05) && (buffer[3] == 0x30)) {
			DeviceLog.debug("SENTER.DEVICE_LOG", "6012");
			try {
				byte[] data = cachedCard.readFileBlock(2);
				byte[] sendData = ReaderProtocol.encryptChunked("3006", data, key, aesUtils);

				boolean result = channel.write(sendData);
				if (result) {
					deviceHandler
							.sendEmptyMessage(90000001);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ((buffer[2] == 0x07) && (buffer[3] == 0x30)) {
			DeviceLog.debug("SENTER.DEVICE_LOG", "6013");
			try {
				byte[] end = cachedCard.readFileBlock(3);
				if (ReaderProtocol.hasNonZero(end)) {
					byte[] sendData = ReaderProtocol.encryptChunked("3008", end, key, aesUtils);
					boolean result = channel.write(sendData);
					if (result) {
						deviceHandler
								.sendEmptyMessage(90000001);
						return;
					}
				} else {
					DeviceLog.debug("SENTER.DEVICE_LOG", "启动读卡 no zhiwen");
					zhiwenStarted = true;
					commandBuffer = ReaderProtocol.buildEncryptedFrame(
							aesUtils, key, ReaderProtocol.ackCommand,
							ReaderProtocol.uidReadCommand);
					boolean result = channel.write(commandBuffer);
					if (result) {
						deviceHandler
								.sendEmptyMessage(90000001);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ((buffer[2] == 0x09) && (buffer[3] == 0x30)) {
			DeviceLog.debug("SENTER.DEVICE_LOG", "6021");
			DeviceLog.debug("SENTER.DEVICE_LOG", "启动读卡 have zhiwen");
			zhiwenStarted = true;
			commandBuffer = ReaderProtocol.buildEncryptedFrame(aesUtils, key,
					ReaderProtocol.ackCommand, ReaderProtocol.uidReadCommand);
			boolean result = channel.write(commandBuffer);
			if (result) {
				deviceHandler
						.sendEmptyMessage(90000001);
				return;
			}
		} else if ((buffer[2] == 0x03) && (buffer[3] == 0x20)
				&& (buffer[8] == 0x00)) {
			// A 03 20 frame with byte 8 equal to 00 reaches here because the byte-8 = 01 case is
			// tested first. It is reported as 10003, with byte 18 as the payload.
			DeviceLog.debug("SENTER.DEVICE_LOG", "非法sam:");
			Message msg = new Message();
			msg.what = 10003;
			msg.obj = buffer[18];
			deviceHandler.sendMessage(msg);
			return;
		} else if ((buffer[2] == 0x05) && (buffer[3] == 0x10)) {
			// A 05 10 frame only updates samId and then falls through to the size check.
			samId = ReaderProtocol.extractText(buffer);
		}
		// Only a frame over 1024 bytes is treated as the card data. Any smaller frame that reaches
		// here produces no message.
		if (buffer != null && buffer.length > 1024) {
			// Setting 50 and then calling with clear false makes sendOrderMessage reach 52, reset
			// to 48 and post 96.
			orderTimes = 50;
			sendOrderMessage(false);
			byte[] allData = ReaderProtocol.extractDataBytes(buffer);
			byte[] full64 = ReaderProtocol.extractBlock64(allData);
			if (full64 != null && full64.length >= 19) {
				// Text and photo lengths are read big-endian from bytes 10–11 and 12–13. The high
				// byte is not masked, so a value of 0x80 or more gives a negative length, which
				// the next check rejects.
				int textLength = (full64[10] << 8) + (full64[11] & 0xFF);
				int photoLength = (full64[12] << 8) + (full64[13] & 0xFF);
				// Text starts at byte 14 and is followed by photoLength+1 photo bytes. For
				// example, a text length of 256 and a photo length of 1024 require at least 1296
				// bytes, and the photo is copied from byte 270.
				if (textLength < 0 || photoLength < 0
						|| full64.length - textLength - 14 < photoLength + 1) {
					deviceHandler.sendEmptyMessage(10002);
					return;
				}

				IdentityCard identityCard = ReaderProtocol.parseIdentityCard(full64);
				identityCard.DN = ByteUtils.toAscii(iv);
				identityCard.SAMID = samId;
				identityCard.originalBytes = full64;
				identityCard.originalString = Base64.encodeToString(full64,
						Base64.DEFAULT);

				// The channel is closed once the card is parsed and before the photo is decoded,
				// so no further reader frames are processed for this read.
				closeChannel();

				byte[] photo = new byte[photoLength + 1];
				System.arraycopy(full64, textLength + 14, photo, 0, photoLength + 1);

				byte[] realPhoto = new byte[2];
				realPhoto[1] = 0x20;
				ByteUtils.concat(ByteUtils.concat(realPhoto, ByteUtils.intToBytes(photoLength)), photo);

				// The check code follows the photo. Continuing the example, the photo ends at byte
				// 1295, and a 32-byte code is read only if five 0xAA bytes start there and at
				// least 37 bytes remain.
				int start = textLength + 14 + photoLength + 1;
				if (full64.length >= start + 5 + 32 && full64[start] == (byte) 0xAA
						&& full64[start + 1] == (byte) 0xAA
						&& full64[start + 2] == (byte) 0xAA
						&& full64[start + 3] == (byte) 0xAA
						&& full64[start + 4] == (byte) 0xAA) {
					byte[] checkcode = new byte[32];
					System.arraycopy(full64, start + 5, checkcode, 0,
							32);
					identityCard.checkcode = new String(checkcode);
				} else {
					identityCard.checkcode = "";
				}
				Message readInfo = new Message();
				readInfo.what = 30000003;
				readInfo.obj = identityCard;
				deviceHandler.sendMessage(readInfo);
				// Per-read tag state is reset as soon as the card has been posted, before the
				// slower photo decode begins.
				cachedCard.clear();
				fileRead = false;
				zhiwenStarted = false;
				// 身份证二代证解码
				if (photo == null || photo.length < 1024) {
					// A photo under 1024 bytes ends the read here, so the card details are posted
					// with no image message after them.
					return;
				}
				FileOutputStream output0 = null;
				// The photo goes through two files in the app's private files directory. Both are
				// deleted after a successful decode.
				File wlt = context.getFileStreamPath("image.wlt");
				File bmp = context.getFileStreamPath("image.bmp");
				String wltPath = wlt.getAbsolutePath();
				String bmpPath = bmp.getAbsolutePath();

				DecodeWlt tt = new DecodeWlt();
				try {
					output0 = new FileOutputStream(wltPath);
					output0.write(photo);
					output0.close();

					// DecodeWlt converts the written file into a bitmap file. The fixed one-second
					// sleep runs before the bitmap is read.
					int result = tt.Wlt2Bmp(wltPath, bmpPath);
					System.out.println("result=" + result);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.i("result", "" + result);
					// Only a positive decode result posts the bitmap bytes as 40000004. Any other
					// result posts nothing.
					if (result > 0) {
						Message msg5 = new Message();
						msg5.what = 40000004;
						msg5.obj = ReaderProtocol.bitmapToBytes(BitmapFactory.decodeFile(bmpPath));
						deviceHandler.sendMessage(msg5);
					}
					File filesss = new File(wltPath);
					if (filesss.isFile() && filesss.exists()) {
						boolean deleted = filesss.delete();
						if (deleted) {
							DeviceLog.debug("SENTER.DEVICE_LOG", "删除成功");
						} else {
							DeviceLog.debug("SENTER.DEVICE_LOG", "删除失败");
						}
					}
					filesss = new File(bmpPath);
					if (filesss.isFile() && filesss.exists()) {
						boolean deleted = filesss.delete();
						if (deleted) {
							DeviceLog.debug("SENTER.DEVICE_LOG", "删除成功photo");
						} else {
							DeviceLog.debug("SENTER.DEVICE_LOG", "删除失败");
						}
					}
				} catch (Exception e2) {
					// decoding failed: report an empty photo instead
					cardState = 5;
					byte[] emptyPhoto = new byte[1024];
					Arrays.fill(emptyPhoto, (byte) 0);
					Message readInfo2 = new Message();
					readInfo2.what = 40000004;
					readInfo2.obj = emptyPhoto;
					if (deviceHandler != null) {
						deviceHandler.sendMessage(readInfo2);
					}
				} finally {
					// This close covers failures that happen after the stream opens but before the
					// close inside the try.
					if (output0 != null) {
						try {
							output0.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				// A large frame whose extracted block is null or shorter than 19 bytes is reported
				// as 90000001.
				deviceHandler.sendEmptyMessage(90000001);
			}
		}
	}

	/**
	 * Returns true only when an enabled adapter exists and foreground dispatch was turned on.
	 * Every outcome is shown as a toast. The context must be an Activity, because it is cast for
	 * enableForegroundDispatch.
	 */
	public boolean enableForeground(){
		boolean bResult = false;

        if(context.getSystemService(Context.NFC_SERVICE)==null){
        	  Toast.makeText(context,"手机不支持NFC!", Toast.LENGTH_LONG).show();
        }else{
        NfcAdapter  ma =NfcAdapter.getDefaultAdapter(context);
        if(ma!=null&&ma.isEnabled()){
        	// The pending intent targets the context's own class with SINGLE_TOP, so a detected
        	// tag is delivered back to the running activity instead of starting a new one.
        	Intent danqianIntent=new Intent(context, context.getClass());
        	danqianIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, danqianIntent, 0);
        	IntentFilter[] intentFilter=new IntentFilter[]{};
        	if(ma != null){
        		ma.enableForegroundDispatch((Activity) context, pendingIntent, intentFilter, null);
        		Toast.makeText(context,"请放置身份证!", Toast.LENGTH_LONG).show();
        		bResult = true;
        	}
        }else{
          Toast.makeText(context,"请打开NFC!", Toast.LENGTH_LONG).show();
        }
        }
		return bResult;
	}

	/**
	 * Also casts the context to Activity. Dispatch is turned off only when the adapter is present
	 * and enabled.
	 */
	public void disableForeground(){
		DeviceLog.debug("SENTER.STAGE_LOG", "a");
		NfcAdapter ma = NfcAdapter.getDefaultAdapter(context);
		DeviceLog.debug("SENTER.STAGE_LOG", "b");
		if (ma != null && ma.isEnabled()) {
			ma.disableForegroundDispatch((Activity) context);
			DeviceLog.debug("SENTER.STAGE_LOG", "c");
		}
	}

	/**
	 * Read only while building the handshake payload in onBytesReceived. An empty value keeps the
	 * ten-byte default.
	 */
	private String samCode = "";
	public void setSamCode(String samCode) {
		this.samCode = samCode;
	}

	public String getFilesPath() {
		return context.getApplicationContext().getFilesDir().getAbsolutePath();
	}

	public int getMode() {
		return mode;
	}

	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Polls every 250 ms. Results are "1", "2" or "-1" as soon as cardState holds that value, and
	 * "3" after 121 polls (about 30 seconds) without finishing.
	 */
	public String waitForResult() {
		String res = "";
		int time = 0;
		while (true) {
			if (finished)
				break;
			SystemClock.sleep(250);
			DeviceLog.debug("SENTER.STAGE_LOG", " iStateRet: " + cardState);
			// These states end the wait even if finished was never set.
			if (cardState == 1||cardState == 2||cardState == -1) {
				res = String.format("%d", cardState);
				return res;
			}

			time++;
			if (time > 120) {
				res = String.format("%d", 3);
				return res;
			}
		}
		DeviceLog.debug("SENTER.STAGE_LOG", " iStateRet: " + cardState);
		// Once finished is set, any non-zero cardState is returned as its number. Only a cardState
		// of 0 builds the JSON from cardInfo.
		if (cardState != 0) {
			res = String.format("%d", cardState);
		} else {
			JSONObject result = new JSONObject();
			try {
				result.put("address", cardInfo.address);
				JSONArray avarta = new JSONArray();
				if (cardInfo.avatar != null) {
					// Bytes are stored as signed JSON numbers, so 0xFF appears as -1. A null array
					// gives an empty JSON array.
					for (byte b : cardInfo.avatar) {
						avarta.put(b);
					}
				}
				result.put("avatar", avarta);
				result.put("birth", cardInfo.birth);
				result.put("cardNo", cardInfo.cardNo);
				result.put("dn", cardInfo.dn);
				result.put("ethnicity", cardInfo.ethnicity);
				result.put("name", cardInfo.name);
				result.put("period", cardInfo.period);
		        result.put("SAMID",cardInfo.SAMID);
				result.put("sex", cardInfo.sex);
				result.put("authority", cardInfo.authority);
				JSONArray originBytes = new JSONArray();
				if (cardInfo.originalBytes != null) {
					for (byte b : cardInfo.originalBytes) {
						originBytes.put(b);
					}
				}
				result.put("originalBytes", originBytes);
				result.put("originalString", cardInfo.originalString);
				result.put("checkcode", cardInfo.checkcode);
				jsonResult = result.toString();
				if (jsonResult != null && jsonResult.length() >= 2) {
					if (callbackHandler != null) {
						callbackHandler
								.sendEmptyMessage(30000003);
					}
					return jsonResult;
				} else {
					if (callbackHandler != null) {
						callbackHandler
								.sendEmptyMessage(90000009);
					}
				}
			} catch (JSONException e) {
				DeviceLog.debug("test", e.toString());
			}
			DeviceLog.debug("SENTER.STAGE_LOG", jsonResult);
			// Reached only when building the JSON failed or the result was too short. The caller
			// then gets "4".
			res = "4";
		}
		return res;
	}

	/**
	 * Creates deviceHandler on this thread's looper, so every message posted to it runs on this
	 * background thread. No message can be delivered before this method has run.
	 */
	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		deviceHandler = new DeviceHandler(this, this.getLooper());
	}


}
