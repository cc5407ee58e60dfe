/*
 * Keeps a per-user message log in the "config" SharedPreferences as a JSON array string, stored
 * under a key equal to the saved username. setMessage appends entries oldest-first, so array
 * positions act as indices. getLastMessages pages backward through them, and getNewMessages
 * returns everything after a known index. Readers answer with JSON holding maxIndex, minIndex,
 * isNew and data, using -1/-1 and an empty array when there is no user or no log.
 */
package com.yf;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageUtil {

	/**
	 * 存储消息...
	 * 
	 * @param msgid
	 * @param msg
	 * @param context
	 */
	public static void setMessage(int msgid, String msg, Context context)
			throws Exception {
		SharedPreferences sharedPre = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String userCode = sharedPre.getString("username", "");
		// Without a saved username nothing is stored.
		if (StringUtils.isEmpty(userCode)) {
			return;
		}

		String myMessage = sharedPre.getString(userCode, "");
		JSONArray array;
		if (!"".equals(myMessage)) {
			array = new JSONArray(myMessage);
		} else {
			array = new JSONArray();
		}

		JSONObject json = new JSONObject();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = df.format(new Date());
		json.put("date", date);
		json.put("msgId", msgid);
		json.put("msg", msg);

		// Appending keeps indices growing with time; commit writes synchronously.
		array.put(json);

		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString(userCode, array.toString());
		editor.commit();
	}

	/**
	 * 按页倒序获取较早的消息
	 * 
	 * @param pageSize
	 * @param minIndex
	 * @param context
	 */
	public static String getLastMessages(int pageSize, int minIndex,
			Context context) throws Exception {
		// SharedPreferences 初始化
		SharedPreferences sharedPre = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		JSONObject json = new JSONObject();
		String userCode = sharedPre.getString("username", "");
		if (StringUtils.isEmpty(userCode)) {
			json.put("maxIndex", -1);
			json.put("minIndex", -1);
			json.put("isNew", 0);
			json.put("data", new JSONArray());
			return json.toString();
		}
		String myMessage = sharedPre.getString(userCode, "");
		if ("".equals(myMessage)) {
			json.put("maxIndex", -1);
			json.put("minIndex", -1);
			json.put("isNew", 0);
			json.put("data", new JSONArray());
			return json.toString();
		}

		JSONArray rtarray = new JSONArray();
		JSONArray array = new JSONArray(myMessage);
		// minIndex -1 requests the newest page. Example, 25 messages, pageSize 10: begin 15, data
		// 24..15 newest first, maxIndex 24, minIndex 15. Passing 15 next gives 14..5; passing 5
		// gives 4..0.
		if (minIndex == -1) {
			int length = array.length();
			int begin = 0;
			if (length - pageSize > 0) {
				begin = length - pageSize;
			}
			for (int i = length - 1; i >= begin; i--) {
				rtarray.put(array.get(i));
			}
			json.put("maxIndex", length - 1);
			json.put("minIndex", begin);
		} else {
			int begin = 0;
			// begin is clamped to 0 so the loop never reads a negative index.
			if (minIndex - pageSize > 0) {
				begin = minIndex - pageSize;
			}
			for (int i = minIndex - 1; i >= begin; i--) {
				rtarray.put(array.get(i));
			}
			json.put("maxIndex", minIndex);
			json.put("minIndex", begin);
		}

		json.put("isNew", 0);
		json.put("data", rtarray);
		return json.toString();
	}

	/**
	 * 获取 maxIndex 之后的新消息
	 * 
	 * @param maxIndex
	 * @param context
	 */
	public static String getNewMessages(int maxIndex, Context context)
			throws Exception {
		// SharedPreferences 初始化
		SharedPreferences sharedPre = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		JSONObject json = new JSONObject();
		String userCode = sharedPre.getString("username", "");
		if (StringUtils.isEmpty(userCode)) {
			json.put("maxIndex", -1);
			json.put("minIndex", -1);
			json.put("isNew", 0);
			json.put("data", new JSONArray());
			return json.toString();
		}
		String myMessage = sharedPre.getString(userCode, "");
		if ("".equals(myMessage)) {
			json.put("maxIndex", -1);
			json.put("minIndex", -1);
			// Unlike the no-user case, an empty log reports isNew 1.
			json.put("isNew", 1);
			json.put("data", new JSONArray());
			return json.toString();
		}

		JSONArray rtarray = new JSONArray();
		JSONArray array = new JSONArray(myMessage);
		int length = array.length();
		// Returns entries oldest-first. Example: maxIndex 24 and length 27 give entries 25 and 26,
		// with maxIndex 26 and minIndex 24; when maxIndex is at least length - 1, data is empty.
		for (int i = maxIndex + 1; i < length; i++) {
			rtarray.put(array.get(i));
		}
		json.put("maxIndex", length - 1);
		json.put("minIndex", maxIndex);
		json.put("isNew", 1);
		json.put("data", rtarray);
		return json.toString();
	}
}
