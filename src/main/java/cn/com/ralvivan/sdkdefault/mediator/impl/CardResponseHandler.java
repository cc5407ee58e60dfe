/*
 * Handles card-reader frames from the serial port. Each incoming frame is classified by its
 * leading bytes. The handler answers by writing the next command to reader.deviceId, relaying
 * encrypted results through reader.socket, and posting an outcome code to the static
 * SerialPortCardReader.handler. All state lives in the shared SerialPortCardReader, so the branch
 * handling one frame relies on fields stored while earlier frames were handled, such as
 * encryptedPacket, ivBytes, hasSam, samFailed and errorMessage. Frames longer than 1024 bytes are
 * decoded into an IdentityCard, after which the card is closed and reading restarts. Nearly every
 * exit first writes ReaderProtocol.blockWriteCommand to the device, whether the step succeeded or
 * not.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import android_serialport_api.ByteUtils;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.ReaderProtocol;
import cn.com.ralvivan.sdkdefault.listener.DataListener;

import java.io.IOException;
import java.util.Arrays;

/**
 * Handles frames received from the serial port card reader.
 */
final class CardResponseHandler implements DataListener {

    /**
     * The one SerialPortCardReader whose fields this handler reads and writes; every branch keeps
     * its state there rather than in this class, so the handler itself holds nothing between
     * frames.
     */
    private SerialPortCardReader reader;

    /**
     * Binds the handler to its reader; nothing is written to the device or posted until
     * onDataReceived is called with a frame.
     */
    CardResponseHandler(SerialPortCardReader reader) {
        this.reader = reader;
    }

