/*
 * readFiles walks the file list in order, selecting each file and then reading it in four equal
 * chunks through exchange. exchange wraps a command with its length, writes it, reads and trims
 * the answer, and keeps the data only when the status is 90 00. Any failure stops at once and
 * returns false, and the files already read stay in link.blocks.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android_serialport_api.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.ReaderProtocol;

/**
 * Reads the card's four files through the reader link: each is selected (ReaderProtocol
 * .cardCommands) and read in four READ BINARY chunks, a quarter of its size
 * (ReaderProtocol.bufferSizes) each. The files are kept on the link as its blocks.
 */
final class CardFileReader {

	private final ErrorCodeParser link;

	CardFileReader(ErrorCodeParser link) {
		this.link = link;
	}

	/** True when every file was read whole. */
	boolean readFiles() throws InterruptedException {
		for (int file = 0; file < ReaderProtocol.cardCommands.length; file++) {
			if (exchange(ReaderProtocol.cardCommands[file]) == null) {
				return false;
			}
			// Integer division applies here: a size of 402 gives chunks of 100, so its last 2
			// bytes are never read. Each chunk must then come back exactly 100 bytes long, and
			// offsets run 0, 100, 200 and 300, where 300 is sent as 0x01, 0x2C.
			int chunk = ReaderProtocol.bufferSizes[file] / 4;
			byte[] content = new byte[0];
			for (int part = 0; part < 4; part++) {
				int offset = part * chunk;
				byte[] data = exchange(new byte[] { -128, -80, (byte) (offset >> 8), (byte) offset, (byte) chunk });
				if (data == null || data.length != chunk) {
					return false;
				}
				content = ByteUtils.concat(content, data);
			}
			link.blocks[file] = content;
		}
		return true;
	}

	/** Sends the command; the answer's data without its status, or null unless it is 90 00. */
	private byte[] exchange(byte[] command) throws InterruptedException {
		byte[] wrapped = ReaderProtocol.wrapWithLength(command);
		if (link.write(wrapped, wrapped.length) != 0) {
			return null;
		}
		byte[] answer = ReaderProtocol.trimToLength(link.read());
		if (answer == null || answer.length < 4 || answer[answer.length - 2] != (byte) 0x90 || answer[answer.length - 1] != 0) {
			return null;
		}
		// The answer minus its first 2 bytes and its 2 status bytes is returned: a 10-byte answer
		// returns indexes 2 to 7, and a 4-byte answer returns an empty array.
		byte[] data = new byte[answer.length - 4];
		System.arraycopy(answer, 2, data, 0, data.length);
		return data;
	}
}
