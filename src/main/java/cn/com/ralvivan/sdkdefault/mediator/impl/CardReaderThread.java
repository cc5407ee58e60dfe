/*
 * Drives an identity-card read from a background HandlerThread that talks to a server over a
 * socket. startReading or readCardInfo resets the shared fields and calls connectServer, which
 * starts a ConnectTask; the static handler, a CardMessageHandler created once the looper is ready,
 * then applies progress, card, photo and error events to these fields. buildReaderPacket and
 * parseResponse wrap and unwrap AES-encrypted frames whose first eight bytes are a four-byte
 * header and a four-byte length. readCardInfo blocks in awaitResult, polling finished and state
 * until success, failure or about 30 seconds, and returns JSON or a numeric code.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import android_serialport_api.ByteUtils;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.shptbm.idcr.DecodeWlt;

import cn.com.ralvivan.sdkdefault.helper.ReaderProtocol;
import cn.com.ralvivan.sdkdefault.listener.DataListener;
import cn.com.ralvivan.sdkdefault.network.socket.SocketClient;

import com.senter.encryptjni.AESUtils;
import com.senter.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*************************
 * 类说明：主业务类，状态流转、数据流转、逻辑控制
 ***********************/
public final class CardReaderThread extends HandlerThread{
    /**
     * Static, so shared by every instance; it is reset to 0 when a read starts and decremented by
     * each error in CardMessageHandler, which retries only while it stays at 0 or more.
     */
    static int retryCount = 0;
    /**服务器地址**/
    String				serverHost;
    /**服务器端口号**/
    int		        	serverPort;
    /**数据密钥**/
    byte[]              aesKey = new byte[32];
    byte[]				aesKeyBytes;
    /**SIM卡序列号**/
    String              simSerial = "";
    /**
     * Read from TelephonyManager when a read starts; buildReaderPacket puts a fixed 15-digit value
     * in its place when it is null.
     */
    String              deviceId = "";//MEID
    byte[]              terminalId = new byte[9];
    byte[]              readerCode = new byte[9];
    byte[]              ivBytes = new byte[16];
    /**服务器随机数，读卡器认证用**/
    byte[]              cardSerial;
    /**UI线程Handler，在主线程UI中运行**/
    Handler 	        uiHandler;
    
    /**
     * UI线程运行窗口
     */
    Context             context;

    /**
     * 打印出错信息提示
     */
    String              errorMessage = "";

    /**
     * 是否正在重试
     */
    boolean             isRetrying = false;

    /**
     * 是否有SAM
     */
    boolean             hasSam = false;

    /**
     * SAM是否失败
     */
    boolean             samFailed = false;

    /**
     * 身份证信息
     */
    IdentityCardZ          identityCard = new IdentityCardZ();

    /**
     *运行结束 
     */
    boolean 			finished = false;
    /**
     *标记命令字，是否处理结束
     *返回值 0正常  1 SAM错误 2卡错误 -1网络错误 -2初始状态 5照片解码失败
     */
    volatile int 		state = 0;

    /**
     * 进度计数
     */
    volatile int		orderTimes = 0;
    /**错误码**/
    int 				errorCode = 0;
    /*******************
     * 由上层传递过来的附加参数
     */
    String 	            extraInfo="";
    private String      resultJson;
    /**
     * Given to the socket by ConnectTask, so data the server sends is delivered to a
     * CardReaderResponseHandler built around this reader.
     */
    DataListener callback = new CardReaderResponseHandler(this);
    /**
     * Created by ConnectTask when null and nulled by closeSocket, so each reconnect after an error
     * opens a new SocketClient.
     */
    SocketClient socket = null;
    ErrorCodeParser  errorHelper = null;
    /**
     * Assigned on the reader thread in onLooperPrepared; because it is static, each new
     * CardReaderThread replaces it for ConnectTask, notifyOrderTimes and decodePhoto, which all
     * post to it.
     */
    static Handler     handler;
    /**
     * Created on first use by startReading or readCardInfo; ConnectTask calls rsaUtils and the
     * packet methods call aesUtils, so one of those must run first.
     */
    RSAUtils	  rsaUtils = null;
    AESUtils 	  aesUtils = null;    
    byte[]            extraData;
    /**
     * Built by ConnectTask as an eight-byte header with the length at bytes 4 to 7, followed by
     * the bytes from rsaUtils.genKeyPair.
     */
    byte[]            keyPacket;
    byte[]            encryptedPacket;
    /**
     * Read by buildReaderPacket without a null check, so it must be assigned before that call.
     */
    byte[]            payloadBytes;
    
