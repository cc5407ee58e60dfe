package com.yfcomm.mpos.api;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the swiper SDK's print package builder. Items are kept in order, each as a type
 * byte and its parameters; PRINT_packages writes them after a 2-byte little-endian length of the
 * whole package.
 */
public class Print {

	private final ByteArrayOutputStream items = new ByteArrayOutputStream();

	public void PRINT_clear() {
		items.reset();
	}

	/** The logo picture at the given position. */
	public void PRINT_Add_picture(byte position, byte picture) {
		items.write(1);
		items.write(position);
		items.write(picture);
	}

	/** Text (already encoded) with its font and size. */
	public void PRINT_Add_character(byte font, byte size, byte[] text, short length) {
		items.write(2);
		items.write(font);
		items.write(size);
		items.write(length);
		items.write(length >> 8);
		items.write(text, 0, length);
	}

	/** A QR code of the data, at the given position and size. */
	public void PRINT_Add_2Dpicture(byte position, byte[] data, byte size) {
		items.write(3);
		items.write(position);
		items.write(size);
		items.write(data.length);
		items.write(data, 0, data.length);
	}

	/** Feeds the paper: high byte the unit, low byte the count. */
	public void PRINT_Add_setp(short step) {
		items.write(4);
		items.write(step);
		items.write(step >> 8);
	}

	/** Writes the package into the buffer; its length. */
	public int PRINT_packages(byte[] buffer) {
		byte[] body = items.toByteArray();
		int length = body.length + 2;
		buffer[0] = (byte) length;
		buffer[1] = (byte) (length >> 8);
		System.arraycopy(body, 0, buffer, 2, body.length);
		return length;
	}
}
