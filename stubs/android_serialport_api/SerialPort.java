package android_serialport_api;

import java.io.IOException;

/**
 * Stand-in for the serial port library's port, a device that can't be had here: no serial port
 * is open, so a read fails.
 */
public class SerialPort {

	/** Reads what the port has. */
	public ByteUtils read(SerialPort port) throws IOException {
		throw new IOException("no serial port");
	}
}
