/*
 * Opens a TCP connection within a five-second limit, then reads frames on a daemon thread and
 * hands each one to whichever listener is set at that moment. connect must succeed before send,
 * because send catches the NullPointerException of a missing socket and reports it as a failure.
 * The reader thread ends quietly when the stream fails or is closed, which close brings about.
 */
package cn.com.ralvivan.sdkdefault.network.socket;

import android_serialport_api.ByteUtils;
import cn.com.ralvivan.sdkdefault.listener.DataListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The TCP link to the card server. A reader thread hands each whole frame to the listener: a
 * frame is an 8-byte header (2, 0, two id bytes, the body length as 4 bytes little-endian) and the
 * body; three 0xFF bytes are the server's end of the exchange.
 */
public class SocketClient {

	private Socket socket;
	private volatile DataListener listener;

	/** False when the server can't be reached. */
	public boolean connect(String host, int port) {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), 5000);
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				readFrames();
			}
		}, "card server link");
		// A daemon thread does not keep the process alive while it blocks on the socket.
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	public void setDataListener(DataListener listener) {
		this.listener = listener;
	}

	/** Sends the frame; true when it could not be sent. */
	public boolean send(byte[] frame) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(frame);
			out.flush();
			return false;
		} catch (IOException | NullPointerException e) {
			return true;
		}
	}

	public void close() throws IOException {
		socket.close();
	}

	private void readFrames() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] head = new byte[8];
				// Only three bytes are read first, so the three-byte end marker can be told apart
				// from a header before waiting for the other five.
				in.readFully(head, 0, 3);
				if (head[0] == -1 && head[1] == -1 && head[2] == -1) {
					deliver(new byte[] { -1, -1, -1 });
					continue;
				}
				in.readFully(head, 3, 5);
				// The body length comes from header bytes 4 to 7. For example, 10, 0, 0, 0 gives
				// 10, so 18 bytes are kept in all.
				int length = ByteUtils.bytesToInt(new byte[] { head[4], head[5], head[6], head[7] });
				byte[] frame = new byte[8 + length];
				System.arraycopy(head, 0, frame, 0, 8);
				// readFully waits for the whole body. If the stream ends first it throws
				// EOFException, an IOException, which ends the loop.
				in.readFully(frame, 8, length);
				deliver(frame);
			}
		} catch (IOException e) {
			// the link is closed
		}
	}

	private void deliver(byte[] frame) {
		// The listener is read once into a local, so a listener swapped from another thread cannot
		// turn null between the check and the call.
		DataListener target = listener;
		if (target != null) {
			target.onResponse(frame);
		}
	}
}