	/**
	 * Calls start() itself, so the looper thread is running on return; handler is set from that
	 * thread in onLooperPrepared rather than here.
	 */
	public CardReaderThread(Handler uiHandler,Context context) {
		super("ALLCardReader Handler", Process.THREAD_PRIORITY_BACKGROUND);
		this.uiHandler = uiHandler;
		this.context = context;
		this.errorHelper = new ErrorCodeParser();
		start();
	} 
   
    
    /**
     * 累加进度计数并通知UI
     */
    synchronized void notifyOrderTimes(boolean clampAtLimit){
    	// Each call adds 2 to orderTimes and posts twice that value as progress (20000002) to
    	// handler, which CardMessageHandler passes to the UI; e.g. 10 becomes 12 and 24 is posted.
    	int order_time_2 = 0;
	    	orderTimes += 2;
	    	Message msg = new Message();
	    	msg.what = 20000002;
	    	//超过上限时回退
	    	if(orderTimes << 1 > 100) {
	    		orderTimes = 48;
				DeviceLog.log("SENTER.DEVICE_LOG", String.format(">100 order_times= %d", orderTimes));
			}
	    	// With clampAtLimit set, exactly 100 also resets: 48 becomes 50, 100 >= 100, and 96 is
	    	// posted instead of 100.
	    	if(clampAtLimit == true){
	    		if(orderTimes << 1 >= 100) {
					orderTimes = 48;
	    		}
	    	}  
			order_time_2 = orderTimes << 1;
	    	DeviceLog.log("SENTER.DEVICE_LOG", String.format(" order_times= %d", orderTimes));
	    	msg.obj = order_time_2;
	    	handler.sendMessage(msg);
    }

    void resetOrderTimes(int times) {
    	// The next notifyOrderTimes call takes 50 to 52, and since 104 exceeds 100 it drops to 48
    	// and posts 96.
    	orderTimes = 50;
    }

    boolean isNull(byte[] data) {
    	return data == null;
    }
    
    /**********************************
	 * 主要用于和服务器取得连接
     **********************************/
	
	final synchronized void connectServer() {
		// Each call starts a separate ConnectTask thread; the lock covers only the start, not the
		// connection work.
		new ConnectTask(this).start();
	}

