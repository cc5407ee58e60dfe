/*
 * Relays a remote card-reading session between a server link and a local reader. Each incoming
 * frame is either a three-byte 0xFF marker, a plain OK reply, a key-exchange frame, or an
 * encrypted frame that parseResponse decrypts. The decrypted body's bytes 2 and 3 pick the next
 * step. That step either forwards a command to the reader through ivBytes.transceive or sends
 * reader data back through aesKeyBytes.send, encrypted with uiHandler and handler. All session
 * state lives in fields of the owning DeviceMediator and is shared across calls: key material,
 * cardSerial, rsaUtils, isRetrying and hasSam. Because of this, steps must arrive in order: key
 * exchange, card selection, authentication, section transfer, then the full record. Outcomes are
 * reported as numbered messages posted to DeviceMediator.messageHandler.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.os.Message;
import android.util.Base64;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.callback.DataCallback;
import cn.com.ralvivan.sdkdefault.helper.ProtocolHelper;
import cn.com.ralvivan.sdkdefault.transport.state.ConnectionState;

import android_serialport_api.ByteUtils;

import java.util.Arrays;

/**
 * A single-callback class whose only state is the back reference to its mediator, so every step
 * reads and writes the mediator's fields rather than its own.
 */
final class ResponseHandler implements DataCallback {
    /**
     * Set once by the constructor; every branch below reads or writes this mediator's fields, and
     * all messages go out through its static messageHandler.
     */
    private DeviceMediator owner;

    ResponseHandler(DeviceMediator deviceMediator) {
        this.owner = deviceMediator;
    }

