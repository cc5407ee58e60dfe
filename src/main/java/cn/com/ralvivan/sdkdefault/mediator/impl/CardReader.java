package cn.com.ralvivan.sdkdefault.mediator.impl;

/** A card reader that answers in chunks. */
public interface CardReader {

	/** Reads the next chunk into the buffer; its length, or -1 when nothing came. */
	int read(byte[] buffer);
}
