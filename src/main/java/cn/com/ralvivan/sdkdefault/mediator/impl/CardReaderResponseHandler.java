/*
 * Handles one frame per call. The ff ff ff end marker and isOkResponse frames are dealt with
 * first. A key-exchange frame sets the session AES key and runs the server round through the
 * reader; every other frame is decrypted by the mediator and sent to one reader or server step.
 * Reader steps preset errorCode to 248, write, read and check, and any failure writes
 * blockWriteCommand to the reader and posts a code. Frames must come in order: key exchange first,
 * 0x82 before the 3004 to 3008 block sends, and 03 32 and 05 16 before the card-data frame, which
 * is parsed once it is over 1024 bytes.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.os.Message;
import android.util.Base64;

import android_serialport_api.ByteUtils;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.ReaderProtocol;
import cn.com.ralvivan.sdkdefault.listener.DataListener;

import java.util.Arrays;

/**
 * Handles every frame from the reader link. Key-exchange frames (bytes 2 and 3 equal to 1 and 32)
 * are read raw. All others are decrypted first and dispatched on decrypted bytes 2 and 3. Results
 * and failures are posted to CardReaderThread.handler as message codes.
 */
class CardReaderResponseHandler implements DataListener {
    /**
     * All session state lives on the mediator: keys, serials, SAM flags, the socket and errorCode.
     * This handler reads and updates it in place.
     */
    private CardReaderThread mediator;

    CardReaderResponseHandler(CardReaderThread mediator) {
        this.mediator = mediator;
    }

    /**
     * The frame must not be null, because its length is read first. A frame that is neither the
     * end marker nor accepted by isOkResponse needs at least 4 bytes, because indexes 2 and 3 are
     * tested next.
     */
    @Override
    public final void onResponse(byte[] response) {
        // Called with true on every frame. The card-data path calls it again with false before
        // parsing.
        this.mediator.notifyOrderTimes(true);

        // A three-byte frame of 0xFF values (−1 as signed bytes) ends the exchange.
        // blockWriteCommand goes to the reader first, then message 10002 is posted.
        if (response.length == 3 && response[0] == -1 && response[1] == -1 && response[2] == -1) {
            DeviceLog.debug("SENTER.DEVICE_LOG", "ff ff ff ");
            // With no errorHelper, nothing goes to the reader and errorCode keeps its earlier
            // value, but the message is still posted. Every failure path below follows the same
            // pattern.
            if (this.mediator.errorHelper != null) {
                this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
            }
            CardReaderThread.handler.sendEmptyMessage(10002);
            return;
        }

          // isOkResponse must accept only frames of at least 6 bytes. copyOfRange throws when the
          // start is past the end.
          if (ReaderProtocol.isOkResponse(response)) {
              // The first 6 bytes are dropped, and only the payload after them is posted with
              // 40000004.
              int payloadStart = 6;
              // A 10-byte frame posts indexes 6 to 9, which is four bytes, and a 6-byte frame
              // posts an empty array. Nothing is written to the reader and errorCode is left as it
              // was.
              byte[] data = Arrays.copyOfRange(response, payloadStart, response.length);
              Message msg1 = new Message();
              msg1.what = 40000004;
              msg1.obj = data;
              CardReaderThread.handler.sendMessage(msg1);
              return;
          }


        // decrypted stays null in the key-exchange branch, so that branch always returns at the
        // length check near the end.
        byte[] decrypted = null;

        // This test reads indexes 2 and 3 of the raw, undecrypted frame, while the else branch
        // tests the decrypted bytes.
        if (response[2] == 1 && response[3] == 32) {
            // key exchange: the frame carries an RSA-encrypted session key and the server round

            byte[] decryptedRsa = ReaderProtocol.decryptRsaPayload(response, this.mediator.rsaUtils);

            // A null RSA result posts 10003, not the 10002 used for link failures.
            if (decryptedRsa == null) {
                if (this.mediator.errorHelper != null) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                }
                CardReaderThread.handler.sendEmptyMessage(10003);
                return;
            }

            // aesKey set here is the key used by every encryptFrame and encryptPacket call in the
            // other branches. This frame must therefore come before any encrypted one.
            this.mediator.aesKey = ReaderProtocol.bodyBytes(decryptedRsa);
            // bodyBytes and headerBytes split the one RSA result. The body becomes the session AES
            // key, and the header becomes cardSerial, which is logged as the server round and
            // wrapped into the auth frame for the reader.
            this.mediator.cardSerial = ReaderProtocol.headerBytes(decryptedRsa);

            DeviceLog.debug("SENTER.DEVICE_LOG", "encrykey_rand received");
            DeviceLog.debug("SENTER.DEVICE_LOG", "ServerRound:" + ByteUtils.toHexString(this.mediator.cardSerial));

            // The auth frame is written as built, with no wrapWithLength, unlike the fixed reader
            // commands in the 03 32 step.
            byte[] serverCmd = ReaderProtocol.buildAuthFrame(this.mediator.cardSerial);
            DeviceLog.debug("SENTER.DEVICE_LOG", "write server round:" + ByteUtils.toHexString(serverCmd));

            // errorCode is preset to 248 before each write. If errorHelper is null the 248 stays,
            // so a missing helper and a failed write take the same abort path.
            this.mediator.errorCode = 248;
            if (this.mediator.errorHelper != null) {
                this.mediator.errorCode = this.mediator.errorHelper.write(serverCmd, serverCmd.length);
            }

            // Only the exact value 248 counts as failure; any other write result goes on to the
            // read. CardFileReader, by contrast, treats every nonzero write result as failure.
            if (this.mediator.errorCode == 248) {
                if (this.mediator.errorHelper != null) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                }
                CardReaderThread.handler.sendEmptyMessage(10002);
                return;
            }

