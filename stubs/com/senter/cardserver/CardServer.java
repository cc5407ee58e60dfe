package com.senter.cardserver;

import com.senter.encryptjni.AESUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

/**
 * Stand-in for the ID-card decode server, which can't be had here. It listens on 127.0.0.1 and
 * speaks the reader engine's protocol: frames of 2, 0, two id bytes, the body length (4 bytes,
 * little-endian) and the body, AES-encrypted after the key exchange. Per read: it takes the app's
 * RSA public key and answers with its round (9 bytes) and the session key (32 bytes); takes the
 * reader packet and asks for the four reader commands (03 20, 1); takes their answers ("1000") and
 * sends EXTERNAL AUTHENTICATE for the card (02 10 ... 00 82); then takes the card's four files one
 * by one ("3002", then 03 30 for "3004", 05 30 for "3006", 07 30 for "3008" or the app's 10 30
 * when the card holds no fingerprints), and answers with the card record ("3010") built from the
 * text and portrait files: bytes 10-13 the portrait's offset and length less one, high byte first,
 * the text from byte 14, the portrait after it, all in the reader's 65-byte chunks. There is no
 * SAM: the card's files are taken as read.
 */
public final class CardServer implements Closeable {

	private final ServerSocket server;
	private final AtomicInteger connections = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();

	public static CardServer start() throws IOException {
		return new CardServer();
	}

	private CardServer() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "card server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** How many reads have connected so far. */
	public int connections() {
		return connections.get();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket link = server.accept();
				connections.incrementAndGet();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							serve(link);
						} catch (IOException | GeneralSecurityException e) {
							// the read ends with the link
						} finally {
							try {
								link.close();
							} catch (IOException e) {
								// closed either way
							}
						}
					}
				}, "card server session").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket link) throws IOException, GeneralSecurityException {
		DataInputStream in = new DataInputStream(link.getInputStream());
		OutputStream out = link.getOutputStream();
		AESUtils aes = new AESUtils();

		byte[] publicKey = body(expect(in, 0, 32));
		byte[] key = new byte[32];
		byte[] round = new byte[9];
		random.nextBytes(key);
		random.nextBytes(round);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
		byte[] session = Arrays.copyOf(round, 41);
		System.arraycopy(key, 0, session, 9, 32);
		out.write(frame(1, 32, rsa.doFinal(session)));

		expect(in, 2, 32);
		out.write(frame(3, 32, aes.encrypt(key, new byte[] { 1 }, 1)));
		expect(in, 0, 16);

		byte[] challenge = new byte[8];
		random.nextBytes(challenge);
		byte[] authenticate = { 0, 15, 0, 0, (byte) 0x82, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0 };
		System.arraycopy(challenge, 0, authenticate, 8, 8);
		out.write(frame(2, 16, aes.encrypt(key, authenticate, authenticate.length)));

		expect(in, 2, 48);
		out.write(frame(3, 48, aes.encrypt(key, new byte[] { 0 }, 1)));
		byte[] text = decrypt(aes, key, expect(in, 4, 48));
		out.write(frame(5, 48, aes.encrypt(key, new byte[] { 0 }, 1)));
		byte[] portrait = decrypt(aes, key, expect(in, 6, 48));
		out.write(frame(7, 48, aes.encrypt(key, new byte[] { 0 }, 1)));
		readFrame(in);

		byte[] record = new byte[14 + text.length + portrait.length + 1];
		record[10] = (byte) (text.length >> 8);
		record[11] = (byte) text.length;
		record[12] = (byte) ((portrait.length - 1) >> 8);
		record[13] = (byte) (portrait.length - 1);
		System.arraycopy(text, 0, record, 14, text.length);
		System.arraycopy(portrait, 0, record, 14 + text.length, portrait.length);
		byte[] chunked = chunk(record);
		out.write(frame(0x10, 0x30, aes.encrypt(key, chunked, chunked.length)));
		out.flush();
		readFrame(in);
	}

	private static byte[] decrypt(AESUtils aes, byte[] key, byte[] frame) {
		byte[] body = body(frame);
		return aes.decrypt(key, body, body.length);
	}

	private static byte[] frame(int id0, int id1, byte[] body) {
		byte[] frame = new byte[8 + body.length];
		frame[0] = 2;
		frame[2] = (byte) id0;
		frame[3] = (byte) id1;
		frame[4] = (byte) body.length;
		frame[5] = (byte) (body.length >> 8);
		frame[6] = (byte) (body.length >> 16);
		frame[7] = (byte) (body.length >> 24);
		System.arraycopy(body, 0, frame, 8, body.length);
		return frame;
	}

	private static byte[] body(byte[] frame) {
		return Arrays.copyOfRange(frame, 8, frame.length);
	}

	private static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] head = new byte[8];
		in.readFully(head);
		int length = (head[4] & 0xFF) | (head[5] & 0xFF) << 8 | (head[6] & 0xFF) << 16 | (head[7] & 0xFF) << 24;
		byte[] frame = Arrays.copyOf(head, 8 + length);
		in.readFully(frame, 8, length);
		return frame;
	}

	private static byte[] expect(DataInputStream in, int id0, int id1) throws IOException {
		byte[] frame = readFrame(in);
		if (frame[2] != id0 || frame[3] != id1) {
			throw new IOException("unexpected frame " + frame[2] + "," + frame[3]);
		}
		return frame;
	}

	/** The record in the reader's chunks: 0 and the length plus 2 (2 bytes, little-endian), 62 bytes, then 0 and 64 bytes each. */
	private static byte[] chunk(byte[] record) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int length = record.length + 2;
		data.write(0);
		data.write(length);
		data.write(length >> 8);
		int done = 0;
		int room = 62;
		while (done < record.length) {
			int n = Math.min(room, record.length - done);
			data.write(record, done, n);
			done += n;
			if (done < record.length) {
				data.write(0);
				room = 64;
			}
		}
		return data.toByteArray();
	}
}
