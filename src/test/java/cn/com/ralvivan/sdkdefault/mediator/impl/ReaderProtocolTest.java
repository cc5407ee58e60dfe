/*
 * Robolectric tests that drive the reader engine's pieces directly. Frames are built here with the
 * same AES key the engine is given, so parseResponse can be checked against known plaintext. Other
 * tests feed ReaderProtocol hand-made answers and blocks, send a handler message for the
 * last-retry case, push undecodable photos through decodePhoto, and run SocketClient and
 * readCardInfo against loopback server sockets. CardReaderThread.retryCount and
 * CardReaderThread.handler are static, so tests set them or wait on them before relying on them.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.Message;

import android_serialport_api.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.ReaderProtocol;
import cn.com.ralvivan.sdkdefault.network.socket.SocketClient;

import com.senter.encryptjni.AESUtils;
import com.yf.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The reader engine's rules: frames, decryption, SAM errors and the read's timeout. */
@RunWith(RobolectricTestRunner.class)
public class ReaderProtocolTest {

	private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();

	/**
	 * Builds the frame layout the tests assume: byte 0 is 2 and byte 1 is 0, bytes 2 and 3 hold
	 * the two ids, bytes 4 to 7 the body length from ByteUtils.intToBytes, and the AES body
	 * follows.
	 */
	private static byte[] frame(int id0, int id1, byte[] plain) {
		byte[] body = new AESUtils().encrypt(KEY, plain, plain.length);
		byte[] frame = new byte[8 + body.length];
		frame[0] = 2;
		frame[2] = (byte) id0;
		frame[3] = (byte) id1;
		System.arraycopy(ByteUtils.intToBytes(body.length), 0, frame, 4, 4);
		System.arraycopy(body, 0, frame, 8, body.length);
		return frame;
	}

	private static CardReaderThread engine() {
		CardReaderThread engine = new CardReaderThread(null, RuntimeEnvironment.getApplication());
		// The cipher and key are set straight on the engine's fields, so it decrypts what frame()
		// encrypted.
		engine.aesUtils = new AESUtils();
		engine.aesKey = KEY;
		return engine;
	}

	@Test
	public void framesAreDecryptedOneByOneOrAfterAnAck() {
		CardReaderThread engine = engine();
		byte[] data = frame(3, 48, new byte[] { 9, 8, 7 });
		// Expects the header with its length field set to the plaintext's 3 bytes, followed by the
		// plaintext rather than the cipher body.
		assertArrayEquals(new byte[] { 2, 0, 3, 48, 3, 0, 0, 0, 9, 8, 7 }, engine.parseResponse(data));

		byte[] ack = frame(5, 16, "SAM-42".getBytes());
		// With a 5/16 frame in front, that frame's plaintext must become errorMessage and the
		// frame after it must be the one returned.
		byte[] decrypted = engine.parseResponse(ByteUtils.concat(ack, data));
		assertArrayEquals(new byte[] { 2, 0, 3, 48, 3, 0, 0, 0, 9, 8, 7 }, decrypted);
		assertEquals("SAM-42", engine.errorMessage);

		// One byte short of a whole frame must give null.
		assertNull(engine.parseResponse(Arrays.copyOf(data, data.length - 1)));
	}

	@Test
	public void samErrorsAreToldFromOtherAnswers() {
		// Only the ids at bytes 2 and 3, the five fixed bytes at offset 11 and the byte at 20 are
		// set; only byte 20 changes between the two checks.
		byte[] answer = new byte[24];
		answer[2] = 2;
		answer[3] = 16;
		byte[] magic = { -86, -86, -86, -106, 105 };
		System.arraycopy(magic, 0, answer, 11, 5);
		answer[20] = 0x31;
		assertTrue(ReaderProtocol.checkErrorResponse(answer));
		answer[20] = (byte) 0x90;
		assertFalse(ReaderProtocol.checkErrorResponse(answer));
		// A 3/48 data frame must not be taken for a SAM error.
		assertFalse(ReaderProtocol.checkErrorResponse(new byte[] { 2, 0, 3, 48, 1, 0, 0, 0, 0 }));
	}

	@Test
	public void aBlockWithDataAnywhereIsNotEmpty() {
		byte[] block = new byte[1024];
		assertFalse(ReaderProtocol.hasNonZero(block));
		// A single nonzero byte anywhere in the block must count.
		block[3] = 1;
		assertTrue(ReaderProtocol.hasNonZero(block));
	}

	@Test
	public void aSamErrorAfterTheLastRetryEndsTheReadWithoutAScreen() {
		CardReaderThread engine = engine();
		// retryCount is static and outlives each test, so it is set here; 0 makes message 10003
		// arrive on the last try.
		CardReaderThread.retryCount = 0;
		new CardMessageHandler(engine, Looper.getMainLooper()).handleMessage(Message.obtain(null, 10003));
		// Expects state 1 and no retry pending.
		assertEquals(1, engine.state);
		assertFalse(engine.isRetrying);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoThatCannotBeDecodedStillEndsTheReadWithABlankPhoto() throws Exception {
		CardReaderThread engine = engine();
		// Waits until the static handler runs on this engine's looper before any photo is decoded.
		Screens.until(() -> CardReaderThread.handler != null && CardReaderThread.handler.getLooper() == engine.getLooper());
		for (byte[] photo : new byte[][] { null, new byte[10], new byte[1024] }) {
			// finished is reset on each pass, so the wait sees this call end rather than the
			// previous one.
			engine.finished = false;
			engine.decodePhoto(photo);
			Screens.until(() -> engine.finished);
			// null, 10 bytes and 1024 zero bytes must each leave a 1024-byte all-zero avatar.
			assertArrayEquals(new byte[1024], engine.identityCard.avatar);
		}
	}

	@Test
	public void theLinkHandsOnWholeFramesAndTheEndMark() throws Exception {
		// Port 0 asks for any free port; a backlog of 1 on loopback keeps the server local to the
		// test.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SocketClient client = new SocketClient();
			BlockingQueue<byte[]> frames = new ArrayBlockingQueue<byte[]>(4);
			client.setDataListener(frames::add);
			assertTrue(client.connect("127.0.0.1", server.getLocalPort()));
			try (Socket peer = server.accept()) {
				OutputStream out = peer.getOutputStream();
				byte[] frame = { 2, 0, 7, 48, 3, 0, 0, 0, 1, 2, 3 };
				// The frame goes out in two writes with a pause between, so the client must join
				// the pieces and hand on one whole frame.
				out.write(frame, 0, 5);
				out.flush();
				Thread.sleep(100);
				out.write(frame, 5, 6);
				// The three -1 bytes after the frame must reach the listener as a chunk of their
				// own.
				out.write(new byte[] { -1, -1, -1 });
				out.flush();
				assertArrayEquals(frame, frames.poll(5, TimeUnit.SECONDS));
				assertArrayEquals(new byte[] { -1, -1, -1 }, frames.poll(5, TimeUnit.SECONDS));
			}
			client.close();
		}
		// With nothing listening on port 1, connect must return false rather than throw.
		assertFalse(new SocketClient().connect("127.0.0.1", 1));
	}

	@Test
	public void aReadThatGetsNoAnswerTimesOut() throws Exception {
		// Grants the phone-state permission under Robolectric before the read starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// This server accepts the connection but never writes, so the read gets no answer and must
		// end with the result "3".
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CardReaderThread engine = engine();
			engine.setServerHost("127.0.0.1");
			engine.setServerPort(silent.getLocalPort());
			assertEquals("3", engine.readCardInfo());
		}
	}
}