            // read is called with no null test on errorHelper. A missing helper never replaces the
            // preset 248, so it has already aborted above.
            byte[] serverFrame = null;
            try {
                // An exception during read leaves the frame null. The null is passed on to the
                // isNull check unchanged.
                serverFrame = this.mediator.errorHelper.read();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DeviceLog.debug("SENTER.DEVICE_LOG", "server round return:" + ByteUtils.toHexString(serverFrame));

            // A true result from isNull aborts the step, the same way on every read in this
            // handler.
            if (this.mediator.isNull(serverFrame)) {
                if (this.mediator.errorHelper != null) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                }
                CardReaderThread.handler.sendEmptyMessage(10002);
                return;
            }

            // These fields come from the server-round reply only after it passes the isNull
            // check.
            this.mediator.terminalId = ReaderProtocol.extractId(serverFrame);
            this.mediator.extraData = ReaderProtocol.extractSerial(serverFrame);
            this.mediator.payloadBytes = ReaderProtocol.extractStatusByte(serverFrame);

            DeviceLog.debug("SENTER.DEVICE_LOG", "server round ok:" + ByteUtils.toHexString(this.mediator.cardSerial));
            DeviceLog.debug("SENTER.DEVICE_LOG", "otgDeviceAES ok");
            DeviceLog.debug("SENTER.DEVICE_LOG", "getCard ok:" + ByteUtils.toHexString(this.mediator.payloadBytes));

