/*
 * A plain holder of one card's recognised fields as strings, all null until set; nothing is
 * checked or converted here, so callers parse values such as icon themselves.
 */
package com.yf.ocr.bean;

/** What recognition read from an ID card: the front's fields and portrait, the back's. */
public class IDBean {

	private String name;
	private String sex;
	private String nation;
	private String bri;
	private String address;
	/**
	 * The card number stays a string, which keeps leading zeros and any non-digit character.
	 */
	private String id;
	/** The portrait's corners on the picture: "left_top_right_bottom". */
	private String icon;
	private String jiguan;
	private String time;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getNation() {
		return nation;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	public String getBri() {
		return bri;
	}

	public void setBri(String bri) {
		this.bri = bri;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getJiguan() {
		return jiguan;
	}

	public void setJiguan(String jiguan) {
		this.jiguan = jiguan;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