    /**
     * Each call returns after posting at most one outcome message; the nested if/else chain means
     * exactly one dispatch branch runs per frame, and only decrypted frames can reach the
     * full-record block at the end.
     */
    @Override
    public final void onResponse(byte[] data) {
        byte[] aesBody = null;
        // Called with true on every incoming frame; the full-record block calls it again with
        // false.
        DeviceMediator.access$2100(this.owner, true);
        // Three 0xFF bytes (each -1 as a signed Java byte) are matched before anything else, so
        // this marker never reaches decoding and only posts message 10002.
        if (data.length == 3 && data[0] == (byte) -1 && data[1] == (byte) -1 && data[2] == (byte) -1) {
            DeviceLog.log("SENTER.DEVICE_LOG", "ff ff ff ");
            DeviceMediator.messageHandler.sendEmptyMessage(10002);
        } else if (ProtocolHelper.isOkResponse(data)) {
            // The first six bytes are skipped and the rest is posted as message 40000004; a
            // 10-byte reply, for example, yields a 4-byte body.
            aesBody = Arrays.copyOfRange(data, 6, data.length);
            Message messNew = new Message();
            messNew.what = 40000004;
            messNew.obj = aesBody;
            DeviceMediator.messageHandler.sendMessage(messNew);
        } else {
            // The raw frame's bytes 2 and 3 being 0x01, 0x20 marks the key exchange; every other
            // frame goes to parseResponse and is dispatched on bytes 2 and 3 of the decrypted
            // body.
            if (data[2] == (byte) 1 && data[3] == (byte) 32) {
                // Session key exchange between reader and server
                byte[] aesListFormat = ProtocolHelper.buildChunk(data, this.owner.serverPort);
                // A null chunk ends the exchange with message 10003 before any mediator field is
                // touched.
                if (aesListFormat == null) {
                    DeviceMediator.messageHandler.sendEmptyMessage(10003);
                    return;
                }
                // The body goes to uiHandler and the header to aesKey. uiHandler is then passed,
                // with handler, to every later encryptDataFrame, encryptFrame and encryptPacket
                // call, so this exchange must finish before any of those steps.
                this.owner.uiHandler = ProtocolHelper.bodyBytes(aesListFormat);
                this.owner.aesKey = ProtocolHelper.headerBytes(aesListFormat);
                StringBuilder sb = new StringBuilder("密钥:");
                // Only a placeholder is logged in place of the key bytes.
                DeviceLog.log("SENTER.DEVICE_LOG", sb.append("***").toString());
                // aesKey is framed to 64 bytes and sent to the reader. The link state is tested
                // before the reply is used, because a CLOSE state ends the exchange with message
                // 10002.
                byte[] getServerRound = this.owner.ivBytes.transceive(ProtocolHelper.buildFrame64(this.owner.aesKey));
                if (this.owner.ivBytes.getState() == ConnectionState.CLOSE) {
                    DeviceLog.log("SENTER.DEVICE_LOG", "otg send server rand error");
                    DeviceMediator.messageHandler.sendEmptyMessage(10002);
                    return;
                }
                sb = new StringBuilder("ServerRound:");
                DeviceLog.log("SENTER.DEVICE_LOG", sb.append(ByteUtils.toHexString(this.owner.aesKey)).toString());
                sb = new StringBuilder("getServerRound:");
                DeviceLog.log("SENTER.DEVICE_LOG", sb.append(ByteUtils.toHexString(getServerRound)).toString());
                // initCommand turns the reader's reply into encryptedPacket, which is logged in
                // hex before it is checked.
                this.owner.encryptedPacket = ProtocolHelper.initCommand(getServerRound);
                sb = new StringBuilder("otgDeviceAES:");
                DeviceLog.log("SENTER.DEVICE_LOG", sb.append(ByteUtils.toHexString(this.owner.encryptedPacket)).toString());
                if (!(this.owner.encryptedPacket == null || this.owner.encryptedPacket[this.owner.encryptedPacket.length - 1] != (byte) 0)) {
                    DeviceLog.log("SENTER.DEVICE_LOG", "otg send device aes error");
                    DeviceMediator.messageHandler.sendEmptyMessage(10002);
                    return;
                } else if (DeviceMediator.access$5500(this.owner)) {
                    // Throughout this method, a send returning true is handled as a failed send
                    // and posts message 90000001.
                    if (this.owner.aesKeyBytes.send(this.owner.keyPacket)) {
                        DeviceLog.log("SENTER.DEVICE_LOG", "otg send ccid error1");
                        DeviceMediator.messageHandler.sendEmptyMessage(90000001);
                        return;
                    }
                } else {
                    DeviceLog.log("SENTER.DEVICE_LOG", "otg send ccid error2");
                    DeviceMediator.messageHandler.sendEmptyMessage(10002);
                    return;
                }
            } else {
                // Every frame other than the key exchange is turned into aesBody here; the
                // branches below then test fixed offsets of that body.
                aesBody = this.owner.parseResponse(data);
                StringBuilder sb = new StringBuilder("解密数据:");
                DeviceLog.log("SENTER.DEVICE_LOG", sb.append(ByteUtils.toHexString(aesBody)).toString());
                // On an error body, byte 18 travels as the message object with 10003. A
                // buildChunk(aesBody, 11) frame is still sent to the reader before returning.
                if (ProtocolHelper.checkErrorResponse(aesBody)) {
                    DeviceLog.log("SENTER.STAGE_LOG", "sam error----");
                    Message messNew = new Message();
                    messNew.what = 10003;
                    messNew.obj = Byte.valueOf(aesBody[18]);
                    DeviceMediator.messageHandler.sendMessage(messNew);
                    this.owner.ivBytes.transceive(ProtocolHelper.buildChunk(aesBody, 11));
                    return;
                } else if (aesBody[2] == (byte) 3 && aesBody[3] == (byte) 32 && aesBody[8] == (byte) 1) {
                    DeviceLog.log("SENTER.DEVICE_LOG", "03 32");
                    // Four commands, each padded to 64 bytes, go to the reader in fixed order:
                    // select, read, halt, auth. All four replies are gathered before any of them
                    // is checked.
                    byte[] questa = this.owner.ivBytes.transceive(ProtocolHelper.padTo64(ProtocolHelper.selectCommand));
                    byte[] questb = this.owner.ivBytes.transceive(ProtocolHelper.padTo64(ProtocolHelper.readCommand));
                    StringBuilder headFormat = new StringBuilder("questa:");
                    DeviceLog.log("SENTER.DEVICE_LOG", headFormat.append(ByteUtils.toHexString(questa)).toString());
                    headFormat = new StringBuilder("questb:");
                    DeviceLog.log("SENTER.DEVICE_LOG", headFormat.append(ByteUtils.toHexString(questb)).toString());
                    byte[] read40a = this.owner.ivBytes.transceive(ProtocolHelper.padTo64(ProtocolHelper.haltCommand));
                    byte[] read40b = this.owner.ivBytes.transceive(ProtocolHelper.padTo64(ProtocolHelper.authCommand));
                    headFormat = new StringBuilder("读文件40:");
                    DeviceLog.log("SENTER.DEVICE_LOG", headFormat.append(ByteUtils.toHexString(read40a)).toString());
                    headFormat = new StringBuilder("读文件40:");
                    DeviceLog.log("SENTER.DEVICE_LOG", headFormat.append(ByteUtils.toHexString(read40b)).toString());
                    // The link state is checked before the nulls. A dropped link posts a bare
                    // 10002, while a null reply on an open link posts 10002 with "card error".
                    if (this.owner.ivBytes.getState() == ConnectionState.CLOSE) {
                        DeviceMediator.messageHandler.sendEmptyMessage(10002);
                        return;
                    } else if (questa == null || questb == null || read40a == null || read40b == null) {
                        Message messNew = new Message();
                        messNew.what = 10002;
                        messNew.obj = "card error";
                        DeviceMediator.messageHandler.sendMessage(messNew);
                        return;
                    } else {
                        // cardSerial is taken from the auth reply and kept until the full record
                        // arrives, where it becomes card.DN.
                        this.owner.cardSerial = ProtocolHelper.extractBlock16(read40b);
                        byte[] questa_f = ProtocolHelper.trimResponse(questa);
                        byte[] questb_f = ProtocolHelper.trimResponse(questb);
                        byte[] read40a_f = ProtocolHelper.trimResponse(read40a);
                        byte[] read40b_f = ProtocolHelper.trimResponse(read40b);
                        // The trimmed replies are joined as select+read followed by halt+auth,
                        // then sent as a "1000" frame encrypted with uiHandler and handler.
                        byte[] clientRand = ByteUtils.concat(ByteUtils.concat(questa_f, questb_f), ByteUtils.concat(read40a_f, read40b_f));
                        StringBuilder ss = new StringBuilder("发送读文件40:");
                        DeviceLog.log("SENTER.DEVICE_LOG", ss.append(ByteUtils.toHexString(clientRand)).toString());
                        byte[] chanelHandle = ProtocolHelper.encryptDataFrame("1000", clientRand, this.owner.uiHandler, this.owner.handler);
                        if (this.owner.aesKeyBytes.send(chanelHandle)) {
                            DeviceMediator.messageHandler.sendEmptyMessage(90000001);
                            return;
                        }
                    }
                } else if (aesBody[2] == (byte) 2 && aesBody[3] == (byte) 16) {
                    StringBuilder sb2 = new StringBuilder();
                    Object[] objArr = new Object[2];
                    objArr[0] = Byte.valueOf(aesBody[11]);
                    objArr[1] = Byte.valueOf(aesBody[12]);
                    DeviceLog.log("SENTER.DEVICE_LOG", sb2.append(String.format("%02x,%02x", objArr)).toString());
                    if (aesBody[11] == (byte) 0 && aesBody[12] == (byte) -120) {
                        // extractBlock64 takes the 64-byte command from the body; the reader's
                        // reply is trimmed and wrapped as a "1001" frame, the same path the 0x84
                        // step uses.
                        byte[] read40_1 = this.owner.ivBytes.transceive(ProtocolHelper.extractBlock64(aesBody));
                        StringBuilder sbReq = new StringBuilder("内部鉴别:");
                        DeviceLog.log("SENTER.DEVICE_LOG", sbReq.append(ByteUtils.toHexString(read40_1)).toString());
                        if (this.owner.ivBytes.getState() == ConnectionState.CLOSE) {
                            DeviceMediator.messageHandler.sendEmptyMessage(10002);
                            return;
                        } else if (read40_1 == null) {
                            Message messNew = new Message();
                            messNew.what = 10002;
                            messNew.obj = "card error";
                            DeviceMediator.messageHandler.sendMessage(messNew);
                            return;
                        } else {
                            read40_1 = ProtocolHelper.trimResponse(read40_1);
                            byte[] chanelHandle = ProtocolHelper.encryptFrame("1001", read40_1, this.owner.uiHandler, this.owner.handler);
                            // A null handler is only logged here; encryptFrame has already run
                            // with it.
                            if (this.owner.handler == null) {
                                DeviceLog.log("SENTER.DEVICE_LOG", "mAESUtils == null");
                            }
                            StringBuilder sbHandle = new StringBuilder("发送网络数据:");
                            DeviceLog.log("SENTER.DEVICE_LOG", sbHandle.append(ByteUtils.toHexString(chanelHandle)).toString());
                            if (this.owner.aesKeyBytes == null) {
                                sbHandle = new StringBuilder("发送网络数据:socket null");
                                DeviceLog.log("SENTER.DEVICE_LOG", sbHandle.toString());
                            }
                            // A null aesKeyBytes makes this condition false, so nothing is sent
                            // and the method continues to the final size check.
                            if (this.owner.aesKeyBytes != null ? this.owner.aesKeyBytes.send(chanelHandle) : false) {
                                StringBuilder sbCase = new StringBuilder("发送网络数据:失败");
                                DeviceLog.log("SENTER.DEVICE_LOG", sbCase.toString());
                                DeviceMediator.messageHandler.sendEmptyMessage(90000001);
                                return;
                            }
                        }
                    } else if (aesBody[11] == (byte) 0 && aesBody[12] == (byte) -124) {
                        byte[] chanelhand_2 = this.owner.ivBytes.transceive(ProtocolHelper.extractBlock64(aesBody));
                        StringBuilder rndCase = new StringBuilder("随机数:");
                        DeviceLog.log("SENTER.DEVICE_LOG", rndCase.append(ByteUtils.toHexString(chanelhand_2)).toString());
                        if (this.owner.ivBytes.getState() == ConnectionState.CLOSE) {
                            DeviceMediator.messageHandler.sendEmptyMessage(10002);
                            return;
                        } else if (chanelhand_2 != null) {
                            chanelhand_2 = ProtocolHelper.trimResponse(chanelhand_2);
                            byte[] sendPacket = ProtocolHelper.encryptFrame("1001", chanelhand_2, this.owner.uiHandler, this.owner.handler);
                            if (this.owner.aesKeyBytes.send(sendPacket)) {
                                StringBuilder retryCase = new StringBuilder("发送网络数据:失败");
                                DeviceLog.log("SENTER.DEVICE_LOG", retryCase.toString());
                                DeviceMediator.messageHandler.sendEmptyMessage(90000001);
                                return;
                            }
                        }
                    } else if (aesBody[11] == (byte) 0 && aesBody[12] == (byte) -126) {
                        byte[] read_2001c = this.owner.ivBytes.transceive(ProtocolHelper.extractBlock64(aesBody));
                        StringBuilder payload = new StringBuilder("外部鉴别:");
                        DeviceLog.log("SENTER.DEVICE_LOG", payload.append(ByteUtils.toHexString(read_2001c)).toString());
                        StringBuilder flag = new StringBuilder("900000位置:");
                        // indexOf yields -1 when the status text is absent from the hex reply, and
                        // that position is what gets logged.
                        DeviceLog.log("SENTER.DEVICE_LOG", flag.append(ByteUtils.toHexString(read_2001c).indexOf("900000")).toString());
                        if (this.owner.ivBytes.getState() == ConnectionState.CLOSE) {
                            DeviceMediator.messageHandler.sendEmptyMessage(10002);
                            return;
                        }
                        // Card files are read only after a successful external authentication
                        if (ByteUtils.toHexString(read_2001c).indexOf("900000") >= 0 && !this.owner.isRetrying) {
                            try {
                                DeviceLog.log("SENTER.DEVICE_LOG", "get call");
                                DeviceMediator deviceMediator = this.owner;
                                Transport transport = this.owner.ivBytes;
                                deviceMediator.isRetrying = new IdCardReader(transport).read();
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.owner.isRetrying = false;
                                DeviceLog.log("SENTER.DEVICE_LOG", "err call");
                            }
                            flag = new StringBuilder("读文件结果:");
                            DeviceLog.log("SENTER.DEVICE_LOG", flag.append(this.owner.isRetrying).toString());
                        }
                        if (!this.owner.isRetrying) {
                            flag = new StringBuilder("取身份证失败:");
                            DeviceLog.log("SENTER.DEVICE_LOG", flag.append(this.owner.isRetrying).toString());
                            DeviceMediator.messageHandler.sendEmptyMessage(10002);
                            return;
                        }
                        // While hasSam is false, section 0 is sent as a "3002" frame. Exceptions
                        // from readSection or encryption are printed and swallowed, so no message
                        // is posted.
                        if (!this.owner.hasSam) {
                            try {
                                byte[] socketPacket = ProtocolHelper.encryptDataFrame("3002", this.owner.ivBytes.readSection(0), this.owner.uiHandler, this.owner.handler);
                                if (this.owner.aesKeyBytes.send(socketPacket)) {
                                    DeviceMediator.messageHandler.sendEmptyMessage(90000001);
                                    return;
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                } else if (aesBody[2] == (byte) 3 && aesBody[3] == (byte) 48) {
                    DeviceLog.log("SENTER.DEVICE_LOG", "6011");
                    try {
                        byte[] socketPacket = ProtocolHelper.encryptDataFrame("3004", this.owner.ivBytes.readSection(1), this.owner.uiHandler, this.owner.handler);
                        if (this.owner.aesKeyBytes.send(socketPacket)) {
                            DeviceMediator.messageHandler.sendEmptyMessage(90000001);
                            return;
                        }
                    } catch (Exception e22) {
                        e22.printStackTrace();
                    }
                } else if (aesBody[2] == (byte) 5 && aesBody[3] == (byte) 48) {
                    DeviceLog.log("SENTER.DEVICE_LOG", "6012");
                    try {
                        byte[] idCard = ProtocolHelper.encryptDataFrame("3006", this.owner.ivBytes.readSection(2), this.owner.uiHandler, this.owner.handler);
                        if (this.owner.aesKeyBytes.send(idCard)) {
                            DeviceMediator.messageHandler.sendEmptyMessage(90000001);
                            return;
                        }
                    } catch (Exception e222) {
                        e222.printStackTrace();
                    }
                } else if (aesBody[2] == (byte) 7 && aesBody[3] == (byte) 48) {
                    DeviceLog.log("SENTER.DEVICE_LOG", "6013");
                    try {
                        byte[] finger = this.owner.ivBytes.readSection(3);
                        // When hasNonZero rejects section 3, no "3008" frame is sent. Instead, the
                        // start packet built from ackCommand and uidReadCommand goes out at once,
                        // which is the same step a 0x09, 0x30 body triggers.
                        if (ProtocolHelper.hasNonZero(finger)) {
                            byte[] fingerCard = ProtocolHelper.encryptDataFrame("3008", finger, this.owner.uiHandler, this.owner.handler);
                            if (this.owner.aesKeyBytes.send(fingerCard)) {
                                DeviceMediator.messageHandler.sendEmptyMessage(90000001);
                                return;
                            }
                        } else {
                            DeviceLog.log("SENTER.DEVICE_LOG", "启动读卡 no zhiwen");
                            // Setting hasSam here also keeps later 0x82 replies from sending
                            // section 0 again.
                            this.owner.hasSam = true;
                            this.owner.terminalId = ProtocolHelper.encryptPacket(this.owner.handler, this.owner.uiHandler, ProtocolHelper.ackCommand, ProtocolHelper.uidReadCommand);
                            if (this.owner.aesKeyBytes == null) {
                                DeviceLog.log("SENTER.DEVICE_LOG", " socket == null");
                            }
                            if (this.owner.aesKeyBytes.send(this.owner.terminalId)) {
                                DeviceMediator.messageHandler.sendEmptyMessage(90000001);
                                return;
                            }
                        }
                    } catch (Exception e2222) {
                        e2222.printStackTrace();
                    }
                } else if (aesBody[2] == (byte) 9 && aesBody[3] == (byte) 48) {
                    DeviceLog.log("SENTER.DEVICE_LOG", "6021");
                    DeviceLog.log("SENTER.DEVICE_LOG", "启动读卡 have zhiwen");
                    this.owner.hasSam = true;
                    this.owner.terminalId = ProtocolHelper.encryptPacket(this.owner.handler, this.owner.uiHandler, ProtocolHelper.ackCommand, ProtocolHelper.uidReadCommand);
                    if (this.owner.aesKeyBytes.send(this.owner.terminalId)) {
                        DeviceMediator.messageHandler.sendEmptyMessage(90000001);
                        return;
                    }
                } else if (aesBody[2] == (byte) 3 && aesBody[3] == (byte) 32 && aesBody[8] == (byte) 0) {
                    DeviceLog.log("SENTER.DEVICE_LOG", "非法sam:");
                    DeviceMediator.messageHandler.sendEmptyMessage(90000008);
                    return;
                } else if (aesBody[2] == (byte) 5 && aesBody[3] == (byte) 16) {
                    // extractText's result is stored in rsaUtils and later copied into card.SAMID,
                    // so this body must arrive before the full record for SAMID to be filled.
                    this.owner.rsaUtils = ProtocolHelper.extractText(aesBody);
                }
            }
            // A response this large carries the complete card record
            if (aesBody != null && aesBody.length > 1024) {
                // state is set to 50 and access$2100 is called with false before reassembly
                // begins.
                this.owner.state = 50;
                DeviceMediator.access$2100(this.owner, false);
                // removedata is kept because the final frame sent to the reader is built from it
                // rather than from the reassembled record.
                byte[] removedata = ProtocolHelper.extractDataBytes(aesBody);
                aesBody = ProtocolHelper.reassembleChunks(removedata);
                // At least 14 bytes are required, because the two length fields at offsets 10 to
                // 13 are read next.
                if (aesBody == null || aesBody.length < 14) {
                    this.owner.resetState();
                    DeviceMediator.messageHandler.sendEmptyMessage(10002);
                    return;
                }
                // These are two big-endian 16-bit lengths whose high bytes are signed, so a high
                // byte of 0x80 or more gives a negative value that the next check rejects. For
                // example, bytes 10..13 = 01 00 04 00 give lenPos 256 and fpLen 1024.
                int lenPos = (aesBody[10] << 8) + (aesBody[11] & 0xFF);
                int fpLen = (aesBody[12] << 8) + (aesBody[13] & 0xFF);
                // The record holds a 14-byte header, lenPos bytes, then fpLen+1 bytes. With 256
                // and 1024 the body needs at least 256+14+1024+1 = 1295 bytes; a shorter body
                // resets state and posts 10002.
                if (lenPos < 0 || fpLen < 0 || lenPos + 14 + fpLen + 1 > aesBody.length) {
                    this.owner.resetState();
                    DeviceMediator.messageHandler.sendEmptyMessage(10002);
                    return;
                }
                IdentityCard card = ProtocolHelper.parseIdentityCard(aesBody);
                // cardSerial and rsaUtils come from earlier steps of the same session, so those
                // steps must run before this block.
                card.DN = ByteUtils.toAscii(this.owner.cardSerial);
                card.SAMID = this.owner.rsaUtils;
                card.originalBytes = aesBody;
                card.originalString = Base64.encodeToString(aesBody, Base64.DEFAULT);
                // Mediator state is reset before the card message and the closing frames go out.
                this.owner.resetState();
                // fpLen+1 bytes are copied starting right after the header and the lenPos bytes.
                // In the example that is 1025 bytes from index 270 to 1294, which stays in bounds
                // because of the check above.
                byte[] fpData = new byte[(fpLen + 1)];
                System.arraycopy(aesBody, lenPos + 14, fpData, 0, fpLen + 1);
                byte[] outerBytes = new byte[2];
                outerBytes[1] = (byte) 32;
                outerBytes = ByteUtils.concat(ByteUtils.concat(outerBytes, ByteUtils.intToBytes(fpLen)), fpData);
                // checkcodeIndex is the first byte after the copied data, which is 1295 in the
                // example.
                int checkcodeIndex = ((lenPos + 14) + fpLen) + 1;
                // The checkcode is read only when five 0xAA bytes (-86 signed) sit at
                // checkcodeIndex and 32 more bytes follow, meaning at least 1295+37 = 1332 bytes
                // in the example; otherwise it is an empty string.
                if (aesBody.length < checkcodeIndex + 5 + 32 || aesBody[checkcodeIndex] != (byte) -86 || aesBody[checkcodeIndex + 1] != (byte) -86 || aesBody[checkcodeIndex + 2] != (byte) -86 || aesBody[checkcodeIndex + 3] != (byte) -86 || aesBody[checkcodeIndex + 4] != (byte) -86) {
                    card.checkcode = "";
                } else {
                    byte[] checkcodeBytes = new byte[32];
                    System.arraycopy(aesBody, checkcodeIndex + 5, checkcodeBytes, 0, 32);
                    // These 32 bytes are decoded with the platform's default charset.
                    card.checkcode = new String(checkcodeBytes);
                }
                // After the card is posted as 30000003, three things follow in order: access$5400
                // receives fpData, a buildChunk(removedata, 3) frame goes to the reader, and
                // access$6800 runs last.
                Message messNew = new Message();
                messNew.what = 30000003;
                messNew.obj = card;
                DeviceMediator.messageHandler.sendMessage(messNew);
                DeviceMediator.access$5400(this.owner, fpData);
                this.owner.ivBytes.transceive(ProtocolHelper.buildChunk(removedata, 3));
                DeviceMediator.access$6800(this.owner);
            }
        }
    }
}
