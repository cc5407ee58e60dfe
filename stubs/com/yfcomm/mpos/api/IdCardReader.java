package com.yfcomm.mpos.api;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ID-card reader inside the Bluetooth swiper, with the card that a try places on
 * it. Commands and answers start with their length (2 bytes, little-endian, counting themselves);
 * an answer ends with the status 90 00, or an error status. The card's files: 6002 (its DN),
 * 6011 (management data), 6012 (the text: name, sex, nation, birth, address, number, issuing
 * office, validity, each UTF-16LE and space padded), 6013 (the portrait) and 6021 (fingerprints).
 * The reader answers its authentication frame with its own id; write-only frames (abort, finish)
 * get no answer.
 */
public final class IdCardReader {

	private static final byte[] READER_ID = "SWIPER001".getBytes(StandardCharsets.US_ASCII);
	private static final int[] TEXT_CHARS = { 15, 1, 2, 8, 35, 18, 15, 8, 8 };

	private static Map<Integer, byte[]> files;
	private static byte[] selected;

	/**
	 * Places a card: its text fields in file order (name, sex code, nation code, birth date,
	 * address, number, issuing office, start and end of validity), its portrait (at most 1024
	 * bytes) and its fingerprints (at most 1024 bytes, null for none). Null fields take it away.
	 */
	public static synchronized void placeCard(String[] fields, byte[] portrait, byte[] fingerprints) {
		if (fields == null) {
			files = null;
			return;
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < TEXT_CHARS.length; i++) {
			text.append(String.format("%-" + TEXT_CHARS[i] + "s", fields[i]));
		}
		files = new HashMap<Integer, byte[]>();
		files.put(0x6002, Arrays.copyOf(String.format("%-32s", fields[5]).getBytes(StandardCharsets.US_ASCII), 32));
		files.put(0x6011, new byte[320]);
		files.put(0x6012, Arrays.copyOf(String.format("%-128s", text).getBytes(StandardCharsets.UTF_16LE), 256));
		files.put(0x6013, Arrays.copyOf(portrait, 1024));
		files.put(0x6021, fingerprints == null ? new byte[1024] : Arrays.copyOf(fingerprints, 1024));
	}

	/** The reader's answer to one command, or null for none. */
	static synchronized byte[] answer(byte[] command) {
		int length = Math.min((command[0] & 0xFF) | (command[1] & 0xFF) << 8, command.length);
		byte[] body = Arrays.copyOfRange(command, 2, length);
		if (body.length >= 5 && body[0] == (byte) 0xAA && body[1] == (byte) 0xAA && body[2] == (byte) 0xAA
				&& body[3] == (byte) 0x96 && body[4] == 0x69) {
			// the authentication frame (sub-command 0x12) is answered with the reader's id
			if (body.length < 7 || body[6] != 0x12) {
				return null;
			}
			// from the answer's byte 5: the reader id (9 bytes), its serial (9 bytes), status 1 at 25
			byte[] id = new byte[24];
			System.arraycopy(READER_ID, 0, id, 3, 9);
			System.arraycopy(READER_ID, 0, id, 12, 9);
			id[23] = 1;
			return reply(id, 0x90, 0x00);
		}
		if (files == null) {
			return reply(new byte[0], 0x6A, 0x82);
		}
		if (body[0] == 0x05) { // REQB: the card's answer to the request
			return reply(new byte[] { 0x50, 1, 2, 3, 4, 0, 0, 0, 0, 0, (byte) 0x81, 0x71 }, 0x90, 0x00);
		}
		if (body[0] == 0x1D) { // ATTRIB
			return reply(new byte[] { 0 }, 0x90, 0x00);
		}
		switch (body[1] & 0xFF) {
		case 0x82: // EXTERNAL AUTHENTICATE: the card accepts (90 00), the reader adds 00, "card ready"
			return reply(new byte[0], 0x90, 0x00, 0x00);
		case 0xA4: // SELECT FILE
			selected = files.get((body[5] & 0xFF) << 8 | (body[6] & 0xFF));
			return selected == null ? reply(new byte[0], 0x6A, 0x82) : reply(new byte[0], 0x90, 0x00);
		case 0xB0: // READ BINARY at P1P2, Le bytes (0 for 256)
			int offset = (body[2] & 0xFF) << 8 | (body[3] & 0xFF);
			int count = body[4] == 0 ? 256 : body[4] & 0xFF;
			if (selected == null || offset + count > selected.length) {
				return reply(new byte[0], 0x6B, 0x00);
			}
			return reply(Arrays.copyOfRange(selected, offset, offset + count), 0x90, 0x00);
		default:
			return reply(new byte[0], 0x6D, 0x00);
		}
	}

	private static byte[] reply(byte[] data, int... status) {
		byte[] answer = new byte[2 + data.length + status.length];
		answer[0] = (byte) answer.length;
		answer[1] = (byte) (answer.length >> 8);
		System.arraycopy(data, 0, answer, 2, data.length);
		for (int i = 0; i < status.length; i++) {
			answer[2 + data.length + i] = (byte) status[i];
		}
		return answer;
	}
}