	/**
	 * 组装读卡请求数据，AES加密后保存到encryptedPacket
	 */
	boolean buildReaderPacket() {
		// Builds the plain packet as a fixed six-byte header, then the SIM serial, device id,
		// reader code, terminal id, payload and extra fields, each preceded by a 2-byte length,
		// then a two-byte tail; e.g. a 20-character SIM serial becomes a 22-byte field.
		boolean ret;
		if (simSerial == null && simSerial.length() <= 0) {
			ret = false;
		} else {
			byte[] readerCodeLen = ByteUtils.shortToBytes(readerCode.length);
			byte[] terminalIdLen = ByteUtils.shortToBytes(terminalId.length);
			byte[] simBytes = simSerial.getBytes();
			byte[] header = {-69, -69, -69, -106, 105, -69};
			if (deviceId == null) {
				deviceId = "860000000000000";
			}
			byte[] deviceIdBytes = deviceId.getBytes();
			byte[] simField = ByteUtils.concat(ByteUtils.shortToBytes(simBytes.length), simBytes);
			byte[] deviceIdField = ByteUtils.concat(ByteUtils.shortToBytes(deviceIdBytes.length), deviceIdBytes);
			byte[] readerCodeField = ByteUtils.concat(readerCodeLen, readerCode);
			byte[] payloadLen = ByteUtils.shortToBytes(payloadBytes.length);
			byte[] tail = {55, 1};
			byte[] terminalIdField = ByteUtils.concat(terminalIdLen, terminalId);
			byte[] payloadField = ByteUtils.concat(payloadLen, payloadBytes);
			byte[] extra = {-69, -69, -69, -69, -69, -69, -69, -69, -69, -69};
			if (extraInfo.length() > 0) {
				extra = extraInfo.getBytes();
			}
			byte[] extraField = ByteUtils.concat(ByteUtils.shortToBytes(extra.length), extra);
			byte[] packet = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(
					ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(
					ByteUtils.concat(header, simField), deviceIdField), readerCodeField),
					terminalIdField), payloadField), extraField), tail);
			DeviceLog.log("SENTER.DEVICE_LOG",
					"sendbyte5:" + ByteUtils.toHexString(packet) + String.format("%d", packet.length));
			byte[] encrypted = aesUtils.encrypt(aesKey, packet, packet.length);
			byte[] encryptedLen = ByteUtils.intToBytes(encrypted.length);
			// The frame is eight bytes longer than the ciphertext: a four-byte header, then the
			// ciphertext length at bytes 4 to 7, which is where parseResponse reads it back.
			encryptedPacket = new byte[encrypted.length + 8];
			encryptedPacket[0] = 2;
			encryptedPacket[1] = 0;
			encryptedPacket[2] = 2;
			encryptedPacket[3] = 32;
			DeviceLog.log("SENTER.DEVICE_LOG", "AESccidLength:" + ByteUtils.toHexString(encryptedLen));
			System.arraycopy(encryptedLen, 0, encryptedPacket, 4, encryptedLen.length);
			System.arraycopy(encrypted, 0, encryptedPacket, 8, encrypted.length);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Always clears socket, even when close fails, so the next ConnectTask makes a new client.
	 */
	final synchronized void closeSocket() {
		try {
        	if (socket != null)
        		socket.close();
        	
        } catch (IOException e) {
        	
            e.printStackTrace();
        }
		socket = null;
	}
	
	/**
	 * Blocks the caller and checks every 250 ms. States 1, 2 and -1 end the wait within one poll
	 * and are returned as their own number. finished, set by the photo message, ends the wait with
	 * a JSON result.
	 */
	private String awaitResult() {
		int polls = 0;
		String ret = null;
	    while(!finished){
	    	SystemClock.sleep(250);
	    	if(state == 1 || 
	    			state == 2 ||
	    			state == -1) {
	    		ret = String.format("%d",state);
	    		return ret;
	    	}
	    	polls ++;
	    	//注意，需要30秒超时
	    	if(polls > 120){
	    		ret = String.format("%d",3);
	    		return ret;
	    	}
	    }
	    DeviceLog.log("SENTER.STAGE_LOG", " iStateRet: " + state);
		if(state == 0 
				||state == 5) { // 成功
			JSONObject json = new JSONObject();
			
			try {
				json.put("address", identityCard.address);
				
				JSONArray arr = new JSONArray();
				// Each photo byte is stored as a signed JSON number from -128 to 127.
				for (int i = 0; i < identityCard.avatar.length; i++) {
					arr.put(identityCard.avatar[i]);
				}
				json.put("avatar", arr);
				
				json.put("birth", identityCard.birth);
				json.put("cardNo", identityCard.cardNo);
				json.put("dn", identityCard.dn);
				json.put("ethnicity", identityCard.ethnicity);
				json.put("name", identityCard.name);
				json.put("period", identityCard.period);
				json.put("SAMID", identityCard.SAMID);
				json.put("sex", identityCard.sex);
				json.put("authority", identityCard.authority);
				JSONArray originalBytes = new JSONArray();
				if (identityCard.originalBytes != null) {
					for (byte b : identityCard.originalBytes) {
						originalBytes.put(b);
					}
				}
				json.put("originalBytes", originalBytes);
				json.put("originalString", identityCard.originalString);
				json.put("checkcode", identityCard.checkcode);
				this.resultJson = json.toString();
				// Besides the returned string, the UI gets 30000003 for a usable result and
				// 90000009 otherwise.
				if(resultJson == null || resultJson.length()<2){
					if(uiHandler!=null)
					uiHandler.sendEmptyMessage(90000009);
				}else{
					if(uiHandler!=null)
				     uiHandler.sendEmptyMessage(30000003);
				}
				ret = this.resultJson;
				
			} catch (JSONException e) {
				DeviceLog.log("SENTER.STAGE_LOG", resultJson);
				ret = "4";
			}
			
		} else {
			ret = String.format("%d",state);
		}
	    return ret;
	}

	/**
	 * 将WLT照片数据解码为位图并发送给Handler，解码失败时发送空白数据
	 */
	void decodePhoto(byte[] wltData) {
		// The WLT bytes go to image.wlt in the app's files directory, the decoder writes
		// image.bmp, and the BMP is turned into PNG bytes for the photo message; both files are
		// deleted afterwards.
		if (wltData != null && wltData.length >= 1024) {
			File wltFile = context.getFileStreamPath("image.wlt");
			File bmpFile = context.getFileStreamPath("image.bmp");
			String wltPath = wltFile.getAbsolutePath();
			String bmpPath = bmpFile.getAbsolutePath();
			FileOutputStream out = null;
			DecodeWlt decoder = new DecodeWlt();
			try {
				out = new FileOutputStream(wltPath);
				out.write(wltData);
				out.close();
				int result = decoder.Wlt2Bmp(wltPath, bmpPath);
				System.out.println("result=" + result);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i("result", "" + result);
				// A result that is not positive is a failure: a blank photo is posted, as in the catch.
				if (result > 0) {
					Message msg = new Message();
					msg.what = 40000004;
					msg.obj = ReaderProtocol.toPngBytes(BitmapFactory.decodeFile(bmpPath));
					handler.sendMessage(msg);
				} else {
					state = 5;
					// On failure, the 1024 zero bytes still go out as photo data, so
					// CardMessageHandler sets finished and awaitResult can return.
					handler.sendMessage(handler.obtainMessage(40000004, new byte[1024]));
				}
				File wlt = new File(wltPath);
				if (wlt.isFile() && wlt.exists()) {
					if (wlt.delete()) {
						DeviceLog.log("SENTER.DEVICE_LOG", "删除成功");
					} else {
						DeviceLog.log("SENTER.DEVICE_LOG", "删除失败");
					}
				}
				File bmp = new File(bmpPath);
				if (bmp.isFile() && bmp.exists()) {
					if (bmp.delete()) {
						DeviceLog.log("SENTER.DEVICE_LOG", "删除成功photo");
					} else {
						DeviceLog.log("SENTER.DEVICE_LOG", "删除失败");
					}
				}
			} catch (Exception e) {
				// Any exception while writing, decoding or converting ends the same way as a
				// failed decode.
				state = 5;
				byte[] emptyImage = new byte[1024];
				Arrays.fill(emptyImage, (byte) 0);
				Message msg = new Message();
				msg.what = 40000004;
				msg.obj = emptyImage;
				if (handler != null) {
					handler.sendMessage(msg);
				}
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			// Too short to be a photo: the read still finishes, with a blank photo.
			state = 5;
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(40000004, new byte[1024]));
			}
		}
	}
	
	/**
	 * Starts a read without waiting: the same reset as readCardInfo, then connectServer; results
	 * reach the caller only through uiHandler.
	 */
	public final void startReading() {
		finished = false;
	
		state = -2;

		if (rsaUtils == null)
			rsaUtils = new RSAUtils();

		if (aesUtils == null)
			aesUtils = new AESUtils();

		orderTimes = 1;
		CardReaderThread.retryCount = 0;
		isRetrying = false;
		hasSam = false;
		samFailed = false;
		simSerial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		
		simSerial = "89860000000000000000";
		deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		connectServer();
	}
    
	public final void setServerPort(int serverPort) {
		this.serverPort = serverPort; 
	}
   
	public final void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}
    
	/**
	 * 解密服务器返回的数据；粘包时拆成两帧分别解密
	 */
	public final byte[] parseResponse(byte[] encData) {
		/* 读取现有数据长度 */
		int packetLength = ByteUtils.bytesToInt(new byte[] {
				encData[4],
				encData[5],
		        encData[6],
		        encData[7]
		});

        // Bytes 4 to 7 hold the ciphertext length, so encData must have at least eight bytes. An
        // exact-length frame is decrypted whole and returned with its length field rewritten to
        // the plaintext length, e.g. 8 + 32 bytes in and 8 + 20 out when 20 bytes decrypt. A
        // buffer shorter than its declared length returns null.
        byte[] idAndLen = new byte[8];
        System.arraycopy(encData, 0, idAndLen, 0, idAndLen.length);
        
        byte[] ret = null;
        if (packetLength + 8 == encData.length) {
        	byte[] packet = new byte[packetLength];
        	System.arraycopy(encData, 8, packet, 0, packetLength);
        	
        	byte[] clearData = aesUtils.decrypt(aesKey, packet, packet.length);
        	byte[] clearDataLenBytes  = ByteUtils.intToBytes(clearData.length);
        	
        	System.arraycopy(clearDataLenBytes, 0, idAndLen, 4, clearDataLenBytes.length);
        	ret = ByteUtils.concat(idAndLen, clearData);
        	
        } else if (packetLength + 8 < encData.length) {
        	// Two frames arrived together, so the buffer is split at 8 + packetLength and each
        	// part is decrypted. The text of any frame that ReaderProtocol.isWriteAck accepts goes
        	// to errorMessage, with the second winning if both are accepted. The second frame is
        	// returned when the first is accepted, otherwise the first.
        	byte[] bCmdErr1 = Arrays.copyOfRange(encData, 0, 8 + packetLength);
        	byte[] bCmdErr2 = Arrays.copyOfRange(encData, 8 + packetLength, encData.length);

        	bCmdErr1 = ReaderProtocol.decryptFrame(bCmdErr1, aesUtils, aesKey);
        	bCmdErr2 = ReaderProtocol.decryptFrame(bCmdErr2, aesUtils, aesKey);
        	
            if (ReaderProtocol.isWriteAck(bCmdErr1)) {
            	errorMessage = ReaderProtocol.extractText(bCmdErr1);
            }
            
            if (ReaderProtocol.isWriteAck(bCmdErr2)) {
            	errorMessage = ReaderProtocol.extractText(bCmdErr2);
            }
            
            if (ReaderProtocol.isWriteAck(bCmdErr1)) {
            	ret = bCmdErr2;
            } else {
            	ret = bCmdErr1;
            }
        }
        
        return ret;
	}
    
	/**
	 * Blocking form of startReading: after the same reset and connectServer it waits in
	 * awaitResult. The calling thread is held for up to about 30 seconds and gets the JSON or a
	 * code such as "1", "2", "-1", "3" or "4".
	 */
	public final String readCardInfo()
    {
		finished = false;
	
		state = -2;

		if (rsaUtils == null)
			rsaUtils = new RSAUtils();

		if (aesUtils == null)
			aesUtils = new AESUtils();

		orderTimes = 1;
		CardReaderThread.retryCount = 0;
		isRetrying = false;
		hasSam = false;
		samFailed = false;
		simSerial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		
		simSerial = "89860000000000000000";
		deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		DeviceLog.log("SENTER.DEVICE_LOG", "MEID: " + deviceId);
		
		connectServer();
		return awaitResult();
    }
	
	/**
	 * A non-empty value is sent in the extra field of buildReaderPacket in place of the ten filler
	 * bytes.
	 */
	public final void setExtraInfo(String extraInfo)
	{
		this.extraInfo = extraInfo;
	}

	
	public final int getServerPort()
	{
	    return serverPort;
	}
	
	public final String getServerHost()
	{
	    return serverHost;
	}
	
	
	/**
	 * Runs on the new thread before its loop starts, so the CardMessageHandler made here handles
	 * messages on this thread.
	 */
	@Override
	protected final void onLooperPrepared() {
		super.onLooperPrepared();
		handler = new CardMessageHandler(this,getLooper());
	}
	
}