    /**
     * Processes one received frame to completion on the calling thread, including any follow-up
     * command and reply exchanges with the device. It usually ends by posting one outcome message.
     * Raw must hold at least four bytes unless it is the three-byte FF FF FF frame or passes
     * isOkResponse, because raw[2] and raw[3] are read on the remaining path.
     */
    @Override
    public final void onDataReceived(byte[] raw) {
        byte[] frame = null;
        // Raised on every frame; only the large-frame branch lowers it again, so it stays true
        // after any frame that does not decode a card.
        reader.isDisPlay = true;

        // A frame of exactly three 0xFF bytes is handled before any other check: the device gets
        // the block write command and 10002 is posted. A longer frame that merely starts with FF
        // FF FF does not match, because the length must be exactly 3.
        if (raw.length == 3 && raw[0] == (byte) 0xFF && raw[1] == (byte) 0xFF && raw[2] == (byte) 0xFF) {
            Log.e("SENTER.DEVICE_LOG",
                    "ff ff ff ");
            // Writes are skipped when no device is open, but the outcome message below is still
            // posted, so the handler hears about the frame either way.
            if (reader.deviceId != null) {
                try {

                    // This same blockWriteCommand write closes nearly every path in this method,
                    // successful or not; an IOException from it is only printed and never changes
                    // which message is posted.
                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Outcomes go through the static SerialPortCardReader.handler as android.os.Message
            // codes, so they are delivered on that Handler's Looper thread rather than on the
            // thread calling onDataReceived.
            SerialPortCardReader.handler.sendEmptyMessage(10002);
            return;
        }

        // A frame accepted by isOkResponse is forwarded as data without any device write and
        // without reaching the large-frame check, because frame stays null on this path.
        if (ReaderProtocol.isOkResponse(raw)) {
            byte[] block;
            // Drops the first six bytes: a 20-byte frame yields a 14-byte block, a six-byte frame
            // an empty one, and a shorter frame makes copyOfRange throw because the start index
            // exceeds the length.
            block = Arrays.copyOfRange(raw, 6, raw.length);
            Message msg = new Message();
            msg.what = 40000004;

            // The receiver of 40000004 gets the copied array, not raw itself.
            msg.obj = block;
            SerialPortCardReader.handler.sendMessage(msg);
        } else {
            // Bytes 2 and 3 of raw select the handshake frame; every other frame goes through
            // parseResponse and is dispatched on the parsed bytes instead.
            if (raw[2] == 0x01 && raw[3] == 0x20) {

                // Decrypts the frame with reader.rsaUtils; a null result aborts with 10003 rather
                // than 10002.
                byte[] decrypted = ReaderProtocol.decryptRsaPayload(raw, reader.rsaUtils);
                if (decrypted == null) {
                    if (reader.deviceId != null) {
                        try {

                            reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                    }
                    SerialPortCardReader.handler.sendEmptyMessage(10003);

                } else {

                    // The decrypted payload is split in two. Its body becomes
                    // reader.encryptedPacket, which every later encryptFrame, encryptPacket and
                    // buildEncryptedFrame call in this method receives. Its header becomes
                    // reader.terminalId, from which the auth frame is built. Branches run for
                    // later frames therefore use the values stored here.
                    reader.encryptedPacket = ReaderProtocol.bodyBytes(decrypted);
                    reader.terminalId = ReaderProtocol.headerBytes(decrypted);

                    byte[] authFrame = ReaderProtocol.buildAuthFrame(reader.terminalId);
                    Log.e("SENTER.DEVICE_LOG",
                            "Serialport write:" + ByteUtils.toHexString(authFrame));
                    // If writing the auth frame fails, the block write is still attempted and the
                    // method returns with 10002 before any reply is fetched.
                    try {
                        if (reader.deviceId != null)
                        reader.deviceId.write(authFrame);
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {

                            if (reader.deviceId != null)
                            reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        SerialPortCardReader.handler.sendEmptyMessage(10002);
                        return;
                    }
                    // Takes the next payload through reader.context after the write, and
                    // hasCardFailed decides whether it counts as a failure; on failure the block
                    // write and 10002 end the method. This write, fetch and check pattern repeats
                    // for every command sent below.
                    byte[] cardReceiver = ReaderProtocol.extractPayload(reader.context);
                    if (reader.hasCardFailed(cardReceiver)) {
                        if (reader.deviceId != null) {
                            try {

                                reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                            } catch (IOException e) {

                                e.printStackTrace();
                            }
                        }
                        SerialPortCardReader.handler.sendEmptyMessage(10002);
                        return;
                    }
                    // The three extracted parts of the reply are stored on the reader before
                    // verifyCardSignal is called.
                    reader.hasSamFile = ReaderProtocol.extractId(cardReceiver);
                    reader.payloadBytes = ReaderProtocol.extractSerial(cardReceiver);
                    reader.cardStatusCode = ReaderProtocol.extractStatusByte(cardReceiver);
                    // On a passing check reader.cardSerial is sent over the socket, and a true
                    // result from send leads to the block write and 90000001; a failing check ends
                    // with the block write and 10002.
                    if (reader.verifyCardSignal()) {
                        if (reader.socket.send(reader.cardSerial)) {
                            if (reader.deviceId != null) {
                                try {
                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                                } catch (IOException e) {

                                    e.printStackTrace();
                                }
                            }
                            SerialPortCardReader.handler.sendEmptyMessage(90000001);

                        }
                    } else {
                        if (reader.deviceId != null) {
                            try {

                                reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                            } catch (IOException e) {

                                e.printStackTrace();
                            }
                        }
                        SerialPortCardReader.handler.sendEmptyMessage(10002);
                    }
                }
            } else {
                // parseResponse yields the frame that all remaining branches index. Bytes 2 and 3
                // pick the branch, and byte 8 or bytes 11 and 12 refine it. Any branch that does
                // not return falls through to the large-frame check after this if-chain.
                frame = reader.parseResponse(raw);
                // On an error frame the bytes from extractPayloadLength(frame) are written back to
                // the device instead of the block write command. Byte 18 of the frame is passed
                // with 10003, autoboxed to a Byte in msg.obj.
                if (ReaderProtocol.checkErrorResponse(frame)) {

                    if (reader.deviceId != null) {
                        try {
                            reader.deviceId.write(ReaderProtocol.extractPayloadLength(frame));

                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                    }
                    Message msg = new Message();
                    msg.what = 10003;
                    msg.obj = frame[18];
                    SerialPortCardReader.handler.sendMessage(msg);
                    return;

                } else {
                    // Byte 8 separates this case from the 0x03 0x20 frame with byte 8 equal to
                    // 0x00 further down. Here four length-wrapped commands, halt, read, select and
                    // auth, are sent in that order, and each reply is fetched and checked before
                    // the next command is written.
                    if (frame[2] == 0x03 && frame[3] == 0x20 && frame[8] == (byte) 0x01) {

                        DeviceLog.log("SENTER.DEVICE_LOG", "03 32");

                        // An IOException from any of these four writes ends the method with the
                        // block write and 10002; the reply is never fetched for a command that
                        // failed to go out.
                        try {
                            if (reader.deviceId != null) {
                                Log.e("SENTER.DEVICE_LOG",
                                        "serial write:" + ByteUtils.toHexString(ReaderProtocol.wrapWithLength(ReaderProtocol.haltCommand)));
                                reader.deviceId.write(ReaderProtocol.wrapWithLength(ReaderProtocol.haltCommand));

                            }
                        } catch (IOException e) {
                            e.printStackTrace();

                            try {

                                if (reader.deviceId != null)
                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;
                        }

                        // Reply to the halt command, reused below as the first piece of the
                        // relayed data.
                        byte[] cardReceiver = ReaderProtocol.extractPayload(reader.context);
                        if (reader.hasCardFailed(cardReceiver)) {
                            if (reader.deviceId != null) {
                                try {

                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                                } catch (IOException e) {

                                    e.printStackTrace();
                                }
                            }

                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;
                        }
                        try {
                            if (reader.deviceId != null) {
                                Log.e("SENTER.DEVICE_LOG",
                                        "serial write:" + ByteUtils.toHexString(ReaderProtocol.wrapWithLength(ReaderProtocol.readCommand)));
                                reader.deviceId.write(ReaderProtocol.wrapWithLength(ReaderProtocol.readCommand));
                            }
                        } catch (IOException e) {

                            e.printStackTrace();
                            try {

                                if (reader.deviceId != null)
                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;

                        }
                        // Reply to the read command, the second piece concatenated below.
                        byte[] cardReceiver2 = ReaderProtocol.extractPayload(reader.context);
                        if (reader.hasCardFailed(cardReceiver2)) {
                            if (reader.deviceId != null) {
                                try {

                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;
                        }
                        try {
                            if (reader.deviceId != null) {
                                Log.e("SENTER.DEVICE_LOG",
                                        "serial write:" + ByteUtils.toHexString(ReaderProtocol.wrapWithLength(ReaderProtocol.selectCommand)));
                                reader.deviceId.write(ReaderProtocol.wrapWithLength(ReaderProtocol.selectCommand));
                            }
                        } catch (IOException e) {

                            e.printStackTrace();
                            try {

                                if (reader.deviceId != null)
                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;

                        }
                        // Reply to the select command, the third piece.
                        byte[] cardReceiver3 = ReaderProtocol.extractPayload(reader.context);
                        if (reader.hasCardFailed(cardReceiver3)) {
                            if (reader.deviceId != null) {
                                try {

                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;
                        }
                        try {
                            if (reader.deviceId != null) {
                                Log.e("SENTER.DEVICE_LOG",
                                        "serial write:" + ByteUtils.toHexString(ReaderProtocol.wrapWithLength(ReaderProtocol.authCommand)));
                                reader.deviceId.write(ReaderProtocol.wrapWithLength(ReaderProtocol.authCommand));
                            }
                        } catch (IOException e) {

                            e.printStackTrace();
                            try {

                                if (reader.deviceId != null)
                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;

                        }
                        // Reply to the auth command; besides being the last piece, its 16-byte
                        // block becomes reader.ivBytes.
                        byte[] cardReceiver4 = ReaderProtocol.extractPayload(reader.context);
                        if (reader.hasCardFailed(cardReceiver4)) {
                            if (reader.deviceId != null) {
                                try {

                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;
                        }


                        // All four replies must be non-null to be relayed; a null one leads to the
                        // else branch, which posts 10002 with the text card error in msg.obj
                        // rather than a bare code.
                        if (cardReceiver != null && cardReceiver2 != null && cardReceiver3 != null && cardReceiver4 != null) {
                            // ivBytes is stored before the relay so that the large-frame branch,
                            // run for a later frame, can copy it into identityCard.DN.
                            reader.ivBytes = ReaderProtocol.extractBlock16(cardReceiver4);
                            byte[] ss = ReaderProtocol.trimToLength(cardReceiver);
                            byte[] s33 = ReaderProtocol.trimToLength(cardReceiver2);
                            byte[] s44 = ReaderProtocol.trimToLength(cardReceiver3);
                            byte[] s55 = ReaderProtocol.trimToLength(cardReceiver4);
                            // Concatenates the trimmed replies in send order: halt, read, select,
                            // auth. With trimmed lengths of 10, 12, 8 and 20 bytes, cmdStr1 is 50
                            // bytes with the halt reply first. Changing the order changes what the
                            // tag 1000 frame carries.
                            byte[] cmdStr1 = ByteUtils.concat(ByteUtils.concat(ss, s33), ByteUtils.concat(s44, s55));
                            // Tag 1000 marks this relay; it is encrypted with
                            // reader.encryptedPacket from the handshake and reader.aesUtils.
                            byte[] encryptCommand = ReaderProtocol.encryptFrame("1000", cmdStr1, reader.encryptedPacket, reader.aesUtils);

                            // Only a successful send is followed by the block write and 90000001.
                            if (reader.socket.send(encryptCommand)) {
                                if (reader.deviceId != null) {
                                    try {

                                        reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                                    } catch (IOException e) {

                                        e.printStackTrace();
                                    }
                                }
                                SerialPortCardReader.handler.sendEmptyMessage(90000001);
                                return;
                            }
                        } else {
                            if (reader.deviceId != null) {
                                try {

                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            Message msg = new Message();
                            msg.what = 10002;
                            msg.obj = "card error";
                            SerialPortCardReader.handler.sendMessage(msg);
                            return;

                        }
                    } else if (frame[2] == 0x11 && frame[3] == 0x30) {
                        // Strips 13 leading and 2 trailing bytes, so a 30-byte frame gives a
                        // 15-byte idata.
                        byte[] idata = Arrays.copyOfRange(frame, 13, frame.length - 2);
                        DeviceLog.log("SENTER.DEVICE_LOG", "recv数据:" + ByteUtils.toHexString(idata));
                        // A 34-byte template; only bytes from index 14 onward are overwritten by
                        // idata, and the first 14 bytes and any bytes past the end of idata keep
                        // the values written here.
                        byte[] b = new byte[]{0x22,
                                0x00,
                                (byte) 0xAA,
                                (byte) 0xAA,
                                (byte) 0xAA,
                                (byte) 0x96,
                                0x69,
                                0x00,
                                0x19,
                                0x02,
                                0x00,
                                (byte) 0xff,
                                (byte) 0xA3,
                                0x13,
                                0x01,
                                0x07,
                                0x10,
                                0x11,
                                0x22,
                                0x33,
                                0x44,
                                0x55,
                                0x66,
                                0x77,
                                (byte) 0x88,
                                0x11,
                                0x22,
                                0x33,
                                0x44,
                                0x55,
                                0x66,
                                0x77,
                                (byte) 0x88,
                                0x00};
                        // idata lands at b[14], so it may hold at most 20 bytes, which means a
                        // frame of at most 35 bytes; a longer one makes arraycopy throw
                        // IndexOutOfBoundsException out of this method. A 15-byte idata fills
                        // b[14] to b[28] and leaves b[29] to b[33] as in the template.
                        System.arraycopy(idata, 0, b, 14, idata.length);
                        DeviceLog.log("SENTER.DEVICE_LOG", "replace数据:" + ByteUtils.toHexString(b));
                        try {

                            if (reader.deviceId != null) {
                                Log.e("SENTER.DEVICE_LOG",
                                        "serial write:" + ByteUtils.toHexString(b));
                                // Unlike the halt, read, select and auth commands, b is written as
                                // built, without wrapWithLength.
                                reader.deviceId.write(b);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;

                        }
                        // Reply to b; after the failure check its hex is logged and a slice of it
                        // is copied into the next frame.
                        byte[] return_p = ReaderProtocol.extractPayload(reader.context);
                        if (reader.hasCardFailed(return_p)) {
                            if (reader.deviceId != null) {
                                try {

                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;
                        }
                        DeviceLog.log("SENTER.DEVICE_LOG", "return数据:" + ByteUtils.toHexString(return_p));
                        // Takes indexes 4 to 38, always 35 bytes: copyOfRange pads with zeros when
                        // return_p has fewer than 39 bytes and throws when it has fewer than 4.
                        byte[] return_p1 = Arrays.copyOfRange(return_p, 4, 39);
                        DeviceLog.log("SENTER.DEVICE_LOG", "return数据1:" + ByteUtils.toHexString(return_p1));


                        // A 48-byte template whose first 12 bytes are kept and whose tail is
                        // replaced by the reply slice below.
                        byte[] head = new byte[]{0x00,
                                (byte) 0xAA,
                                (byte) 0xAA,
                                (byte) 0xAA,
                                (byte) 0x96,
                                0x69,
                                0x00,
                                0x28,
                                (byte) 0xff,
                                0x02,
                                (byte) 0xA3,
                                0x23,
                                0x01,
                                0x00,
                                0x20,
                                0x11,
                                0x22,
                                0x33,
                                0x44,
                                0x55,
                                0x66,
                                0x77,
                                (byte) 0x88,
                                0x11,
                                0x22,
                                0x33,
                                0x44,
                                0x55,
                                0x66,
                                0x77,
                                (byte) 0x88,
                                0x11,
                                0x22,
                                0x33,
                                0x44,
                                0x55,
                                0x66,
                                0x77,
                                (byte) 0x88,
                                0x11,
                                0x22,
                                0x33,
                                0x44,
                                0x55,
                                0x66,
                                0x77,
                                (byte) 0x88,
                                0x00};
                        // The 35-byte slice fills head[12] through head[46]; only head[47] of the
                        // tail keeps its template value.
                        System.arraycopy(return_p1, 0, head, 12, return_p1.length);

                        // Tag 3012 marks this relay; a null socket is checked before sending and
                        // is answered with 10003 instead of 10002.
                        byte[] sendHead = ReaderProtocol.encryptFrame("3012", head, reader.encryptedPacket, reader.aesUtils);

                        if (reader.socket == null) {

                            if (reader.deviceId != null) {
                                try {

                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            SerialPortCardReader.handler.sendEmptyMessage(10003);
                            return;
                        } else if (reader.socket.send(sendHead)) {
                            if (reader.deviceId != null) {
                                try {

                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            SerialPortCardReader.handler.sendEmptyMessage(90000001);
                            return;

                        }
                    } else if (frame[2] == 0x02 && frame[3] == 0x10) {
                        // Bytes 11 and 12 choose among three sub-cases, 0x00 0x88, 0x00 0x84 and
                        // 0x00 0x82; other values fall through to the large-frame check.
                        DeviceLog.log("SENTER.DEVICE_LOG", String.format("%02x,%02x", frame[11], frame[12]));
                        if (frame[11] == 0x00 && frame[12] == (byte) 0x88) {

                            System.nanoTime();

                            try {
                                if (reader.deviceId != null) {
                                    Log.e("SENTER.DEVICE_LOG",
                                            "Serial write:" + ByteUtils.toHexString(ReaderProtocol.extractPayloadLength(frame)));
                                    // The 0x88 case answers with bytes derived from the frame by
                                    // extractPayloadLength rather than with a fixed command.
                                    reader.deviceId.write(ReaderProtocol.extractPayloadLength(frame));
                                }
                            } catch (IOException e) {

                                e.printStackTrace();
                                try {

                                    if (reader.deviceId != null) {
                                        reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                    }
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }

                                SerialPortCardReader.handler.sendEmptyMessage(10002);
                                return;
                            }
                            byte[] cardReceiver = ReaderProtocol.extractPayload(reader.context);
                            if (reader.hasCardFailed(cardReceiver)) {
                                if (reader.deviceId != null) {
                                    try {

                                        reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                SerialPortCardReader.handler.sendEmptyMessage(10002);
                                return;
                            }
                            // A null reply that hasCardFailed let through is reported as 10002
                            // with the text card error.
                            if (cardReceiver == null) {
                                if (reader.deviceId != null) {
                                    try {

                                        reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Message msg = new Message();
                                msg.what = 10002;
                                msg.obj = "card error";
                                SerialPortCardReader.handler.sendMessage(msg);
                                return;
                            }
                            // The trimmed reply goes out with tag 1001 through encryptPacket, not
                            // encryptFrame as the 1000 and 300x relays use; the 0x84 case below
                            // sends its reply the same way.
                            byte[] s0 = ReaderProtocol.trimToLength(cardReceiver);
                            DeviceLog.log("SENTER.DEVICE_LOG", "send 123123:" + ByteUtils.toHexString(s0));
                            byte[] resultFram2 = ReaderProtocol.encryptPacket("1001", s0, reader.encryptedPacket, reader.aesUtils);
                            System.nanoTime();
                            // A missing socket is reported as 10003 after the block write,
                            // matching the 3012 relay.
                            if (reader.socket == null) {

                                if (reader.deviceId != null) {
                                    try {

                                        reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                SerialPortCardReader.handler.sendEmptyMessage(10003);

                                return;
                            }

                            if (reader.socket.send(resultFram2)) {
                                if (reader.deviceId != null) {
                                    try {

                                        reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                SerialPortCardReader.handler.sendEmptyMessage(90000001);
                                return;

                            }

                        } else if (frame[11] == 0x00 && frame[12] == (byte) 0x84) {

                            try {
                                if (reader.deviceId != null) {
                                    Log.e("SENTER.DEVICE_LOG",
                                            "Serial write:" + ByteUtils.toHexString(ReaderProtocol.blockReadCommand));
                                    // The 0x84 case sends the fixed blockReadCommand instead of
                                    // frame-derived bytes.
                                    reader.deviceId.write(ReaderProtocol.blockReadCommand);
                                }
                            } catch (IOException e) {

                                e.printStackTrace();
                                try {
                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }

                                SerialPortCardReader.handler.sendEmptyMessage(10002);
                                return;
                            }
                            byte[] cardReceiver = ReaderProtocol.extractPayload(reader.context);

                            if (reader.hasCardFailed(cardReceiver)) {
                                if (reader.deviceId != null) {
                                    try {

                                        reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                SerialPortCardReader.handler.sendEmptyMessage(10002);
                                return;
                            }

                            // When the reply is null nothing is relayed and no message is posted;
                            // control falls through to the large-frame check at the end of the
                            // method.
                            if (cardReceiver != null) {

                                byte[] resultFram3 = ReaderProtocol.encryptPacket("1001", ReaderProtocol.trimToLength(cardReceiver), reader.encryptedPacket, reader.aesUtils);

                                if (reader.socket == null) {
                                    if (reader.deviceId != null) {
                                        try {

                                            reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    SerialPortCardReader.handler.sendEmptyMessage(10003);

                                    return;
                                }

                                if (reader.socket.send(resultFram3)) {
                                    if (reader.deviceId != null) {
                                        try {

                                            reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    SerialPortCardReader.handler.sendEmptyMessage(90000001);
                                    return;

                                }
                            }
                        } else if (frame[11] == 0x00 && frame[12] == (byte) 0x82) {
                            // Defaults to a 0x90 status when the SAM has already been checked
                            byte[] s = new byte[3];
                            s[0] = (byte) 0x90;

                            // The device is queried only while hasSam is false, and its reply then
                            // replaces s. Once hasSam has become true, later 0x82 frames skip this
                            // exchange and go straight to the block 0 step.
                            if (!reader.hasSam) {
                                try {
                                    if (reader.deviceId != null) {
                                        Log.e("SENTER.DEVICE_LOG",
                                                "Serial write:" + ByteUtils.toHexString(ReaderProtocol.extractPayloadLength(frame)));
                                        reader.deviceId.write(ReaderProtocol.extractPayloadLength(frame));
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    if (reader.deviceId != null) {
                                        try {

                                            reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }

                                    SerialPortCardReader.handler.sendEmptyMessage(10002);
                                    return;
                                }
                                byte[] cardReceiver = ReaderProtocol.extractPayload(reader.context);

                                if (reader.hasCardFailed(cardReceiver)) {
                                    if (reader.deviceId != null) {
                                        try {

                                            reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    SerialPortCardReader.handler.sendEmptyMessage(10002);
                                    return;
                                }

                                s = cardReceiver;
                            }
                            ByteUtils.toHexString(s);

                            // checkSam is tried only when hasSam is still false and the hex form
                            // of s contains 900000, for example a reply ending 90 00 00. A reply
                            // without it leaves hasSam false, so the check below ends the method
                            // with 10002.
                            if (ByteUtils.toHexString(s).indexOf("900000") >= 0 && !reader.hasSam) {
                                try {
                                    // Any exception from checkSam is treated as a negative result
                                    // rather than propagated.
                                    reader.hasSam = reader.context.checkSam();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    reader.hasSam = false;
                                    DeviceLog.log("SENTER.DEVICE_LOG", "err call");
                                }
                                DeviceLog.log("SENTER.DEVICE_LOG", "读文件结果:" + reader.hasSam);
                            }


                            // While hasSam is false the method ends here with 10002. Otherwise
                            // block 0 is read and relayed only while samFailed is false; once the
                            // 0x07 0x30 or 0x09 0x30 case has set samFailed, this branch sends
                            // nothing and falls through.
                            if (!reader.hasSam) {
                                if (reader.deviceId != null) {
                                    try {

                                        reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                SerialPortCardReader.handler.sendEmptyMessage(10002);
                                return;
                            } else if (!reader.samFailed) {

                                try {
                                    // readBlock, encryptFrame, the send and the device write share
                                    // one catch of Exception, so a failure in any of them ends
                                    // with the block write and 10002.
                                    byte[] data00 = reader.context.readBlock(0);
                                    byte[] encryptedCommand14 = ReaderProtocol.encryptFrame("3002", data00, reader.encryptedPacket, reader.aesUtils);
                                    if (reader.socket.send(encryptedCommand14)) {
                                        if (reader.deviceId != null) {
                                            Log.e("SENTER.DEVICE_LOG",
                                                    "Serial write:" + ByteUtils.toHexString(ReaderProtocol.blockWriteCommand));
                                            reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                        }
                                        SerialPortCardReader.handler.sendEmptyMessage(90000001);
                                        return;

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (reader.deviceId != null) {
                                        try {
                                            reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }

                                    SerialPortCardReader.handler.sendEmptyMessage(10002);
                                    return;

                                }
                            }
                        }


                    } else if (frame[2] == 0x03 && frame[3] == 0x30) {
                        // Frames 0x03 0x30, 0x05 0x30 and 0x07 0x30 each read a block from
                        // reader.context, indexes 1, 2 and 3, and relay it with tags 3004, 3006
                        // and 3008. Block 0 is relayed under 3002 in the 0x82 case.
                        DeviceLog.log("SENTER.DEVICE_LOG", "6011");
                        try {
                            // Same handling as block 0: any exception from reading, encrypting,
                            // sending or writing yields the block write and 10002.
                            byte[] data01 = reader.context.readBlock(1);
                            byte[] encryptedCommand = ReaderProtocol.encryptFrame("3004", data01, reader.encryptedPacket, reader.aesUtils);
                            if (reader.socket.send(encryptedCommand)) {
                                if (reader.deviceId != null) {


                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                                }
                                SerialPortCardReader.handler.sendEmptyMessage(90000001);
                                return;

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (reader.deviceId != null) {
                                try {

                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;

                        }

                    } else if (frame[2] == 0x05 && frame[3] == 0x30) {
                        DeviceLog.log("SENTER.DEVICE_LOG", "6012");
                        try {
                            // Block 2, tagged 3006; the device write inside this try relies on the
                            // outer catch for its IOException.
                            byte[] data01 = reader.context.readBlock(2);
                            byte[] encryptedCommand = ReaderProtocol.encryptFrame("3006", data01, reader.encryptedPacket, reader.aesUtils);
                            if (reader.socket.send(encryptedCommand)) {
                                if (reader.deviceId != null) {
                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                                }
                                SerialPortCardReader.handler.sendEmptyMessage(90000001);
                                return;


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (reader.deviceId != null) {
                                try {

                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;

                        }
                    } else if (frame[2] == 0x07 && frame[3] == 0x30) {
                        DeviceLog.log("SENTER.DEVICE_LOG", "6013");
                        try {
                            // Block 3 decides how the exchange ends.
                            byte[] data01 = reader.context.readBlock(3);
                            // When hasNonZero(data01) is false the block is not relayed; instead
                            // samFailed is set and a frame built from ackCommand and
                            // uidReadCommand is sent.
                            if (ReaderProtocol.hasNonZero(data01)) {
                                byte[] encryptedCommand = ReaderProtocol.encryptFrame("3008", data01, reader.encryptedPacket, reader.aesUtils);
                                if (reader.socket.send(encryptedCommand)) {
                                    SerialPortCardReader.handler.sendEmptyMessage(90000001);
                                    return;

                                }
                            } else {
                                // Setting samFailed stops the 0x82 case from relaying block 0 for
                                // any later frame.
                                reader.samFailed = true;
                                // buildEncryptedFrame combines reader.aesUtils,
                                // reader.encryptedPacket, ackCommand and uidReadCommand; the
                                // result is kept in reader.aesKeyBytes, the same field the 0x09
                                // 0x30 case fills.
                                reader.aesKeyBytes = ReaderProtocol.buildEncryptedFrame(reader.aesUtils, reader.encryptedPacket, ReaderProtocol.ackCommand, ReaderProtocol.uidReadCommand);
                                if (reader.socket == null) {
                                    if (reader.deviceId != null) {
                                        // The device writes in this try have no catch of their
                                        // own; an IOException here reaches the outer catch and
                                        // becomes 10002.
                                        reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                                    }
                                    SerialPortCardReader.handler.sendEmptyMessage(90000001);
                                    return;
                                }
                                if (reader.socket.send(reader.aesKeyBytes)) {
                                    if (reader.deviceId != null) {
                                        reader.deviceId.write(ReaderProtocol.blockWriteCommand);

                                    }
                                    SerialPortCardReader.handler.sendEmptyMessage(90000001);
                                    return;


                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (reader.deviceId != null) {
                                try {

                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            SerialPortCardReader.handler.sendEmptyMessage(10002);
                            return;

                        }

                    } else if (frame[2] == 0x09 && frame[3] == 0x30) {
                        DeviceLog.log("SENTER.DEVICE_LOG", "6021");
                        // Same outcome as a block 3 for which hasNonZero is false: samFailed is
                        // set and the ackCommand and uidReadCommand frame is sent in place of
                        // block data.
                        reader.samFailed = true;
                        reader.aesKeyBytes = ReaderProtocol.buildEncryptedFrame(reader.aesUtils, reader.encryptedPacket, ReaderProtocol.ackCommand, ReaderProtocol.uidReadCommand);
                        if (reader.socket.send(reader.aesKeyBytes)) {
                            if (reader.deviceId != null) {
                                try {

                                    reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            SerialPortCardReader.handler.sendEmptyMessage(90000001);
                            return;


                        }
                    } else if (frame[2] == 0x03 && frame[3] == 0x20 && frame[8] == 0x00) {
                        // Here the outcome 90000008 is posted before the block write, the reverse
                        // of the order used elsewhere.
                        SerialPortCardReader.handler.sendEmptyMessage(90000008);
                        if (reader.deviceId != null) {
                            try {

                                reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    } else if (frame[2] == 0x05 && frame[3] == 0x10) {
                        // The extracted text is kept in reader.errorMessage and later copied into
                        // identityCard.SAMID; nothing is posted, so control reaches the
                        // large-frame check.
                        reader.errorMessage = ReaderProtocol.extractText(frame);
                    }
                }

            }

            // Only frames longer than 1024 bytes from the parseResponse path are decoded as a
            // card; a frame of exactly 1024 bytes is not. The handshake and isOkResponse paths
            // leave frame null, so they never get here.
            if (frame != null && frame.length > 1024) {
                reader.errorHelper = 50;
                DeviceLog.log("SENTER.DEVICE_LOG", String.format("isImageResult order_times= %d", reader.errorHelper));
                reader.isDisPlay = false;
                // The frame's data bytes are extracted and reassembled from chunks. A null result
                // or fewer than 14 bytes aborts, because indexes 10 to 13 hold the two lengths
                // read next.
                byte[] data = ReaderProtocol.extractDataBytes(frame);

                byte[] identityData = ReaderProtocol.reassembleChunks(data);

                if (identityData == null || identityData.length < 14) {
                    if (reader.deviceId != null) {
                        try {

                            reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    SerialPortCardReader.handler.sendEmptyMessage(10002);
                    return;
                }

                // Each length is big-endian over two bytes, with the high byte kept signed: bytes
                // 0x01 0x00 give 256, but a high byte of 0x80 or more gives a negative value,
                // which is rejected below.
                int nameLen = (identityData[10] << 8) + (identityData[11] & 0xFF);
                // Photo length from bytes 12 and 13; bytes 0x04 0x00 give 1024.
                int pic_leg = (identityData[12] << 8) + (identityData[13] & 0xFF);

                // The name starts at index 14 and the photo copy takes pic_leg + 1 bytes, so with
                // nameLen 256 and pic_leg 1024 at least 14 + 256 + 1024 + 1 = 1295 bytes are
                // needed.
                if (nameLen < 0 || pic_leg < 0 || identityData.length < 14 + nameLen + pic_leg + 1) {
                    if (reader.deviceId != null) {
                        try {

                            reader.deviceId.write(ReaderProtocol.blockWriteCommand);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    SerialPortCardReader.handler.sendEmptyMessage(10002);
                    return;
                }

                // DN and SAMID come from reader fields set while earlier frames were handled:
                // ivBytes from the auth reply and errorMessage from a 0x05 0x10 frame. Both are
                // copied before resetState runs. originalString is the Base64 form of the same
                // bytes held in originalBytes.
                IdentityCard identityCard = ReaderProtocol.parseIdentityCard(identityData);
                identityCard.DN = ByteUtils.toAscii(reader.ivBytes);
                identityCard.SAMID = reader.errorMessage;
                identityCard.originalBytes = identityData;
                identityCard.originalString = Base64.encodeToString(identityData, Base64.DEFAULT);
                reader.resetState();
                // Copies pic_leg + 1 bytes starting right after the name; with the numbers above,
                // that is 1025 bytes from index 270.
                byte[] pic_buf = new byte[pic_leg + 1];
                System.arraycopy(identityData, 14 + nameLen, pic_buf, 0, pic_leg + 1);
                byte[] img_head3 = new byte[]{0x00, 0x20};

                byte[] img_head = ByteUtils.concat(img_head3, ByteUtils.intToBytes(pic_leg));
                ByteUtils.concat(img_head, pic_buf);

                // An optional 32-byte check code follows five 0xAA marker bytes after the photo
                if (identityData.length >= 14 + nameLen + pic_leg + 1 + 5 + 32 && identityData[14 + nameLen + pic_leg + 1] == (byte) 0xAA && identityData[14 + nameLen + pic_leg + 1 + 1] == (byte) 0xAA && identityData[14 + nameLen + pic_leg + 1 + 2] == (byte) 0xAA && identityData[14 + nameLen + pic_leg + 1 + 3] == (byte) 0xAA && identityData[14 + nameLen + pic_leg + 1 + 4] == (byte) 0xAA) {
                    byte[] checkCod = new byte[32];

                    // With the numbers above, the markers sit at indexes 1295 to 1299 and the
                    // check code at 1300 to 1331, so at least 1332 bytes are required.
                    System.arraycopy(identityData, 14 + nameLen + pic_leg + 1 + 5, checkCod, 0, 32);
                    // new String decodes these 32 bytes with the platform default charset.
                    identityCard.checkcode = new String(checkCod);
                } else {
                    identityCard.checkcode = "";
                }


                // The card is posted as 30000003 before delayedExit receives the photo and before
                // the card is closed, so the receiver can get the card while the closing steps
                // below are still running.
                Message msg2 = new Message();
                msg2.what = 30000003;
                msg2.obj = identityCard;
                SerialPortCardReader.handler.sendMessage(msg2);
                // delayedExit receives only the photo bytes in pic_buf, not the whole record.
                reader.delayedExit(pic_buf);
                DeviceLog.log("SENTER.DEVICE_LOG", ">1024");

                try {
                    if (reader.deviceId != null) {
                        Log.e("SENTER.DEVICE_LOG",
                                "Serial write:" + ByteUtils.toHexString(ReaderProtocol.closeCardCommand));
                        // closeCardCommand is followed by a 50 ms sleep on this thread before
                        // closeRfid; the sleep happens only when a device is open, and a failed
                        // write skips it.
                        reader.deviceId.write(ReaderProtocol.closeCardCommand);
                        SystemClock.sleep(50);
                        Log.e("SENTER.DEVICE_LOG", "wait 50");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Log.e("SENTER.DEVICE_LOG", "closeCard");
                // closeRfid runs even when the closeCardCommand write failed, since that
                // IOException is only printed.
                reader.closeRfid();
                Log.e("SENTER.DEVICE_LOG", "ClosePort");

                // Reading restarts only here, after the close steps; no other branch in this
                // method calls startReading.
                reader.startReading();

            }
        }
    }


}
