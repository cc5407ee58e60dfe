/*
 * Sends reader commands through the ForwardData pipe and puts the reader's answers back together,
 * waiting up to TIMEOUT_SECONDS for each piece. write and parse both hand a command on unchanged.
 * read keeps joining pieces until the answer is as long as its own header says. blocks holds four
 * card files that other code fills, and readBlock returns them by index.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android_serialport_api.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.ReaderProtocol;

import com.yfcomm.fd.ForwardData;

/**
 * The link to the card reader in the swiper, through the app's byte pipe (ForwardData). A command
 * is written whole; the answer starts with its own length (2 bytes, little-endian) and may arrive
 * in pieces. The card files that CardFileReader reads are kept here as blocks.
 */
final class ErrorCodeParser {

	/** What write answers when the command could not be handed on. */
	static final int FAILED = 248;
	private static final int TIMEOUT_SECONDS = 3;

	final byte[][] blocks = new byte[4][];

	/** Hands the command to the reader: 0, or 248 when it could not be handed on. */
	int write(byte[] command, int length) {
		return ForwardData.getInstance().sendtoappdata(command, length) ? 0 : FAILED;
	}

	/** The same as write. */
	int parse(byte[] command, int length) {
		return write(command, length);
	}

	/** The reader's whole answer, or null when it does not answer in time. */
	byte[] read() throws InterruptedException {
		ForwardData pipe = ForwardData.getInstance();
		byte[] answer = pipe.RcvfromAppdata(TIMEOUT_SECONDS);
		// An answer shorter than 2 bytes carries no length, so it is returned as it is. For
		// example, a first piece of 10 bytes whose header says 30 waits for more pieces until at
		// least 30 bytes are joined.
		while (answer != null && answer.length >= 2 && answer.length < ReaderProtocol.readLength(answer)) {
			byte[] more = pipe.RcvfromAppdata(TIMEOUT_SECONDS);
			if (more == null) {
				// A piece that does not arrive in time drops what was already received, so a
				// cut-off answer is never returned.
				return null;
			}
			answer = ByteUtils.concat(answer, more);
		}
		return answer;
	}

	/** Card file 0 to 3, as CardFileReader read it. */
	byte[] readBlock(int index) {
		// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException, and a file not yet stored
		// is null.
		return blocks[index];
	}
}
