/*
 * Takes each frame that arrives through onDataReceived, matches it on fixed bytes, passes data
 * between the card reader (owner.cardReader) and the network socket (owner.socket), and posts the
 * outcome as a numeric message on DeviceMediator2.handler. All state lives on the DeviceMediator2
 * owner, so frames depend on one another. The 0x01 0x20 frame must come first because it sets
 * owner.aesKey, which encrypts every later reply. The 0x03 0x20 frame sets owner.ivBytes and the
 * 0x05 0x10 frame sets owner.errorMessage, and both are read when a frame over 1024 bytes is
 * turned into an IdentityCard. Nearly every path, failed or not, sends
 * ReaderProtocol.blockWriteCommand to the reader before posting its code and returning.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.os.Message;
import android.util.Base64;

import android_serialport_api.ByteUtils;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.listener.DataListener;
import cn.com.ralvivan.sdkdefault.helper.ReaderProtocol;

import java.util.Arrays;

final class ResponseHandler3 implements DataListener {
	/**
	 * The only field; every piece of state this handler reads or writes, including the reader,
	 * socket, keys and flags, lives on owner, so one instance can serve frame after frame.
	 */
	private DeviceMediator2 owner;

	ResponseHandler3(DeviceMediator2 owner) {
		this.owner = owner;
	}

	/**
	 * Runs once per received frame and does its reader and socket exchanges inline. Each branch
	 * normally ends by posting a message and returning. When socket.send returns false, or no
	 * branch returns, control drops to the image check at the end.
	 */
	@Override
	public final void onDataReceived(byte[] data) {
		// Stays null on the ff ff ff, OK and 0x01 0x20 paths, so only frames decrypted through
		// owner.decryptResponse can reach the image handling at the end.
		byte[] decrypted = null;
		// Called with true on every frame before any parsing; the image path later calls it again
		// with false.
		owner.resetReceiveTimer(true);
		// The three-byte 0xff frame is checked first. Any other frame must either pass
		// isOkResponse or hold at least four bytes, because data[2] and data[3] are read after
		// that.
		if (data.length == 3
				&& data[0] == (byte) 0xff && data[1] == (byte) 0xff && data[2] == (byte) 0xff) {
			DeviceLog.log("SENTER.DEVICE_LOG", "ff ff ff ");
			if (owner.cardReader != null) {
				owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
			}
			// handler is static on DeviceMediator2, so every message goes to the same handler
			// whichever owner this instance holds.
			DeviceMediator2.handler.sendEmptyMessage(10002);
		} else if (ReaderProtocol.isOkResponse(data)) {
			// Drops the first six bytes; a 10-byte OK frame posts a four-byte array holding bytes
			// 6 to 9.
			byte[] contentsJ = Arrays.copyOfRange(data, 6, data.length);
			Message cardData0 = new Message();
			cardData0.what = 40000004;
			cardData0.obj = contentsJ;
			DeviceMediator2.handler.sendMessage(cardData0);
		} else {
			// Frames at this point are still encrypted. The 0x01 0x20 frame is decoded with
			// decryptRsaPayload and owner.rsaUtils, while every other frame goes through
			// owner.decryptResponse.
			if (data[2] == (byte) 0x01 && data[3] == (byte) 0x20) {
				byte[] keyData = ReaderProtocol.decryptRsaPayload(data, owner.rsaUtils);
				// A null result returns before aesKey is assigned, so any earlier key stays in
				// place, and this path posts 10003 rather than 10002.
				if (keyData == null) {
					if (owner.cardReader != null) {
						owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
					}
					DeviceMediator2.handler.sendEmptyMessage(10003);
					return;
				}
				// aesKey and cardSerial come from the same decoded block. aesKey is the key for
				// all later encryptFrame and encryptPacket calls. cardSerial is wrapped by
				// buildAuthFrame and written back to the reader.
				owner.aesKey = ReaderProtocol.extractPayload(keyData);
				owner.cardSerial = ReaderProtocol.headerBytes(keyData);
				DeviceLog.log("SENTER.DEVICE_LOG", "encrykey_rand received");
				DeviceLog.log("SENTER.DEVICE_LOG", "ServerRound:" + ByteUtils.toHexString(owner.cardSerial));
				byte[] cardData0 = ReaderProtocol.buildAuthFrame(owner.cardSerial);
				DeviceLog.log("SENTER.DEVICE_LOG", "write server round:" + ByteUtils.toHexString(cardData0));
				// 248 stays set when the reader did not take the frame
				owner.errorCode = 248;
				if (owner.cardReader != null) {
					owner.errorCode = owner.cardReader.send(cardData0);
				}
				if (owner.errorCode == 248) {
					if (owner.cardReader != null) {
						owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
					}
					DeviceMediator2.handler.sendEmptyMessage(10002);
					return;
				}
				// Reads the reader's answer to the auth frame. The three values taken from it are
				// stored on owner before prepareHandshakePacket runs.
				byte[] resultData = ReaderProtocol.readResponse(owner.cardReader);
				DeviceLog.log("SENTER.DEVICE_LOG", "server round return:" + ByteUtils.toHexString(resultData));
				if (owner.isStatusError(resultData)) {
					if (owner.cardReader != null) {
						owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
					}
					DeviceMediator2.handler.sendEmptyMessage(10002);
					return;
				}
				owner.terminalId = ReaderProtocol.extractId(resultData);
				owner.extraData = ReaderProtocol.extractSerial(resultData);
				owner.payloadBytes = ReaderProtocol.extractStatusByte(resultData);

				DeviceLog.log("SENTER.DEVICE_LOG", "server round ok:" + ByteUtils.toHexString(owner.cardSerial));
				DeviceLog.log("SENTER.DEVICE_LOG", "otgDeviceAES ok");
				DeviceLog.log("SENTER.DEVICE_LOG", "getCard ok:" + ByteUtils.toHexString(owner.payloadBytes));

				// A false return from prepareHandshakePacket is treated as failure;
				// owner.handshakePacket is sent over the socket only after it returns true.
				if (!owner.prepareHandshakePacket()) {
					if (owner.cardReader != null) {
						owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
					}
					DeviceMediator2.handler.sendEmptyMessage(10002);
					return;
				}
				// If socket.send returns false, nothing is posted here. Because decrypted is still
				// null on this path, the image check is skipped and the method simply ends.
				if (owner.socket.send(owner.handshakePacket)) {
					if (owner.cardReader != null) {
						owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
					}
					DeviceMediator2.handler.sendEmptyMessage(90000001);
					return;
				}
			} else {
				// The decrypted result is matched on bytes 2 and 3, and for some kinds on further
				// bytes, by the chain of branches below.
				decrypted = owner.decryptResponse(data);
				DeviceLog.log("SENTER.DEVICE_LOG", "解密数据:" + ByteUtils.toHexString(decrypted));
				// An error response forwards extractPayloadLength(decrypted) to the reader and
				// posts 10003 with the byte at index 18 as its object, so this path reads at least
				// 19 bytes of the decrypted frame.
				if (ReaderProtocol.checkErrorResponse(decrypted)) {
					DeviceLog.log("SENTER.STAGE_LOG", "sam error----");
					if (owner.cardReader != null) {
						owner.cardReader.send(ReaderProtocol.extractPayloadLength(decrypted));
					}
					Message cardData0 = new Message();
					cardData0.what = 10003;
					cardData0.obj = decrypted[18];
					DeviceMediator2.handler.sendMessage(cardData0);
					return;
				}
				// Byte 8 splits the 0x03 0x20 kind. A value of 0x01 runs the four-command card
				// sequence here, 0x00 is handled in the final else and posts 90000008, and any
				// other value produces no reply.
				if (decrypted[2] == (byte) 0x03 && decrypted[3] == (byte) 0x20
						&& decrypted[8] == (byte) 0x01) {
					DeviceLog.log("SENTER.DEVICE_LOG", "03 32");
					// Four commands follow in a fixed order: halt, read, select and verify. Each
					// is wrapped by wrapWithLength, sent and answered before the next. A failed
					// send or a status error at any step sends blockWriteCommand, posts 10002 and
					// skips the rest.
					owner.errorCode = 248;
					if (owner.cardReader != null) {
						owner.errorCode = owner.cardReader
								.send(ReaderProtocol.wrapWithLength(ReaderProtocol.haltCommand));
					}
					if (owner.errorCode == 248) {
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
					byte[] contentsF = ReaderProtocol.readResponse(owner.cardReader);
					if (owner.isStatusError(contentsF)) {
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
					owner.errorCode = 248;
					if (owner.cardReader != null) {
						owner.errorCode = owner.cardReader.send(ReaderProtocol.wrapWithLength(ReaderProtocol.readCommand));
					}
					if (owner.errorCode == 248) {
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
					byte[] contentsE = ReaderProtocol.readResponse(owner.cardReader);
					if (owner.isStatusError(contentsE)) {
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
					owner.errorCode = 248;
					if (owner.cardReader != null) {
						owner.errorCode = owner.cardReader.send(ReaderProtocol
								.wrapWithLength(ReaderProtocol.selectCommand));
					}
					if (owner.errorCode == 248) {
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
					byte[] contentsD = ReaderProtocol.readResponse(owner.cardReader);
					if (owner.isStatusError(contentsD)) {
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
					owner.errorCode = 248;
					if (owner.cardReader != null) {
						owner.errorCode = owner.cardReader.send(ReaderProtocol
								.wrapWithLength(ReaderProtocol.verifyCommand));
					}
					if (owner.errorCode == 248) {
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
					byte[] contentsG = ReaderProtocol.readResponse(owner.cardReader);
					if (owner.isStatusError(contentsG)) {
						owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
					// Catches a null answer that isStatusError let through. It is reported as
					// 10002 carrying the text card error before any answer is trimmed.
					if (contentsF == null || contentsE == null || contentsD == null || contentsG == null) {
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
						}
						Message cardData0 = new Message();
						cardData0.what = 10002;
						cardData0.obj = "card error";
						DeviceMediator2.handler.sendMessage(cardData0);
						return;
					}
					// ivBytes stays on owner until a later image frame, where toAscii turns it
					// into identityCard.DN.
					owner.ivBytes = ReaderProtocol.extractBlock16(contentsG);
					byte[] rcvBytesF = ReaderProtocol.trimToLength(contentsF);
					byte[] rcvBytesE = ReaderProtocol.trimToLength(contentsE);
					byte[] rcvBytesD = ReaderProtocol.trimToLength(contentsD);
					byte[] rcvBytesG = ReaderProtocol.trimToLength(contentsG);
					// The trimmed answers are joined in the order they were sent (halt, read,
					// select, verify) and encrypted under tag 1000 with owner.aesKey.
					byte[] result = ReaderProtocol.encryptFrame("1000",
							ByteUtils.concat(ByteUtils.concat(rcvBytesF, rcvBytesE),
							ByteUtils.concat(rcvBytesD, rcvBytesG)), owner.aesKey, owner.aesUtils);
					if (owner.socket.send(result)) {
						owner.errorCode = owner.cardReader
								.send(ReaderProtocol.blockWriteCommand);
						DeviceMediator2.handler.sendEmptyMessage(90000001);
						return;
					}
				} else if (decrypted[2] == (byte) 0x11 && decrypted[3] == (byte) 0x30) {
					// Takes the bytes from offset 13 up to, but not including, the last two. A
					// 35-byte frame gives 20 bytes, the most the request can hold; a frame shorter
					// than 15 bytes makes copyOfRange throw.
					byte[] replaceData0 = Arrays.copyOfRange(decrypted, 13,
							decrypted.length - 2);
					DeviceLog.log("SENTER.DEVICE_LOG", "recv数据:"
							+ ByteUtils.toHexString(replaceData0));
					// Fixed 34-byte request whose first byte equals its own length; every byte not
					// assigned below stays zero.
					byte[] cardData0 = new byte[34];
					cardData0[0] = 34;
					cardData0[2] = (byte) 0xaa;
					cardData0[3] = (byte) 0xaa;
					cardData0[4] = (byte) 0xaa;
					cardData0[5] = (byte) 150;
					cardData0[6] = 105;
					cardData0[8] = 25;
					cardData0[9] = 2;
					cardData0[11] = (byte) 255;
					cardData0[12] = (byte) 0xa3;
					cardData0[13] = (byte) 0x13;
					cardData0[14] = (byte) 0x01;
					cardData0[15] = (byte) 0x07;
					cardData0[16] = (byte) 0x10;
					cardData0[17] = (byte) 0x11;
					cardData0[18] = (byte) 0x22;
					cardData0[19] = (byte) 0x33;
					cardData0[20] = (byte) 0x44;
					cardData0[21] = (byte) 0x55;
					cardData0[22] = (byte) 0x66;
					cardData0[23] = (byte) 0x77;
					cardData0[24] = (byte) 0x88;
					cardData0[25] = (byte) 0x11;
					cardData0[26] = (byte) 0x22;
					cardData0[27] = (byte) 0x33;
					cardData0[28] = (byte) 0x44;
					cardData0[29] = (byte) 0x55;
					cardData0[30] = (byte) 0x66;
					cardData0[31] = (byte) 0x77;
					cardData0[32] = (byte) 0x88;
					// the received data overwrites the frame from offset 14 on
					if (replaceData0.length > cardData0.length - 14) {
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
					// Only replaceData0.length bytes from offset 14 are replaced. With 8 received
					// bytes, offsets 22 to 32 keep their preset values and offset 33 stays zero.
					System.arraycopy(replaceData0, 0, cardData0, 14,
							replaceData0.length);
					DeviceLog.log("SENTER.DEVICE_LOG", "replace数据:"
							+ ByteUtils.toHexString(cardData0));

					owner.errorCode = 248;
					if (owner.cardReader != null) {
						owner.errorCode = owner.cardReader.send(cardData0);
					}
					if (owner.errorCode == 248) {
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
					byte[] contentsC = ReaderProtocol.readResponse(owner.cardReader);
					if (owner.isStatusError(contentsC)) {
						owner.errorCode = owner.cardReader
								.send(ReaderProtocol.blockWriteCommand);
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
					DeviceLog.log("SENTER.DEVICE_LOG", "return数据:"
							+ ByteUtils.toHexString(contentsC));
					// Takes the 35 bytes at offsets 4 to 38 of the reader's answer. copyOfRange
					// pads with zeros when the answer is shorter than 39 bytes and throws when it
					// is shorter than 4.
					byte[] buffer3D = Arrays
							.copyOfRange(contentsC, 4, 39);
					DeviceLog.log("SENTER.DEVICE_LOG", "return数据1:"
							+ ByteUtils.toHexString(buffer3D));
					// 48-byte template. The arraycopy below writes the 35 taken bytes over offsets
					// 12 to 46, so of the preset values only offsets 0 to 11 and the zero at 47
					// remain.
					byte[] buffer30 = new byte[48];
					buffer30[0] = 0x00;
					buffer30[1] = (byte) 0xaa;
					buffer30[2] = (byte) 0xaa;
					buffer30[3] = (byte) 0xaa;
					buffer30[4] = (byte) 0x96;
					buffer30[5] = 0x69;
					buffer30[6] = 0x00;
					buffer30[7] = 0x28;
					buffer30[8] = (byte) 0xff;
					buffer30[9] = 0x02;
					buffer30[10] = (byte) 0xa3;
					buffer30[11] = 0x23;
					buffer30[12] = 0x01;
					buffer30[13] = 0x00;
					buffer30[14] = 0x20;
					buffer30[15] = 0x11;
					buffer30[16] = 0x22;
					buffer30[17] = 0x33;
					buffer30[18] = 0x44;
					buffer30[19] = 0x55;
					buffer30[20] = 0x66;
					buffer30[21] = 0x77;
					buffer30[22] = (byte) 0x88;
					buffer30[23] = 0x11;
					buffer30[24] = 0x22;
					buffer30[25] = 0x33;
					buffer30[26] = 0x44;
					buffer30[27] = 0x55;
					buffer30[28] = 0x66;
					buffer30[29] = 0x77;
					buffer30[30] = (byte) 0x88;
					buffer30[31] = 0x11;
					buffer30[32] = 0x22;
					buffer30[33] = 0x33;
					buffer30[34] = 0x44;
					buffer30[35] = 0x55;
					buffer30[36] = 0x66;
					buffer30[37] = 0x77;
					buffer30[38] = (byte) 0x88;
					buffer30[39] = 0x11;
					buffer30[40] = 0x22;
					buffer30[41] = 0x33;
					buffer30[42] = 0x44;
					buffer30[43] = 0x55;
					buffer30[44] = 0x66;
					buffer30[45] = 0x77;
					buffer30[46] = (byte) 0x88;
					System.arraycopy(buffer3D, 0, buffer30, 12,
							buffer3D.length);
					// Encrypted under tag 3012; on this path a null socket is checked before use
					// and answered with 10003.
					byte[] result = ReaderProtocol.encryptFrame("3012",
							buffer30, owner.aesKey, owner.aesUtils);
					if (owner.socket == null) {
						owner.errorCode = owner.cardReader
								.send(ReaderProtocol.blockWriteCommand);
						DeviceMediator2.handler.sendEmptyMessage(10003);
						return;
					}
					if (owner.socket.send(result)) {
						owner.errorCode = owner.cardReader
								.send(ReaderProtocol.blockWriteCommand);
						DeviceMediator2.handler.sendEmptyMessage(90000001);
						return;
					}
				} else if (decrypted[2] == (byte) 0x02 && decrypted[3] == (byte) 0x10) {
					// Bytes 11 and 12 pick the sub-command. 00 88 forwards the frame to the
					// reader, 00 84 sends challengeCommand, and 00 82 runs the hasSam file check.
					// Any other pair falls through with no reply.
					DeviceLog.log("SENTER.DEVICE_LOG", String.format("%02x,%02x", decrypted[11], decrypted[12]));
					if (decrypted[11] == (byte) 0x00 && decrypted[12] == (byte) 0x88) {

						// Times the reader send with System.nanoTime. The log shows whole
						// milliseconds and then the leftover nanoseconds, so 12,345,678 ns prints
						// as 12ms :345678.
						Long before = System.nanoTime();
						owner.errorCode = 248;
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.extractPayloadLength(decrypted));
						}
						Long after = System.nanoTime();
						DeviceLog.log("蓝牙操作时间", (after - before) / 1000000
								+ "ms :" + (after - before) % 1000000);

						if (owner.errorCode == 248) {
							if (owner.cardReader != null) {
								owner.errorCode = owner.cardReader
										.send(ReaderProtocol.blockWriteCommand);
							}
							DeviceMediator2.handler.sendEmptyMessage(10002);
							return;
						}
						byte[] contentsC = ReaderProtocol
								.readResponse(owner.cardReader);
						if (owner.isStatusError(contentsC)) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
							DeviceMediator2.handler.sendEmptyMessage(10002);
							return;
						}

						if (contentsC == null) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
							Message cardData0 = new Message();
							cardData0.what = 10002;
							cardData0.obj = "card error";
							DeviceMediator2.handler.sendMessage(cardData0);
							return;
						}
						byte[] revbuf = ReaderProtocol.trimToLength(contentsC);
						DeviceLog.log("SENTER.DEVICE_LOG", "send 123123:"
								+ ByteUtils.toHexString(revbuf));

						// This reply uses encryptPacket rather than encryptFrame, with tag 1001,
						// on the trimmed reader answer.
						byte[] result = ReaderProtocol.encryptPacket("1001",
								revbuf, owner.aesKey, owner.aesUtils);
						Long t1 = System.nanoTime();
						if (owner.socket == null) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
							DeviceMediator2.handler.sendEmptyMessage(10003);
							return;
						}
						// The send result is stored first so that the logged network time covers
						// only the socket send.
						boolean sent = owner.socket.send(result);
						Long t2 = System.nanoTime();
						DeviceLog
								.log("网络操作时间", (t2 - t1) / 1000000 + "ms :"
										+ (t2 - t1) % 1000000);
						if (sent) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
							DeviceMediator2.handler.sendEmptyMessage(90000001);
							return;
						}
					} else if (decrypted[11] == (byte) 0x00 && decrypted[12] == (byte) 0x84) {
						// challengeCommand is sent as stored, without wrapWithLength, and its
						// result is checked against 248 like the wrapped sends.
						owner.errorCode = owner.cardReader
								.send(ReaderProtocol.challengeCommand);
						if (owner.errorCode == 248) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
							DeviceMediator2.handler.sendEmptyMessage(10002);
							return;
						}
						byte[] contentsB = ReaderProtocol
								.readResponse(owner.cardReader);
						if (owner.isStatusError(contentsB)) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
							DeviceMediator2.handler.sendEmptyMessage(10002);
							return;
						}
						// A null answer sends and posts nothing here.
						if (contentsB != null) {
							byte[] result = ReaderProtocol.encryptPacket(
									"1001", ReaderProtocol.trimToLength(contentsB),
									owner.aesKey, owner.aesUtils);
							if (owner.socket == null) {
								owner.errorCode = owner.cardReader
										.send(ReaderProtocol.blockWriteCommand);
								DeviceMediator2.handler.sendEmptyMessage(10003);
								return;
							}
							if (owner.socket.send(result)) {
								if (owner.cardReader != null) {
									owner.errorCode = owner.cardReader
											.send(ReaderProtocol.blockWriteCommand);
								}
								DeviceMediator2.handler.sendEmptyMessage(90000001);
								return;
							}
						}
					} else if (decrypted[11] == (byte) 0x00 && decrypted[12] == (byte) 0x82) {
						// preset status used when the SAM file was already read
						byte[] samResponse = new byte[3];
						// The preset 0x90 0x00 0x00 turns into the hex text 900000, the same
						// pattern the check below looks for in a real reader answer.
						samResponse[0] = (byte) 0x90;
						// hasSam stays true across frames once set, so the reader exchange and
						// readFile run only until one read has succeeded.
						if (!owner.hasSam) {
							owner.errorCode = 248;
							if (owner.cardReader != null) {
								owner.errorCode = owner.cardReader
										.send(ReaderProtocol.extractPayloadLength(decrypted));
							}
							if (owner.errorCode == 248) {
								if (owner.cardReader != null) {
									owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
								}
								DeviceMediator2.handler.sendEmptyMessage(10002);
								return;
							}
							samResponse = ReaderProtocol
									.readResponse(owner.cardReader);
							if (owner.isStatusError(samResponse)) {
								owner.errorCode = owner.cardReader
										.send(ReaderProtocol.blockWriteCommand);
								DeviceMediator2.handler.sendEmptyMessage(10002);
								return;
							}
						}
						ByteUtils.toHexString(samResponse);
						// The file is read only when the reader's answer contains 900000 anywhere
						// in its hex form and no earlier read has succeeded. Any exception from
						// the read counts as a failed read.
						if (ByteUtils.toHexString(samResponse).indexOf("900000") >= 0
								&& !owner.hasSam) {
							try {
								owner.hasSam = new FileReader(
										owner.cardReader).readFile();
							} catch (Exception e) {
								e.printStackTrace();
								owner.hasSam = false;
								DeviceLog.log("SENTER.DEVICE_LOG",
										"err call");
							}
							DeviceLog.log("SENTER.DEVICE_LOG", "读文件结果:"
									+ owner.hasSam);
						}
						if (!owner.hasSam) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
							DeviceMediator2.handler.sendEmptyMessage(10002);
							return;
						}
						// samFailed is set by the 0x07 0x30 and 0x09 0x30 frames. When set, the
						// receive(0) reply is skipped and nothing is posted.
						if (!owner.samFailed) {
							try {
								// This kind uses receive(0), and the next three kinds use
								// receive(1), receive(2) and receive(3). Each reply is encrypted
								// under its own tag: 3002, 3004, 3006 and 3008.
								byte[] result = ReaderProtocol.encryptFrame("3002",
										owner.cardReader.receive(0), owner.aesKey,
										owner.aesUtils);
								if (owner.socket.send(result)) {
									owner.errorCode = owner.cardReader
											.send(ReaderProtocol.blockWriteCommand);
									DeviceMediator2.handler.sendEmptyMessage(90000001);
									return;
								}
							} catch (Exception e2) {
								e2.printStackTrace();
								owner.errorCode = owner.cardReader
										.send(ReaderProtocol.blockWriteCommand);
								DeviceMediator2.handler.sendEmptyMessage(10002);
								return;
							}
						}
					}
				} else if (decrypted[2] == (byte) 0x03 && decrypted[3] == (byte) 0x30) {
					DeviceLog.log("SENTER.DEVICE_LOG", "6011");
					try {
						byte[] result = ReaderProtocol.encryptFrame("3004",
								owner.cardReader.receive(1), owner.aesKey,
								owner.aesUtils);
						if (owner.socket.send(result)) {
							owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
							DeviceMediator2.handler.sendEmptyMessage(90000001);
							return;
						}
					} catch (Exception e2) {
						e2.printStackTrace();
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
				} else if (decrypted[2] == (byte) 0x05 && decrypted[3] == 0x30) {
					DeviceLog.log("SENTER.DEVICE_LOG", "6012");
					try {
						byte[] result = ReaderProtocol.encryptFrame("3006",
								owner.cardReader.receive(2), owner.aesKey,
								owner.aesUtils);
						if (owner.socket.send(result)) {
							if (owner.cardReader != null) {
								owner.errorCode = owner.cardReader.send(
										ReaderProtocol.blockWriteCommand);
							}
							DeviceMediator2.handler.sendEmptyMessage(90000001);
							return;
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
				} else if (decrypted[2] == (byte) 0x07 && decrypted[3] == (byte) 0x30) {
					DeviceLog.log("SENTER.DEVICE_LOG", "6013");
					try {
						byte[] bf = owner.cardReader.receive(3);
						// An answer from receive(3) with no non-zero byte, as judged by
						// hasNonZero, sets samFailed. It then sends a frame built from ackCommand
						// and uidReadCommand instead of the 3008 reply.
						if (ReaderProtocol.hasNonZero(bf)) {
							byte[] result = ReaderProtocol.encryptFrame("3008",
									bf, owner.aesKey,
									owner.aesUtils);
							// This path posts 90000001 without first sending blockWriteCommand to
							// the reader.
							if (owner.socket.send(result)) {
								DeviceMediator2.handler.sendEmptyMessage(90000001);
								return;
							}
						} else {
							owner.samFailed = true;
							owner.encryptedPacket = ReaderProtocol.buildEncryptedFrame(owner.aesUtils, owner.aesKey,
									ReaderProtocol.ackCommand, ReaderProtocol.uidReadCommand);
							if (owner.socket == null) {
								owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
								DeviceMediator2.handler.sendEmptyMessage(90000001);
								return;
							}
							if (owner.socket.send(owner.encryptedPacket)) {
								owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
								DeviceMediator2.handler.sendEmptyMessage(90000001);
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader
									.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(10002);
						return;
					}
				} else if (decrypted[2] == 0x09 && decrypted[3] == 0x30) {
					DeviceLog.log("SENTER.DEVICE_LOG", "6021");
					// Sets samFailed and sends the same ackCommand and uidReadCommand frame as the
					// all-zero case above, but without checking any reader answer first.
					owner.samFailed = true;
					owner.encryptedPacket = ReaderProtocol.buildEncryptedFrame(owner.aesUtils, owner.aesKey,
							ReaderProtocol.ackCommand, ReaderProtocol.uidReadCommand);
					if (owner.socket.send(owner.encryptedPacket)) {
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
						}
						DeviceMediator2.handler.sendEmptyMessage(90000001);
						return;
					}
				} else {
					if (decrypted[2] == (byte) 0x03 && decrypted[3] == (byte) 0x20 && decrypted[8] == (byte) 0x00) {
						// The 90000008 message is posted before blockWriteCommand is sent.
						DeviceMediator2.handler.sendEmptyMessage(90000008);
						if (owner.cardReader != null) {
							owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
						}
						return;
					}
					// The 0x05 0x10 frame only stores its text and posts nothing; the text becomes
					// identityCard.SAMID on a later image frame.
					if (decrypted[2] == (byte) 0x05 && decrypted[3] == (byte) 0x10) {
						owner.errorMessage = ReaderProtocol.extractText(decrypted);
					}
				}
			}
			// only the frame with the card image is longer than 1024 bytes
			if (decrypted != null && decrypted.length > 1024) {
				// Reached only when the branch above did not return: the 0x05 0x10 kind, unmatched
				// kinds, and any socket.send that returned false. Both timer calls run before the
				// frame is parsed.
				owner.resetImageTimer(50);
				DeviceLog.log("SENTER.DEVICE_LOG", String.format("isImageResult order_times= %d", owner.orderTimes));
				owner.resetReceiveTimer(false);

				// 处理返回数据
				byte[] overallFrame = ReaderProtocol.extractDataBytes(decrypted);
				// The reassembled frame must hold the 14-byte header read next, so a null or
				// shorter result is rejected with 10002.
				byte[] parsedFrame = ReaderProtocol.reassembleChunks(overallFrame);
				if (parsedFrame == null || parsedFrame.length < 14) {
					if (owner.cardReader != null) {
						owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
					}
					DeviceMediator2.handler.sendEmptyMessage(10002);
					return;
				}
				// Each length is two big-endian bytes with a signed high byte. 0x01 0x00 gives
				// 256, while a high byte of 0x80 or above makes the value negative and the frame
				// is refused.
				int textLength = parsedFrame[10];
				textLength <<= 8;
				textLength += parsedFrame[11] & 0xFF;

				int imageLength = parsedFrame[12];
				imageLength <<= 8;
				imageLength += parsedFrame[13] & 0xFF;
				// The frame holds a 14-byte header, textLength bytes of text, then imageLength
				// plus one bytes of image. With text 256 and image 1024, the frame needs at least
				// 1295 bytes.
				if (textLength < 0 || imageLength < 0
						|| (long) textLength + 14 + imageLength + 1 > parsedFrame.length) {
					if (owner.cardReader != null) {
						owner.errorCode = owner.cardReader.send(ReaderProtocol.blockWriteCommand);
					}
					DeviceMediator2.handler.sendEmptyMessage(10002);
					return;
				}

				// DN and SAMID come from owner state set by earlier frames, not from this frame.
				IdentityCard identityCard = ReaderProtocol.parseIdentityCard(parsedFrame);
				identityCard.DN = ByteUtils.toAscii(owner.ivBytes);
				identityCard.SAMID = owner.errorMessage;

				identityCard.originalBytes = parsedFrame;
				// Base64.DEFAULT inserts line breaks into the encoded string.
				identityCard.originalString = Base64.encodeToString(parsedFrame, Base64.DEFAULT);

				owner.finishImageRead();

				// Copies the imageLength plus one bytes that follow the text; with text 256 and
				// image 1024 these are offsets 270 to 1294.
				byte[] payloadFrame = new byte[imageLength + 1];
				System.arraycopy(parsedFrame, textLength + 14,
						payloadFrame, 0, imageLength + 1);
				ByteUtils.concat(ByteUtils.concat(new byte[]{0x00, 0x20}, ByteUtils.intToBytes(imageLength)), payloadFrame);
				// a five byte 0xaa marker after the image is followed by a 32 byte check code
				int siginStart = textLength + 14 + imageLength + 1;
				if (parsedFrame.length < siginStart + 5 + 32 || (parsedFrame[siginStart] != (byte) 0xaa
						|| parsedFrame[siginStart + 1] != (byte) 0xaa
						|| parsedFrame[siginStart + 2] != (byte) 0xaa
						|| parsedFrame[siginStart + 3] != (byte) 0xaa
						|| parsedFrame[siginStart + 4] != (byte) 0xaa)) {
					identityCard.checkcode = "";
				} else {
					byte[] t2 = new byte[32];
					System.arraycopy(parsedFrame, siginStart + 5, t2, 0, 32);
					// new String decodes the 32 bytes with the platform default charset.
					String t = new String(t2);
					identityCard.checkcode = t;
				}

				// The card is posted as 30000003 before the image bytes go to resPackFrame. The
				// reader then gets finishCommand, and onCardReadFinished runs last.
				Message cardData1 = new Message();
				cardData1.what = 30000003;
				cardData1.obj = identityCard;
				DeviceMediator2.handler.sendMessage(cardData1);

				owner.resPackFrame(payloadFrame);
				DeviceLog.log("SENTER.DEVICE_LOG", ">1024");
				if (owner.cardReader != null) {
					owner.cardReader.send(ReaderProtocol.finishCommand);
				}
				owner.onCardReadFinished();
			}
		}
	}
}
