/*
 * Static helpers that share nothing but the random source and the WeChat id. HTTP goes through
 * HttpURLConnection with a 5 s connect and a 10 s read timeout. httpGetInputStream backs
 * getHtmlByteArray and getBitMap, while submitPost builds a one-part multipart body by hand around
 * a random boundary from getRandom32Strs. Pictures are decoded with BitmapFactory, saved as JPEG,
 * or scaled into a WeChat thumbnail by WxShare.
 */
package com.yf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The app's helpers: the login record, HTTP requests, pictures and WeChat sharing.
 */
public class Util {

	private static final String WX_APP_ID = "YOUR_WX_APP_ID";
	private static final int THUMB_SIZE = 150;
	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * SecureRandom is thread-safe, so getRandom32Strs can be called from any thread.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Which page asked for the update check. */
	public static String updateFlag = "";

	/** Remembers the user who logged in (settings "config", key "username"). */
	public static void saveLoginInfo(Context context, String username) {
		// commit writes synchronously. FaceTest sets this same "config"/"username" entry to let a
		// face login go ahead.
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("username", username).commit();
	}

	/** A GET request; the body, or an IOException when the server does not answer 200. */
	public static InputStream httpGetInputStream(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		// A non-200 code throws rather than handing back an error body, so callers only ever read
		// a success body; the caller must close the stream it gets.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
		}
		return conn.getInputStream();
	}

	public static byte[] getHtmlByteArray(String url) throws IOException {
		InputStream in = httpGetInputStream(url);
		try {
			// Reads the whole body into memory, and the stream is closed even when reading fails.
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Posts the bytes as the file of a multipart form; the server's answer, or null when it does
	 * not answer 200.
	 */
	public static String submitPost(String url, byte[] data, String fileName) throws IOException {
		// A random boundary is unlikely to occur inside the file bytes; each header line ends with
		// CRLF, as multipart requires.
		String boundary = "----" + getRandom32Strs();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Writing to this stream opens the connection, and closing it before getResponseCode
		// completes the request.
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(data);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		out.close();
		// A non-200 answer gives null without reading the error body; FileImageUpload turns that
		// null into false.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		InputStream in = conn.getInputStream();
		try {
			return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** A random string of 32 letters and digits, the nonce of a payment request. */
	public static String getRandom32Strs() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			// Each of the 32 characters is drawn uniformly from the 62 in CHARS.
			s.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return s.toString();
	}

	public static Bitmap Bytes2Bimap(byte[] b) {
		// Null or empty input gives null at once; bytes that aren't an image also give null, from
		// decodeByteArray.
		if (b == null || b.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/** Saves the picture as a JPEG under appfiles/ on the external storage. */
	public static void saveFile(Bitmap bm, String fileName) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "appfiles");
		dir.mkdirs();
		// mkdirs' result is ignored, and an existing file with the same name is overwritten; the
		// stream is closed even when compressing fails.
		OutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}
	}

	/** Whether the camera can be opened, which fails when its permission is off. */
	public static boolean isCameraUseable() {
		Camera camera = null;
		try {
			// Camera.open() takes the first back-facing camera and returns null when there is
			// none. The NullPointerException on the next line is a RuntimeException and is caught,
			// so that case also gives false.
			camera = Camera.open();
			camera.setParameters(camera.getParameters());
			return true;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (camera != null) {
				// Releasing in finally leaves the camera free for the screen that asked, whatever
				// the outcome.
				camera.release();
			}
		}
	}

	public static Bitmap getBitMap(String url) throws IOException {
		InputStream in = httpGetInputStream(url);
		try {
			// decodeStream gives null when the body is not an image.
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Shares a web page to WeChat: type "1" to the timeline, else to a chat. The picture, if any,
	 * becomes the thumbnail. True when WeChat took the share.
	 */
	public static boolean WxShare(String text, String url, String type, Context context, String title,
			String description, Bitmap bit) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID);
		api.registerApp(WX_APP_ID);
		WXWebpageObject page = new WXWebpageObject();
		page.webpageUrl = url;
		WXMediaMessage message = new WXMediaMessage(page);
		// A null or empty title falls back to the text.
		message.title = StringUtils.isEmpty(title) ? text : title;
		message.description = description;
		if (bit != null) {
			ByteArrayOutputStream thumb = new ByteArrayOutputStream();
			// The thumbnail is forced to 150 by 150 whatever the picture's shape, and stored as
			// JPEG at quality 80.
			Bitmap.createScaledBitmap(bit, THUMB_SIZE, THUMB_SIZE, true).compress(Bitmap.CompressFormat.JPEG, 80, thumb);
			message.thumbData = thumb.toByteArray();
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds tags the request as its transaction.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = message;
		req.scene = "1".equals(type) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// sendReq tells only whether the request was handed to WeChat, not whether the user
		// finished sharing.
		return api.sendReq(req);
	}
}
