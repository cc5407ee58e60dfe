package com.sinovoice.hcicloudsdk.common;

/** Stand-in for the HCI cloud SDK: a recognition session, filled in when it starts. */
public class Session {

	int id;
	byte[] image;

	/** For the SDK's own classes: the session's id, 0 until it starts. */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}
}
