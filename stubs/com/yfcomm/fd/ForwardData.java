package com.yfcomm.fd;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the swiper SDK's byte pipe between the card-reading engine ("SDK" side) and the
 * app, which carries the bytes to and from the Bluetooth device. Each side's bytes wait in a queue
 * until the other side takes them.
 */
public class ForwardData {

	private static final ForwardData INSTANCE = new ForwardData();
	private static final int CAPACITY = 64;

	private final BlockingQueue<byte[]> toApp = new LinkedBlockingQueue<byte[]>(CAPACITY);
	private final BlockingQueue<byte[]> toSdk = new LinkedBlockingQueue<byte[]>(CAPACITY);

	public static ForwardData getInstance() {
		return INSTANCE;
	}

	/** App side: takes what the engine sent into the buffer; the count, or 0 after the timeout. */
	public int RcvfromSdkdata(byte[] buffer, int length, int timeoutSeconds) {
		try {
			byte[] data = toApp.poll(timeoutSeconds, TimeUnit.SECONDS);
			if (data == null) {
				return 0;
			}
			int count = Math.min(length, data.length);
			System.arraycopy(data, 0, buffer, 0, count);
			return count;
		} catch (InterruptedException e) {
			return 0;
		}
	}

	/** App side: hands what the device answered to the engine. */
	public void sendtosdkdata(byte[] buffer, int length) {
		toSdk.offer(Arrays.copyOf(buffer, length));
	}

	/** Engine side: hands bytes to the app for the device; false when the pipe is full. */
	public boolean sendtoappdata(byte[] buffer, int length) {
		try {
			return toApp.offer(Arrays.copyOf(buffer, length), 3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}

	/** Engine side: the next bytes from the device, or null after the timeout. */
	public byte[] RcvfromAppdata(int timeoutSeconds) throws InterruptedException {
		return toSdk.poll(timeoutSeconds, TimeUnit.SECONDS);
	}
}
