/*
 * One instance lives for the whole process, so its fields are state shared by every screen.
 * Activities register and unregister themselves in a list, and removeALLActivity_ finishes every
 * one still listed. The login screens write the WeChat fields and a location that later pages
 * read. Only unionId is volatile; the list and the other fields have no synchronization.
 */
package com.yf;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the stack of open activities, so that one or all of them can be closed, and the data of a
 * WeChat login while it passes between WXEntryActivity and the index page.
 */
public class MyApplication extends Application {

	/**
	 * remove drops only the first match, so an activity added twice stays listed once after a
	 * single removeActivity_.
	 */
	private final List<Activity> activities = new LinkedList<Activity>();

	private String x;
	private String y;
	/**
	 * Starts as an empty string rather than null, so getAddress returns null only after
	 * setAddress(null).
	 */
	private String address = "";
	private String type;
	private String code;
	private String openId;
	/**
	 * volatile makes a write on one thread visible to a reader on another, which the other login
	 * fields do not promise.
	 */
	private volatile String unionId;
	private String nickName;

	public void addActivity_(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity_(Activity activity) {
		activities.remove(activity);
	}

	public void removeALLActivity_() {
		// finish only asks each activity to close. The list is cleared right after, so activities
		// that later call removeActivity_ find nothing to remove.
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}

	/**
	 * Clears the answer of a WeChat login; the location that the login screen handed over stays
	 * for the index page.
	 */
	public void clearWxLoginData() {
		// All five login fields are reset so a later login cannot pick up the previous one's code
		// or ids, while x, y and address are kept.
		type = null;
		code = null;
		openId = null;
		unionId = null;
		nickName = null;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getUnionId() {
		return unionId;
	}

	public void setUnionId(String unionId) {
		this.unionId = unionId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