            // terminalId, extraData and payloadBytes are stored from the server-round reply before
            // this call, and a later key-exchange frame overwrites all three. A false result
            // aborts before anything reaches the socket.
            if (!this.mediator.buildReaderPacket()) {
                if (this.mediator.errorHelper != null) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                }
                CardReaderThread.handler.sendEmptyMessage(10002);
                return;
            }

            // send returns true to signal failure, which is reported as 90000001 rather than
            // 10002. The packet sent is the one already held on the mediator, not one built in
            // this branch.
            boolean sendErr = this.mediator.socket.send(this.mediator.encryptedPacket);
            if (sendErr) {
                if (this.mediator.errorHelper != null) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                }
                CardReaderThread.handler.sendEmptyMessage(90000001);
                return;
            }
        } else {
            // The dispatch tests read decrypted bytes 2 and 3 directly. A frame whose bytes 2 and
            // 3 are 3 and 32 also has byte 8 read, so it needs at least 9 bytes. The log copes
            // with null, because toHexString returns "" for it.
            decrypted = this.mediator.parseResponse(response);
            DeviceLog.debug("SENTER.DEVICE_LOG", "解密数据:" + ByteUtils.toHexString(decrypted));

            // On a SAM error the reply goes to the reader without checking errorCode. decrypted
            // needs at least 19 bytes, because byte 18 becomes the message object, boxed as a
            // Byte.
            if (ReaderProtocol.checkErrorResponse(decrypted)) {
                DeviceLog.debug("SENTER.STAGE_LOG", "sam error----");
                if (this.mediator.errorHelper != null) {
                    byte[] errorReply = ReaderProtocol.extractPayloadLength(decrypted);
                    this.mediator.errorHelper.write(errorReply, errorReply.length);
                }
                Message message = new Message();
                message.what = 10003;
                message.obj = decrypted[18];
                CardReaderThread.handler.sendMessage(message);
                return;
            }

            // Byte 8 selects between this four-command read (1) and the 90000008 report in the
            // final else (0).
            if (decrypted[2] == 3 && decrypted[3] == 32 && decrypted[8] == 1) {
                DeviceLog.debug("SENTER.DEVICE_LOG", "03 32");
                // four reader commands; their answers go to the server together as "1000"
                this.mediator.errorCode = 248;
                // The four commands run strictly in order. Each step presets 248, writes, reads,
                // and checks before the next one starts.
                byte[] firstCommand = ReaderProtocol.wrapWithLength(ReaderProtocol.haltCommand);
                // Each of the four commands is framed with wrapWithLength, the same framing
                // CardFileReader uses. Each raw answer is cut down with trimToLength only after
                // all four have arrived.
                if (this.mediator.errorHelper != null) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(firstCommand, firstCommand.length);
                }
                // As in the server round, only 248 aborts. Any other result stays in errorCode
                // until the next step presets 248 again.
                if (this.mediator.errorCode == 248) {
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }
                byte[] firstData = null;
                try {
                    // A read that throws is logged and leaves firstData null, which then goes to
                    // isNull. The second to fourth steps handle their reads the same way.
                    firstData = this.mediator.errorHelper.read();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.mediator.isNull(firstData)) {
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }

                this.mediator.errorCode = 248;
                byte[] secondCommand = ReaderProtocol.wrapWithLength(ReaderProtocol.configCommand);
                if (this.mediator.errorHelper != null) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(secondCommand, secondCommand.length);
                }
                if (this.mediator.errorCode == 248) {
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }
                byte[] secondData = null;
                try {
                    secondData = this.mediator.errorHelper.read();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.mediator.isNull(secondData)) {
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }

                this.mediator.errorCode = 248;
                byte[] thirdCommand = ReaderProtocol.wrapWithLength(ReaderProtocol.selectCommand);
                if (this.mediator.errorHelper != null) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(thirdCommand, thirdCommand.length);
                }
                if (this.mediator.errorCode == 248) {
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }
                byte[] thirdData = null;
                try {
                    thirdData = this.mediator.errorHelper.read();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.mediator.isNull(thirdData)) {
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }

                this.mediator.errorCode = 248;
                byte[] fourthCommand = ReaderProtocol.wrapWithLength(ReaderProtocol.authCommand);
                if (this.mediator.errorHelper != null) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(fourthCommand, fourthCommand.length);
                }
                if (this.mediator.errorCode == 248) {
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }
                byte[] fourthData = null;
                try {
                    fourthData = this.mediator.errorHelper.read();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.mediator.isNull(fourthData)) {
                    // errorHelper is not tested for null here. A null helper would have kept the
                    // preset 248 and aborted at the check above.
                    this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }

                // A read can fail and still pass the isNull check, so the four answers are
                // checked for null together before any is used.
                if (firstData == null || secondData == null || thirdData == null || fourthData == null) {
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    Message message = new Message();
                    message.what = 10002;
                    // This 10002 carries the string "card error" as its obj. The 10002 messages
                    // sent through sendEmptyMessage carry no obj.
                    message.obj = "card error";
                    CardReaderThread.handler.sendMessage(message);
                    return;
                }

                // ivBytes comes only from the fourth answer and later becomes the card's DN.
                this.mediator.ivBytes = ReaderProtocol.extractBlock16(fourthData);
                // The four answers are trimmed only after extractBlock16 has taken ivBytes from
                // the untrimmed fourth answer.
                byte[] firstBody = ReaderProtocol.trimToLength(firstData);
                byte[] secondBody = ReaderProtocol.trimToLength(secondData);
                byte[] thirdBody = ReaderProtocol.trimToLength(thirdData);
                byte[] fourthBody = ReaderProtocol.trimToLength(fourthData);
                // The server expects the bodies in command order: first and second joined, then
                // third and fourth, all sent as "1000".
                byte[] cardPacket = ReaderProtocol.encryptFrame("1000",
                        ByteUtils.concat(ByteUtils.concat(firstBody, secondBody), ByteUtils.concat(thirdBody, fourthBody)),
                        this.mediator.aesKey, this.mediator.aesUtils);
                // socket.send returns true on failure, the same convention as every send in this
                // handler. On success nothing is posted, and the method goes on to the final
                // length check.
                if (this.mediator.socket.send(cardPacket)) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    CardReaderThread.handler.sendEmptyMessage(90000001);
                    return;
                }
            } else if (decrypted[2] == 17 && decrypted[3] == 48) {

                // At least 15 bytes are needed so the slice below is not inverted.
                if (decrypted.length < 15) {
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }
                // The slice drops the first 13 bytes and the last 2. With the minimum length of 15
                // it is empty. A 35-byte frame gives 20 bytes, from indexes 13 through 32.
                byte[] cardData = Arrays.copyOfRange(decrypted, 13, decrypted.length - 2);
                DeviceLog.debug("SENTER.DEVICE_LOG", "recv数据:" + ByteUtils.toHexString(cardData));

                // Index 33 is never set here, so it stays 0 unless cardData reaches it.
                byte[] replaceData = new byte[32 + 2];
                // Indexes 1, 7 and 10 are never assigned and stay 0. Everything from index 14 on
                // is template, which cardData replaces as far as it reaches.
                replaceData[0] = 34;
                replaceData[2] = (byte) 0xAA;
                replaceData[3] = (byte) 0xAA;
                replaceData[4] = (byte) 0xAA;
                replaceData[5] = (byte) 0x96;
                replaceData[6] = 0x69;
                replaceData[8] = 25;
                replaceData[9] = 2;
                replaceData[11] = (byte) 0xFF;
                replaceData[12] = (byte) 0xA3;
                replaceData[13] = 19;

                // With the shortest accepted frame of 15 bytes, cardData is empty, so this 1 and
                // every byte after it go to the reader unchanged.
                replaceData[14] = 1;

                replaceData[15] = 7;
                replaceData[16] = (byte) 0x10;
                replaceData[17] = (byte) 0x11;
                replaceData[18] = 34;
                replaceData[19] = 51;
                replaceData[20] = 0x44;
                replaceData[21] = 85;
                replaceData[22] = 0x66;
                replaceData[23] = 0x77;
                replaceData[24] = (byte) 0x88;

                replaceData[25] = (byte) 0x11;
                replaceData[26] = 34;
                replaceData[27] = 51;
                replaceData[28] = 0x44;
                replaceData[29] = 85;
                replaceData[30] = 0x66;
                replaceData[31] = 0x77;
                replaceData[32] = (byte) 0x88;

                // At most 20 bytes fit, copied from index 14 up to index 33. A shorter cardData
                // leaves the template bytes after it in place. For example, 8 bytes overwrite
                // 14–21 and keep 22–32.
                if (cardData.length > replaceData.length - 14) {
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }
                // cardData byte 0 lands on index 14, and a full 20 bytes ends at index 33. A
                // 36-byte frame would give 21 bytes, and it has already aborted above.
                System.arraycopy(cardData, 0, replaceData, 14, cardData.length);


                DeviceLog.debug("SENTER.DEVICE_LOG", "replace数据:" + ByteUtils.toHexString(replaceData));

                // A write result of 248 aborts, exactly as for the other reader writes.
                this.mediator.errorCode = 248;
                if (this.mediator.errorHelper != null) {
                    // replaceData is written as it stands, with no wrapWithLength, like the auth
                    // frame in the key exchange.
                    this.mediator.errorCode = this.mediator.errorHelper.write(replaceData, replaceData.length);
                }

                if (this.mediator.errorCode == 248) {
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }

                byte[] returnData = null;
                try {
                    returnData = this.mediator.errorHelper.read();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // returnData is logged and sliced only after this check. A null that passes it
                // still reaches copyOfRange.
                if (this.mediator.isNull(returnData)) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }

                DeviceLog.debug("SENTER.DEVICE_LOG", "return数据:" + ByteUtils.toHexString(returnData));

                // copyOfRange pads with zeros when returnData has fewer than 39 bytes, and throws
                // when it has fewer than 4. The result is always 35 bytes.
                byte[] tempData = Arrays.copyOfRange(returnData, 4, 39);

                DeviceLog.debug("SENTER.DEVICE_LOG", "return数据1:" + ByteUtils.toHexString(tempData));

                byte[] sendData = new byte[12 + 36];

                // Indexes 0 and 6 are never assigned, so the 12-byte header that survives the copy
                // below has zeros there.
                sendData[1] = (byte) 0xAA;
                sendData[2] = (byte) 0xAA;
                sendData[3] = (byte) 0xAA;
                sendData[4] = (byte) 0x96;
                sendData[5] = 0x69;

                sendData[7] = 40;
                sendData[8] = (byte) 0xFF;
                sendData[9] = 2;
                sendData[10] = (byte) 0xA3;
                sendData[11] = 35;

                sendData[12] = 1;

                sendData[14] = 32;
                sendData[15] = (byte) 0x11;
                sendData[16] = 34;
                sendData[17] = 51;
                sendData[18] = 0x44;
                sendData[19] = 85;
                sendData[20] = 0x66;
                sendData[21] = 0x77;
                sendData[22] = (byte) 0x88;
                sendData[23] = (byte) 0x11;
                sendData[24] = 34;
                sendData[25] = 51;
                sendData[26] = 0x44;
                sendData[27] = 85;
                sendData[28] = 0x66;
                sendData[29] = 0x77;
                sendData[30] = (byte) 0x88;
                sendData[31] = (byte) 0x11;
                sendData[32] = 34;
                sendData[33] = 51;
                sendData[34] = 0x44;
                sendData[35] = 85;
                sendData[36] = 0x66;
                sendData[37] = 0x77;
                sendData[38] = (byte) 0x88;
                sendData[39] = (byte) 0x11;
                sendData[40] = 34;
                sendData[41] = 51;
                sendData[42] = 0x44;
                sendData[43] = 85;
                sendData[44] = 0x66;
                sendData[45] = 0x77;
                sendData[46] = (byte) 0x88;


                // tempData is 35 bytes, so it overwrites indexes 12 through 46 of sendData. Every
                // value preset from index 12 onward is replaced, and only indexes 0–11 and 47 keep
                // what was set above.
                System.arraycopy(tempData, 0, sendData, 12, tempData.length);


                // The rebuilt block goes to the server as "3012" under the session aesKey.
                byte[] sendPacket = ReaderProtocol.encryptFrame("3012", sendData, this.mediator.aesKey, this.mediator.aesUtils);

                // The socket is checked for null only after the packet is built, and a null socket
                // posts 10003.
                if (this.mediator.socket == null) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    CardReaderThread.handler.sendEmptyMessage(10003);
                    return;
                }

                boolean sendErr = false;
                // A true result means the send failed. The packet was already encrypted under
                // aesKey before the null test above.
                sendErr = this.mediator.socket.send(sendPacket);

                if (sendErr) {
                    this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    CardReaderThread.handler.sendEmptyMessage(90000001);
                    return;
                }
            } else if (decrypted[2] == 2 && decrypted[3] == 16) {
                DeviceLog.debug("SENTER.DEVICE_LOG", String.format("%02x,%02x", decrypted[11], decrypted[12]));
                // Bytes 11 and 12 choose the sub-step, so decrypted must be at least 13 bytes
                // long. Any other pair falls through with nothing sent.
                if (decrypted[11] == 0 && decrypted[12] == (byte) 0x88) {
                    // currentTime1 is read before the 248 check, so a failed write is timed and
                    // logged as well.
                    Long currentTime = System.nanoTime();
                    this.mediator.errorCode = 248;

                    // The reader command is taken from the decrypted server frame and written
                    // unchanged.
                    byte[] commandWithHead = ReaderProtocol.extractPayloadLength(decrypted);

                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(commandWithHead, commandWithHead.length);
                    }
                    Long currentTime1 = System.nanoTime();

                    // The nanoTime difference is split into whole milliseconds and leftover
                    // nanoseconds. For example, 2,345,678 ns logs "2ms :345678".
                    DeviceLog.debug("蓝牙操作时间", "" + ((currentTime1 - currentTime) / 1000000)
                            + "ms :" + ((currentTime1 - currentTime) % 1000000));
                    if (this.mediator.errorCode == 248) {
                        if (this.mediator.errorHelper != null) {
                            this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                        }
                        CardReaderThread.handler.sendEmptyMessage(10002);
                        return;
                    }
                    byte[] returnData = null;
                    try {
                        returnData = this.mediator.errorHelper.read();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (this.mediator.isNull(returnData)) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                        CardReaderThread.handler.sendEmptyMessage(10002);
                        return;
                    }

                    // Unlike the 0x84 case, a null answer here is reported as "card error" instead
                    // of being ignored.
                    if (returnData == null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                        Message message = new Message();
                        message.what = 10002;
                        message.obj = "card error";
                        CardReaderThread.handler.sendMessage(message);
                        return;
                    }

                    // The raw answer is trimmed before it is encrypted, as in the 03 32 step, and
                    // the log shows the trimmed bytes.
                    byte[] revbuf = ReaderProtocol.trimToLength(returnData);
                    DeviceLog.debug("SENTER.DEVICE_LOG", "send 123123:" + ByteUtils.toHexString(revbuf));


                    // The 0x88 and 0x84 answers both go back as "1001" via encryptPacket, not
                    // encryptFrame.
                    byte[] sendPacket = ReaderProtocol.encryptPacket("1001", revbuf, this.mediator.aesKey, this.mediator.aesUtils);

                    // currentTime4 is taken before the socket null test. A null socket returns
                    // with 10003 and no network log, so the logged time covers only a send that
                    // actually ran.
                    Long currentTime4 = System.nanoTime();
                    if (this.mediator.socket == null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                        CardReaderThread.handler.sendEmptyMessage(10003);
                        return;
                    }

                    boolean sendErr = this.mediator.socket.send(sendPacket);
                    Long currentTime3 = System.nanoTime();
                    DeviceLog.debug("网络操作时间", "" + ((currentTime3 - currentTime4) / 1000000)
                            + "ms :" + ((currentTime3 - currentTime4) % 1000000));

                    if (sendErr) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                        CardReaderThread.handler.sendEmptyMessage(90000001);
                        return;
                    }

                } else if (decrypted[11] == 0 && decrypted[12] == (byte) 0x84) {
                    // errorCode is not preset here, so only the write result decides whether to
                    // abort.
                    this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockReadCommand, ReaderProtocol.blockReadCommand.length);
                    // The command written just above is the fixed blockReadCommand, not one taken
                    // from the server frame as in the 0x88 step. Its answer is trimmed and sent
                    // back as "1001".
                    if (this.mediator.errorCode == 248) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                        CardReaderThread.handler.sendEmptyMessage(10002);
                        return;
                    }
                    byte[] returnData = null;
                    try {
                        returnData = this.mediator.errorHelper.read();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (this.mediator.isNull(returnData)) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                        CardReaderThread.handler.sendEmptyMessage(10002);
                        return;
                    }

                    // A null answer that passed the check sends nothing and leaves the session
                    // waiting.
                    if (returnData != null) {
                        // The answer is trimmed and encrypted before the socket null test, in the
                        // same order as the 0x88 step.
                        byte[] sendRead = ReaderProtocol.encryptPacket("1001", ReaderProtocol.trimToLength(returnData), this.mediator.aesKey, this.mediator.aesUtils);
                        if (this.mediator.socket == null) {
                            this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                            CardReaderThread.handler.sendEmptyMessage(10003);
                            return;
                        }

                        boolean sendErr = this.mediator.socket.send(sendRead);
                        if (sendErr) {
                            if (this.mediator.errorHelper != null) {
                                this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                            }
                            CardReaderThread.handler.sendEmptyMessage(90000001);
                            return;
                        }
                    }

                } else if (decrypted[11] == 0 && decrypted[12] == (byte) 0x82) {
                    // When hasSam is already true, this 3-byte default with 0x90 first is what the
                    // test below sees. The file read is skipped anyway in that case.
                    byte[] cardIdBytes = new byte[2 + 1];
                    cardIdBytes[0] = (byte) 0x90;

                    // The server's command goes to the reader only while hasSam is false. After
                    // the files have been read once, later 0x82 frames go straight to the block 0
                    // send.
                    if (!this.mediator.hasSam) {

                        this.mediator.errorCode = 248;
                        byte[] commandWithHead = ReaderProtocol.extractPayloadLength(decrypted);

                        if (this.mediator.errorHelper != null) {
                            this.mediator.errorCode = this.mediator.errorHelper.write(commandWithHead, commandWithHead.length);
                        }
                        if (this.mediator.errorCode == 248) {
                            if (this.mediator.errorHelper != null) {
                                this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                            }
                            CardReaderThread.handler.sendEmptyMessage(10002);
                            return;
                        }

                        // If read throws, cardIdBytes keeps whatever value it held before the
                        // call.
                        try {
                            cardIdBytes = this.mediator.errorHelper.read();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (this.mediator.isNull(cardIdBytes)) {
                            this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                            CardReaderThread.handler.sendEmptyMessage(10002);
                            return;
                        }
                    }
                    ByteUtils.toHexString(cardIdBytes);

                    // The files are read only once per session. After a success, hasSam stays true
                    // and later 0x82 frames skip the reader exchange.
                    if (ByteUtils.toHexString(cardIdBytes).indexOf("900000") >= 0) {
                        // The 900000 test above matches on hex text, so it can start at an odd
                        // character: the bytes 09 00 00 05 give 09000005 and also match. This
                        // inner check then reads the files only when they are not held yet.
                        if (!this.mediator.hasSam) {
                            try {
                                // readFiles stores the four files in errorHelper.blocks, on the
                                // same helper that readBlock is later called on with indexes 0 to
                                // 3.
                                CardFileReader samCardDandler = new CardFileReader(this.mediator.errorHelper);
                                // An exception counts as no SAM, and the check below then aborts
                                // with 10002.
                                this.mediator.hasSam = samCardDandler.readFiles();
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.mediator.hasSam = false;
                                DeviceLog.debug("SENTER.DEVICE_LOG", "err call");
                            }
                            DeviceLog.debug("SENTER.DEVICE_LOG", "读文件结果:" + this.mediator.hasSam);
                        }
                    }

                    if (!this.mediator.hasSam) {
                        // A failed file read ends this step with 10002. hasSam stays false, so the
                        // next 0x82 frame tries the reader exchange again.
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                        CardReaderThread.handler.sendEmptyMessage(10002);
                        return;
                    }

                    // Once samFailed is set, block 0 is no longer sent, and nothing else happens
                    // for this frame.
                    if (!this.mediator.samFailed) {
                        try {
                            // readBlock indexes 0 to 3 pair with the server codes "3002", "3004",
                            // "3006" and "3008" in the branches below.
                            byte[] sendBytes = this.mediator.errorHelper.readBlock(0);
                            byte[] sendPacket = ReaderProtocol.encryptFrame("3002", sendBytes, this.mediator.aesKey, this.mediator.aesUtils);
                            // Any exception in this block, including one from a null socket, is
                            // caught below and reported as 10002. The 0x88 and 0x84 steps post
                            // 10003 for a null socket instead.
                            boolean sendErr = this.mediator.socket.send(sendPacket);
                            if (sendErr) {
                                this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                                CardReaderThread.handler.sendEmptyMessage(90000001);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                            CardReaderThread.handler.sendEmptyMessage(10002);
                            return;
                        }
                    }
                }
            } else if (decrypted[2] == 3 && decrypted[3] == 48) {
                DeviceLog.debug("SENTER.DEVICE_LOG", "6011");
                try {
                    // The blocks are filled only in the 0x82 step, so this frame relies on that
                    // step having succeeded in the same session. An exception from readBlock or
                    // from the send is reported as 10002.
                    byte[] sendBytes = this.mediator.errorHelper.readBlock(1);

                    byte[] sendPacket = ReaderProtocol.encryptFrame("3004", sendBytes, this.mediator.aesKey, this.mediator.aesUtils);
                    boolean sendErr = this.mediator.socket.send(sendPacket);
                    if (sendErr) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                        CardReaderThread.handler.sendEmptyMessage(90000001);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }
            } else if (decrypted[2] == 5 && decrypted[3] == 48) {
                DeviceLog.debug("SENTER.DEVICE_LOG", "6012");
                try {
                    byte[] revbuf = this.mediator.errorHelper.readBlock(2);
                    byte[] sendPacket = ReaderProtocol.encryptFrame("3006", revbuf, this.mediator.aesKey, this.mediator.aesUtils);
                    boolean sendErr = this.mediator.socket.send(sendPacket);
                    if (sendErr) {
                        if (this.mediator.errorHelper != null) {
                            this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                        }
                        CardReaderThread.handler.sendEmptyMessage(90000001);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }
            } else if (decrypted[2] == 7 && decrypted[3] == 48) {
                DeviceLog.debug("SENTER.DEVICE_LOG", "6013");
                try {
                    byte[] revbuf = this.mediator.errorHelper.readBlock(3);

                    // An all-zero block 3 marks samFailed. The server then gets the ack and uid
                    // frame instead of the block.
                    if (ReaderProtocol.hasNonZero(revbuf)) {
                        byte[] sendPacket = ReaderProtocol.encryptFrame("3008", revbuf, this.mediator.aesKey, this.mediator.aesUtils);
                        boolean sendErr = this.mediator.socket.send(sendPacket);
                        // This send failure posts 90000001 without writing blockWriteCommand to
                        // the reader, unlike the other send failures.
                        if (sendErr) {
                            CardReaderThread.handler.sendEmptyMessage(90000001);
                            return;
                        }
                    } else {
                        // Setting samFailed here also stops any later 0x82 frame from sending
                        // block 0.
                        this.mediator.samFailed = true;
                        // The frame is kept on the mediator as aesKeyBytes and sent as a whole.
                        this.mediator.aesKeyBytes = ReaderProtocol.buildEncryptedFrame(this.mediator.aesUtils, this.mediator.aesKey, ReaderProtocol.ackCommand, ReaderProtocol.uidReadCommand);

                        // A null socket here posts 90000001, while the 0x88 and 0x84 steps post
                        // 10003 for the same case.
                        if (this.mediator.socket == null) {
                            this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                            CardReaderThread.handler.sendEmptyMessage(90000001);
                            return;
                        }

                        boolean sendErr = this.mediator.socket.send(this.mediator.aesKeyBytes);

                        if (sendErr) {
                            this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                            CardReaderThread.handler.sendEmptyMessage(90000001);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(10002);
                    return;
                }
            } else if (decrypted[2] == 9 && decrypted[3] == 48) {
                DeviceLog.debug("SENTER.DEVICE_LOG", "6021");
                // Sets the same samFailed state and sends the same ack and uid frame as the
                // all-zero case above.
                this.mediator.samFailed = true;
                this.mediator.aesKeyBytes = ReaderProtocol.buildEncryptedFrame(this.mediator.aesUtils, this.mediator.aesKey, ReaderProtocol.ackCommand, ReaderProtocol.uidReadCommand);
                // Unlike the 6013 step, this send sits outside any try, so an exception from it
                // propagates out of onResponse.
                boolean sendErr = this.mediator.socket.send(this.mediator.aesKeyBytes);

                if (sendErr) {
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    CardReaderThread.handler.sendEmptyMessage(90000001);
                    return;
                }
            } else {
                if (decrypted[2] == 3
                        && decrypted[3] == 32
                        && decrypted[8] == 0) {
                    // The message is posted before blockWriteCommand is written to the reader.
                    CardReaderThread.handler.sendEmptyMessage(90000008);
                    if (this.mediator.errorHelper != null) {
                        this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
                    }
                    return;
                }
                // Nothing is written or sent for this frame. It stores the text and falls through
                // to the length check.
                if (decrypted[2] == 5 && decrypted[3] == 16) {
                    // The stored text later becomes the card's SAMID, so this frame must come
                    // before the card-data frame.
                    this.mediator.errorMessage = ReaderProtocol.extractText(decrypted);
                }
            }
        }

        // only the final frame with the card data and portrait is longer than 1024 bytes
        if (decrypted == null || decrypted.length <= 1024) {
            // Every branch that does not return arrives at this test. A decrypted frame over 1024
            // bytes is therefore parsed whichever byte pair it carried.
            return;
        }
        // Called with 50 once per card-data frame, before any parsing.
        this.mediator.resetOrderTimes(50);
        DeviceLog.debug("SENTER.DEVICE_LOG", String.format("isImageResult order_times= %d", this.mediator.orderTimes));

        this.mediator.notifyOrderTimes(false);
        // extractDataBytes takes the card block out of the decrypted frame and reassembleChunks
        // rejoins it. The result holds what parseIdentityCard reads, the image at offset + 14, and
        // an optional checkcode after the image.
        byte[] data = ReaderProtocol.extractDataBytes(decrypted);
        byte[] header = ReaderProtocol.reassembleChunks(data);
        // Bytes 10 through 13 are read next, so fewer than 14 bytes aborts.
        if (header == null || header.length < 14) {
            if (this.mediator.errorHelper != null) {
                this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
            }
            CardReaderThread.handler.sendEmptyMessage(10002);
            return;
        }

        // Bytes 10–11 and 12–13 hold the image offset and length, high byte first, each byte
        // unsigned. For example, 0x01,0x00 gives 256 and 0x03,0xFF gives 1023.
        int offset = ((header[10] & 0xFF) << 8) + (header[11] & 0xFF);
        // Each value is built from two unsigned bytes, so both range from 0 to 65535, and the
        // bounds sum below cannot overflow an int.
        int length1 = ((header[12] & 0xFF) << 8) + (header[13] & 0xFF);
        // The image takes length1 + 1 bytes starting at offset + 14, and all of it must lie inside
        // header. For example, offset 256 and length1 1023 need header.length of at least 256 + 14
        // + 1024 = 1294.
        if (offset < 0 || length1 < 0 || offset + 14 + length1 + 1 > header.length) {
            if (this.mediator.errorHelper != null) {
                this.mediator.errorCode = this.mediator.errorHelper.write(ReaderProtocol.blockWriteCommand, ReaderProtocol.blockWriteCommand.length);
            }
            CardReaderThread.handler.sendEmptyMessage(10002);
            return;
        }
        IdentityCard identityCard = ReaderProtocol.parseIdentityCard(header);

        // ivBytes comes from the 03 32 step and errorMessage from the 05 16 frame. If the 03 32
        // step never ran, toAscii turns the null into "", and SAMID is whatever errorMessage holds
        // at this point.
        identityCard.DN = ByteUtils.toAscii(this.mediator.ivBytes);
        identityCard.SAMID = this.mediator.errorMessage;
        // header itself is stored, not a copy, and the image and checkcode below are read from the
        // same array.
        identityCard.originalBytes = header;
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so originalString
        // contains line breaks.
        identityCard.originalString = Base64.encodeToString(header, Base64.DEFAULT);
        // The socket is closed once the card fields are filled, before the image is copied and
        // reported.
        this.mediator.closeSocket();

        // The image is length1 + 1 bytes. For example, length1 1023 gives 1024 bytes.
        byte[] imageBytes = new byte[length1 + 1];
        // The bounds check above keeps this copy inside header.
        System.arraycopy(header, offset + 14, imageBytes, 0, length1 + 1);

        byte[] prefix = new byte[2];
        prefix[1] = 0x20;
        byte[] lengthBytes = ByteUtils.intToBytes(length1);

        ByteUtils.concat(ByteUtils.concat(prefix, lengthBytes), imageBytes);

        // A checkcode is read only when five 0xAA bytes follow the image directly and 32 more
        // bytes come after them. With checkcodeStart 1294, header must be at least 1331 bytes.
        // Otherwise checkcode is set to an empty string, never null.
        int checkcodeStart = offset + 14 + length1 + 1;
        if (header.length >= checkcodeStart + 5 + 32
                && header[checkcodeStart] == (byte) 0xAA
                && header[checkcodeStart + 1] == (byte) 0xAA
                && header[checkcodeStart + 2] == (byte) 0xAA
                && header[checkcodeStart + 3] == (byte) 0xAA
                && header[checkcodeStart + 4] == (byte) 0xAA) {
            byte[] checkcodeBytes = new byte[32];
            System.arraycopy(header, checkcodeStart + 5, checkcodeBytes, 0, 32);
            // new String decodes with the platform default charset, unlike the US-ASCII toAscii
            // used for DN.
            identityCard.checkcode = new String(checkcodeBytes);
        } else {
            identityCard.checkcode = "";
        }


        // The card message is posted before decodePhoto gets the image bytes.
        Message msg = new Message();
        msg.what = 30000003;
        msg.obj = identityCard;
        CardReaderThread.handler.sendMessage(msg);

        this.mediator.decodePhoto(imageBytes);

        DeviceLog.debug("SENTER.DEVICE_LOG", ">1024");

        if (this.mediator.errorHelper != null) {
            // A successful read ends with authKeyCommand, not blockWriteCommand. The write result
            // is not checked.
            this.mediator.errorHelper.write(ReaderProtocol.authKeyCommand, ReaderProtocol.authKeyCommand.length);
        }
        // closeSocket runs a second time here, after the reader write.
        this.mediator.closeSocket();
    }
}
