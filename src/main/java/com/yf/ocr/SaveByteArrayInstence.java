/*
 * One process-wide slot for a picture: setBuffer keeps the caller's array itself, and the last set
 * wins.
 */
package com.yf.ocr;

/** Holds the last picture taken, from the camera screen to the screen that recognises it. */
public class SaveByteArrayInstence {

	private static final SaveByteArrayInstence INSTANCE = new SaveByteArrayInstence();

	/**
	 * volatile so that a reader on another thread sees the newest buffer.
	 */
	private volatile byte[] buffer;

	public static SaveByteArrayInstence getInstance() {
		return INSTANCE;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}
}
