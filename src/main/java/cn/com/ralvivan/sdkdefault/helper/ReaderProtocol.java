/*
 * Builds, encrypts, reads and parses the byte frames exchanged with a card reader over a
 * CardReader or SerialPort link, then turns a decoded identity-card record into model objects,
 * JSON or PNG bytes. Outgoing data is either a fixed command array or a frame built here. The
 * encrypt methods prepend a header of {2,0}, the byte-reversed logical id and the little-endian
 * ciphertext length, and some first split the payload into chunks that each start with one zero
 * byte. Incoming data is gathered by readResponse or readFromPort until the length declared in its
 * first two bytes is reached, with {-1,-1,-1} as the failure result that isAllOnes detects.
 * decryptFrame, reassembleChunks and the extract helpers then slice fixed offsets. Every member is
 * static, and the only shared state is headerPrefix, which the encrypt methods only read.
 */
package cn.com.ralvivan.sdkdefault.helper;

import android.graphics.Bitmap;

import android_serialport_api.ByteUtils;
import android_serialport_api.SerialPort;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.mediator.impl.CardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

import com.senter.encryptjni.AESUtils;
import com.senter.encryptjni.RSAUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and keeps no instance state between calls.
 */
public final class ReaderProtocol {

    /**
     * Four byte counts, 320, 256, 1024 and 1024, each written as a multiple of four.
     */
    public static final int[] bufferSizes = new int[]{80 * 4, 64 * 4, 256 * 4, 256 * 4};

    /**
     * Fixed command sequences sent as they are; every user shares the same array instances, so
     * callers must not write into them.
     */
    public static final byte[] initCommand = new byte[]{15, 0, 80, 0, 0, 0, 0, -47, 3, 0, -127, 0, 112, -64, 0};
    public static final byte[] statusCommand = new byte[]{4, 0, 8, 0};
    public static final byte[] haltCommand = new byte[]{5, 0, 0};
    public static final byte[] configCommand = new byte[]{29, 0, 0, 0, 0, 0, 8, 1, 8};
    /**
     * The four cardCommands entries share these first six bytes and differ only in the last one.
     */
    public static final byte[] selectCommand = new byte[]{0, -92, 0, 0, 2, 96, 2};
    public static final byte[] authCommand = new byte[]{-128, -80, 0, 0, 32};
    public static final byte[] blockReadCommand = new byte[]{7, 0, 0, -124, 0, 0, 8, 0};
    // zero-padded to a 64-byte frame
    public static final byte[] blockWriteCommand = Arrays.copyOf(new byte[]{13, 0, -86, -86, -86, -106, 105, 0, 4, 0, 0, 65, 69}, 64);
    public static final byte[] authKeyCommand = new byte[]{14, 0, -86, -86, -86, -106, 105, 5, 0, 0, 0, -112, 0, 0};
    /**
     * The same 13 bytes that open blockWriteCommand, without the zero padding.
     */
    public static final byte[] writeCommand = new byte[]{13, 0, -86, -86, -86, -106, 105, 0, 4, 0, 0, 65, 69};
    /**
     * Bytes 1..5 here are the sequence -86,-86,-86,-106,105 that writeCommand, authKeyCommand and
     * the built auth frames carry at 2..6 and that checkErrorResponse expects at 11..15.
     */
    public static final byte[] uidReadCommand = new byte[]{0, -86, -86, -86, -106, 105, 0, 3, 48, 1, 50};
    public static final byte[][] cardCommands = new byte[][]{
            new byte[]{0, -92, 0, 0, 2, 96, 17},
            new byte[]{0, -92, 0, 0, 2, 96, 18},
            new byte[]{0, -92, 0, 0, 2, 96, 19},
            new byte[]{0, -92, 0, 0, 2, 96, 33}
    };
    public static final byte[] pollCommand = new byte[]{-128, -80, 0, 0, 80};
    public static final byte[] ackCommand = new byte[]{48,16};


    // leading bytes of every encrypted frame header
    private static byte[] headerPrefix = new byte[]{2, 0};

    /**
     * Encrypts the packet after spreading it into 64-byte chunks that each get one leading zero
     * byte, and puts the shared frame header in front of the result. Only the number of bytes
     * declared in the packet's own first two bytes is sent; a null packet returns null.
     */
    public static byte[] encryptPacket(String logicalIdText, byte[] packet, byte[] key, AESUtils aesUtils) {
        if (packet == null) {
            return null;
        }
        byte[] lengthBytes = new byte[2];
        lengthBytes[0] = packet[0];
        lengthBytes[1] = packet[1];
        // The declared length counts the two length bytes as well, because the copy starts at
        // index 0; a declared length larger than packet.length makes the arraycopy throw
        // IndexOutOfBoundsException.
        byte[] body = new byte[ByteUtils.bytesToShort(lengthBytes)];
        System.arraycopy(packet, 0, body, 0, body.length);
        byte[] logicalId = ByteUtils.hexToBytes(logicalIdText);
        // Whatever bytes hexToBytes yields are reversed in place, so {1,2,3,4} goes on the wire as
        // {4,3,2,1}.
        ArrayUtils.reverse(logicalId);

        // one extra byte is reserved in front of every 64-byte chunk
        byte[] chunked = new byte[(body.length + ((int) Math.ceil(body.length / 64.0d)))];
        // Writing starts at 1 because index 0 is the first chunk's reserved byte. Example: a
        // 100-byte body gives ceil(100/64)=2 chunks and a 102-byte buffer, with data at 1..64 and
        // 66..101 and zeros at 0 and 65.
        int srcIndex = 0;
        int dstIndex = 1;
        boolean isPaddingFinished = false;
        // The flag ends both loops once the body is used up; a body of exactly 64 bytes never sets
        // it and ends because the chunk count is reached.
        for (int chunk = 0; chunk < ((int) Math.ceil(body.length / 64.0d)) && !isPaddingFinished; chunk++) {
            for (int j = 0; j < 64 && !isPaddingFinished; j++) {
                if (srcIndex == body.length) {
                    isPaddingFinished = true;
                } else {
                    chunked[dstIndex] = body[srcIndex];
                    dstIndex++;
                    srcIndex++;
                }
            }
            // Skipping one slot after each chunk is what reserves the zero byte in front of the
            // next chunk.
            dstIndex++;
        }
        // The encryption is timed with nanoTime and logged as whole milliseconds plus the leftover
        // nanoseconds.
        Long startTime = Long.valueOf(System.nanoTime());
        byte[] encrypt = aesUtils.encrypt(key, chunked, chunked.length);
        Long endTime = Long.valueOf(System.nanoTime());
        DeviceLog.log("加密时间", (endTime.longValue() - startTime.longValue()) / 1000000 + "ms :" + (endTime.longValue() - startTime.longValue()) % 1000000);
        // The length field holds the ciphertext length, not the plaintext length, as a 4-byte
        // little-endian int.
        ByteBuffer allocate = ByteBuffer.allocate(4);
        allocate.order(ByteOrder.LITTLE_ENDIAN);
        allocate.putInt(encrypt.length);

        // Result layout: {2,0}, the reversed logical id, the 4-byte length, then the ciphertext.
        return ByteUtils.concat(ByteUtils.concat(headerPrefix, ByteUtils.concat(logicalId, allocate.array())), encrypt);
    }

    /**
     * Uses the same header as encryptPacket but encrypts the whole packet as given, with no
     * length-driven truncation and no chunk bytes.
     */
    public static byte[] encryptFrame(String logicalIdText, byte[] packet, byte[] key, AESUtils aesUtils) {
        if (packet == null) {
            return null;
        }

        byte[] logicalId = ByteUtils.hexToBytes(logicalIdText);
        ArrayUtils.reverse(logicalId);
        byte[] encrypt = aesUtils.encrypt(key, packet, packet.length);

        ByteBuffer dataLengthBuffer = ByteBuffer.allocate(4);
        dataLengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
        dataLengthBuffer.putInt(encrypt.length);

        byte[] header = ByteUtils.concat(headerPrefix, ByteUtils.concat(logicalId, dataLengthBuffer.array()));

        return ByteUtils.concat(header, encrypt);
    }

    /**
     * Builds exactly the frame encryptFrame does; the only added work is logging the plaintext
     * with its length, the ciphertext and the header as hex.
     */
    public static byte[] encryptChunked(String logicalIdText, byte[] packet, byte[] key, AESUtils aesUtils) {
        if (packet == null) {
            return null;
        }

        DeviceLog.log("SENTER.DEVICE_LOG", "分包之前的原始数据:" + ByteUtils.toHexString(packet) + String.format("%d", packet.length));
        byte[] logicalId = ByteUtils.hexToBytes(logicalIdText);
        ArrayUtils.reverse(logicalId);

        byte[] encrypted = aesUtils.encrypt(key, packet, packet.length);

        DeviceLog.log("SENTER.DEVICE_LOG", "加密之后:" + ByteUtils.toHexString(encrypted));

        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(encrypted.length);

        byte[] frameHeader = ByteUtils.concat(headerPrefix, ByteUtils.concat(logicalId, buffer.array()));

        DeviceLog.log("SENTER.DEVICE_LOG", "分包之后frameheader:" + ByteUtils.toHexString(frameHeader));

        return ByteUtils.concat(frameHeader, encrypted);
    }

    /**
     * Prefixes the packet with a little-endian length of packet length + 2 and spreads it over
     * 65-byte chunks whose first byte stays zero. It then encrypts the whole buffer and adds the
     * shared header. reassembleChunks undoes this chunking on the receiving side.
     */
    public static byte[] encryptChunkedFrame(String logicalIdText, byte[] packet, byte[] key, AESUtils aesUtils) {
        if (packet == null) {
            return null;
        }
        byte[] logicalId = ByteUtils.hexToBytes(logicalIdText);
        ArrayUtils.reverse(logicalId);

        // The +3 covers the first chunk's zero byte and the two length bytes. Example: a 100-byte
        // packet gives ceil(103/65)=2 chunks, payloadLen 104 and a length field of 102.
        int chunkCount = (int) Math.ceil((packet.length + 2 + 1) / 65.0d);
        int payloadLen = (packet.length + 2) + chunkCount;
        ByteBuffer lenBuffer = ByteBuffer.allocate(2);
        lenBuffer.order(ByteOrder.LITTLE_ENDIAN);
        lenBuffer.putShort((short) (payloadLen - chunkCount));
        byte[] lenBytes = lenBuffer.array();

        // buffer[0] stays zero as the first chunk's lead byte and the length takes 1..2, so the
        // first chunk has room for only 62 data bytes.
        byte[] buffer = new byte[payloadLen];
        buffer[1] = lenBytes[0];
        buffer[2] = lenBytes[1];

        // Recomputed with the same formula, so the value does not change.
        chunkCount = (int) Math.ceil((packet.length + 2 + 1) / 65.0d);
        int srcIndex = 0;
        int dstIndex = 3;
        // Continuing the 100-byte example: the first pass fills 3..64, dstIndex skips 65 as the
        // next lead byte, and the second pass fills 66..103 with the remaining 38 bytes before the
        // end-of-packet break.
        for (int i = 0; i < chunkCount; i++) {
            if (i == 0) {
                for (int j = 0; j < 62; j++) {
                    if (srcIndex == packet.length) {
                        break;
                    } else {
                       buffer[dstIndex] = packet[srcIndex];
                       srcIndex = srcIndex + 1;
                       dstIndex = dstIndex + 1;
                    }
                }
            } else {
                for (int j = 0; j < 64; j++) {
                    if (srcIndex == packet.length) {
                        break;
                    } else {
                       buffer[dstIndex] = packet[srcIndex];
                       srcIndex = srcIndex + 1;
                       dstIndex = dstIndex + 1;
                    }
                }
            }
            // One skipped slot after every chunk leaves the zero lead byte for the next chunk;
            // after the last chunk it only moves past the end.
            dstIndex = dstIndex + 1;
        }

        // The whole chunked buffer is encrypted as one piece, lead bytes included.
        byte[] encrypted = aesUtils.encrypt(key, buffer, buffer.length);

        ByteBuffer finalLenBuffer = ByteBuffer.allocate(4);
        finalLenBuffer.order(ByteOrder.LITTLE_ENDIAN);
        finalLenBuffer.putInt(encrypted.length);

        byte[] frameHeader = ByteUtils.concat(headerPrefix, ByteUtils.concat(logicalId, finalLenBuffer.array()));

        DeviceLog.log("SENTER.DEVICE_LOG", "分包之后frameheader:" + ByteUtils.toHexString(frameHeader));

        DeviceLog.log("SENTER.DEVICE_LOG", "分包之后:" + ByteUtils.toHexString(buffer));

        return ByteUtils.concat(frameHeader, encrypted);
    }

    /**
     * Reads one response from the CardReader into a 1600-byte buffer and keeps reading until the
     * bytes received equal the length declared in the first two bytes. It returns the whole
     * buffer, trailing zeros included. A read result of -1, a later read of zero or less, or data
     * that would overflow the buffer yields the {-1,-1,-1} result that isAllOnes recognises.
     */
    public static byte[] readResponse(CardReader cardReader) {
        byte[] readBuffer = new byte[400 * 4];
        byte[] fullData = new byte[400 * 4];

        // Clearing first means every byte past the received data is zero when the buffer is
        // returned.
        Arrays.fill(fullData, (byte) 0);
        int readCount = cardReader.read(fullData);
        if (readCount != -1) {
            // trimToLength copies only the declared prefix, and the arraycopy below writes those
            // same bytes back to the start of fullData, so the buffer content stays the same.
            byte[] firstFrame = trimToLength(fullData);
            int responseLen = readLength(firstFrame);
            System.arraycopy(firstFrame, 0, fullData, 0, Math.min(readCount, firstFrame.length));
            // totalLen counts the bytes received so far, starting with the first read.
            int totalLen = 0 + readCount;
            int index = 0;
            // The loop stops only when totalLen exactly equals the declared length, or after the
            // 11th extra chunk; a response that is complete after the first read skips it.
            while (totalLen != responseLen) {
                int chunkLen = cardReader.read(readBuffer);
                if (chunkLen > 0) {
                    // A chunk that would not fit in the remaining space is rejected instead of
                    // being truncated.
                    if (chunkLen > fullData.length - totalLen) {
                        return new byte[]{-1, -1, -1};
                    }
                    System.arraycopy(readBuffer, 0, fullData, totalLen, chunkLen);
                    totalLen += chunkLen;
                    index++;
                    // Caps the extra reads at 11; the partly filled buffer is then returned as if
                    // it were complete.
                    if (index > 10) {
                        break;
                    }
                } else {
                    return new byte[]{-1, -1, -1};
                }
            }
            DeviceLog.log("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.toHexString(fullData));
            return fullData;
        } else {
            return new byte[]{-1, -1, -1};
        }

    }

    /**
     * Serial-port counterpart of readResponse: it collects chunks from serialPort.read until the
     * summed lengths equal the declared length, then trims to that length. An exception or null
     * data on the first read returns {-1,-1,-1}, and so does a failed later read.
     */
    public static byte[] readFromPort(SerialPort serialPort) {
        DeviceLog.log("SENTER.DEVICE_LOG", "SerialPortReadRegoin");
        byte[] readBuffer = null;
        ByteUtils readResult = new ByteUtils();
        byte[] response = new byte[]{-1, -1, -1};

        int responseLen = 0;

        try {
            // The port is passed to its own read method; the returned ByteUtils carries both the
            // data and a length field.
            readResult = serialPort.read(serialPort);
            readBuffer = readResult.data;
            responseLen = readResult.length;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (readBuffer != null) {
            // The declared total length is taken from the first two bytes of the first chunk.
            int expectedLen = readLength(readBuffer);
            int attempts = 0;
            byte[] chunk = readBuffer;

                while (responseLen != expectedLen) {
                    try {
                        readResult = serialPort.read(serialPort);
                        chunk = readResult.data;
                        responseLen += readResult.length;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        chunk = null;
                    }
                    if (chunk == null) {
                        return response;
                    }
                    // Whole chunk arrays are appended, while the loop test uses only the summed
                    // length fields.
                    readBuffer = ByteUtils.concat(readBuffer, chunk);
                    attempts++;
                    if (attempts > 10) {
                        break;
                    }
                }

                // Trimming to the declared length drops anything read past it; if fewer bytes
                // arrived, min keeps the shorter array.
                response = trimToLength(readBuffer);
                DeviceLog.log("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.toHexString(response));
        }

        return response;
    }

    /**
     * Builds an 8-byte header plus ciphertext: {2,0}, the two command bytes in swapped order, and
     * the ciphertext length from ByteUtils.intToBytes at offsets 4..7. decryptFrame and
     * extractDataBytes read frames of this shape. command must have at least two bytes.
     */
    public static byte[] buildEncryptedFrame(AESUtils aesUtils, byte[] key, byte[] command, byte[] payload) {
        byte[] encrypt = aesUtils.encrypt(key, payload, payload.length);
        byte[] frame = new byte[(encrypt.length + 8)];
        frame[0] = 2;
        frame[1] = 0;
        // command[1] goes first, so a command {a,b} appears in the frame as b,a.
        frame[2] = command[1];
        frame[3] = command[0];
        // Exactly four bytes, 4..7, are reserved for the length before the ciphertext begins at 8.
        byte[] lengthBytes = ByteUtils.intToBytes(encrypt.length);
        System.arraycopy(lengthBytes, 0, frame, 4, lengthBytes.length);
        System.arraycopy(encrypt, 0, frame, 8, encrypt.length);
        return frame;
    }

    /**
     * Returns a 64-byte block that starts with {64,0}, holds up to 62 data bytes from offset and
     * is zero after them. Example: 100 bytes of data at offset 62 give 38 data bytes at 2..39. An
     * offset at or past data.length gives a length of zero or less, so only the two lead bytes are
     * set.
     */
    public static byte[] buildChunk(byte[] data, int offset) {
        int index = 0;
        byte[] chunk = new byte[64];
        Arrays.fill(chunk, (byte) 0);
        chunk[0] = 64;
        chunk[1] = 0;
        int length = data.length - offset;
        if (length >= 62) {
            length = 62;
        }
        // dstIndex is advanced before each write, so the first data byte lands at index 2.
        int dstIndex = 1;
        while (index < length) {
            dstIndex++;
            chunk[dstIndex] = data[offset + index];
            index++;
        }
        return chunk;
    }

    /**
     * Decrypts the payload of a frame made of an 8-byte header plus ciphertext. It returns the
     * header, with its length field rewritten to the plaintext length, followed by the plaintext.
     * frame must have at least 8 bytes.
     */
    public static byte[] decryptFrame(byte[] frame, AESUtils aesUtils, byte[] key) {
        byte[] lengthBytes = new byte[]{frame[4], frame[5], frame[6], frame[7]};
        int dataLen = ByteUtils.bytesToInt(lengthBytes);
        byte[] header = new byte[8];
        System.arraycopy(frame, 0, header, 0, 8);
        byte[] decrypted = null;
        // Only a positive length that fits inside the frame is decrypted; otherwise decrypted
        // stays null and the header keeps its original length.
        if (dataLen > 0 && dataLen <= frame.length - 8) {

            byte[] encrypted = new byte[dataLen];
            System.arraycopy(frame, 8, encrypted, 0, dataLen);
            decrypted = aesUtils.decrypt(key, encrypted, encrypted.length);
            // The returned header describes the plaintext, so callers read the new length from
            // 4..7.
            byte[] newLength = ByteUtils.intToBytes(decrypted.length);
            System.arraycopy(newLength, 0, header, 4, newLength.length);
        }
        return ByteUtils.concat(header, decrypted);
    }

    /**
     * RSA-decrypts the payload of a frame whose bytes 2..3 are 1 and 32 and returns exactly 41
     * bytes. Frames under 100 bytes return null. Any other type, an out-of-range length or a
     * plaintext that is not 41 bytes long gives 41 zero bytes instead of an error.
     */
    public static byte[] decryptRsaPayload(byte[] frame, RSAUtils rsaUtils) {
        byte[] bytes = new byte[41];
        if (frame.length < 100) {
            return null;
        }
        // The same 1,32 pair that checkErrorResponse tests at 2..3 and isOkResponse tests at 0..1.
        if (frame[2] == (byte) 1 && frame[3] == (byte) 32) {
            byte[] data = new byte[]{frame[4], frame[5], frame[6], frame[7]};
            int dataLen = ByteUtils.bytesToInt(data);
            if (dataLen > 0 && dataLen <= frame.length - 8) {
                data = new byte[dataLen];
                System.arraycopy(frame, 8, data, 0, dataLen);
                data = rsaUtils.decryptByPrivateKey(data, data.length);
                dataLen = data.length;
                if (dataLen == 41) {
                    System.arraycopy(data, 0, bytes, 0, dataLen);
                } else {
                    Arrays.fill(bytes, (byte) 0);
                }
            } else {
                Arrays.fill(bytes, (byte) 0);
            }
        }
        return bytes;
    }

    /**
     * Concatenates a fixed 6-byte head, six length-prefixed fields and a fixed 2-byte tail. Each
     * field is preceded by its byte count from ByteUtils.shortToBytes. serial and identity must be
     * non-null.
     */
    public static byte[] buildLoginFrame(byte[] firstField, byte[] secondField, byte[] thirdField, String serial, String identity, String deviceId) {
        byte[] firstLength = ByteUtils.shortToBytes(firstField.length);
        byte[] secondLength = ByteUtils.shortToBytes(secondField.length);
        // String.getBytes uses the platform default charset, so the prefix counts bytes, not
        // characters.
        byte[] identityBytes = identity.getBytes();
        byte[] frameHead = new byte[]{(byte) -69, (byte) -69, (byte) -69, (byte) -106, (byte) 105, (byte) -69};
        // A null deviceId is replaced by a fixed built-in string.
        byte[] deviceIdBytes = (deviceId == null ? "865166026465685" : deviceId).getBytes();
        byte[] identityPart = ByteUtils.concat(ByteUtils.shortToBytes(identityBytes.length), identityBytes);
        byte[] deviceIdPart = ByteUtils.concat(ByteUtils.shortToBytes(deviceIdBytes.length), deviceIdBytes);
        byte[] firstPart = ByteUtils.concat(firstLength, firstField);
        byte[] thirdLength = ByteUtils.shortToBytes(thirdField.length);
        byte[] frameTail = new byte[]{(byte) 55, (byte) 1};
        byte[] secondPart = ByteUtils.concat(secondLength, secondField);
        byte[] thirdPart = ByteUtils.concat(thirdLength, thirdField);
        // placeholder bytes used when no serial is given
        byte[] serialBytes = new byte[]{(byte) -69, (byte) -69, (byte) -69, (byte) -69, (byte) -69, (byte) -69, (byte) -69, (byte) -69, (byte) -69, (byte) -69};
        // An empty serial keeps the 10 filler bytes above, so the serial field is never empty.
        if (serial.length() > 0) {
            serialBytes = serial.getBytes();
        }
        byte[] serialPart = ByteUtils.concat(ByteUtils.shortToBytes(serialBytes.length), serialBytes);
        // The nesting fixes the wire order: head, identity, device id, first, second, third,
        // serial, tail.
        byte[] frame = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(frameHead, identityPart), deviceIdPart), firstPart), secondPart), thirdPart), serialPart), frameTail);
        DeviceLog.log("SENTER.DEVICE_LOG", "sendbyte5:" + ByteUtils.toHexString(frame) + String.format("%d", new Object[]{Integer.valueOf(frame.length)}));
        return frame;
    }

    /**
     * Builds a fixed 27-byte frame whose first byte equals its length, then overwrites bytes
     * 17..25 with the first 9 bytes of serial; byte 26 stays zero. serial needs at least 9 bytes
     * or the arraycopy throws.
     */
    public static byte[] buildAuthFrame(byte[] serial) {
        byte[] frame = new byte[27];
        frame[0] = (byte) 27;
        frame[1] = (byte) 0;
        frame[2] = (byte) -86;
        frame[3] = (byte) -86;
        frame[4] = (byte) -86;
        frame[5] = (byte) -106;
        frame[6] = (byte) 105;
        frame[7] = (byte) 0;
        frame[8] = (byte) 18;
        frame[9] = (byte) 2;
        frame[10] = (byte) 0;
        frame[11] = (byte) -1;
        frame[12] = (byte) -93;
        frame[13] = (byte) 12;
        frame[14] = (byte) 1;
        frame[15] = (byte) 0;
        frame[16] = (byte) 9;
        // Bytes 17..25 set here are always replaced by the serial copy below, so only bytes 0..16
        // of this table reach the result.
        frame[17] = (byte) 17;
        frame[18] = (byte) 34;
        frame[19] = (byte) 51;
        frame[20] = (byte) 68;
        frame[21] = (byte) 85;
        frame[22] = (byte) 102;
        frame[23] = (byte) 119;
        frame[24] = (byte) -120;
        frame[25] = (byte) -103;
        System.arraycopy(serial, 0, frame, 17, 9);
        return frame;
    }

    /**
     * Builds a 64-byte frame with 12 fixed bytes, the first 9 bytes of serial at 12..20 and zeros
     * after them; serial needs at least 9 bytes.
     */
    public static byte[] buildFrame64(byte[] serial) {
        byte[] frame = new byte[64];
        frame[0] = (byte) 22;
        frame[1] = (byte) 0;
        frame[2] = (byte) -86;
        frame[3] = (byte) -86;
        frame[4] = (byte) -86;
        frame[5] = (byte) -106;
        frame[6] = (byte) 105;
        frame[7] = (byte) 0;
        frame[8] = (byte) 13;
        frame[9] = (byte) 2;
        frame[10] = (byte) 0;
        frame[11] = (byte) -1;
        System.arraycopy(serial, 0, frame, 12, 9);
        return frame;
    }

    /**
     * Returns ByteUtils.bytesToShort of the first two bytes; null or empty input gives 0, and a
     * one-byte array throws ArrayIndexOutOfBoundsException. readResponse and readFromPort compare
     * their received byte counts against this value.
     */
    public static int readLength(byte[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        return ByteUtils.bytesToShort(new byte[]{data[0], data[1]});
    }

    /**
     * Trims the same way as trimToLength and also logs the result and its length.
     */
    public static byte[] trimResponse(byte[] data) {
        if (data == null) {
            return null;
        }
        int len = Math.min(ByteUtils.bytesToShort(new byte[]{data[0], data[1]}), data.length);
        byte[] result = new byte[len];
        System.arraycopy(data, 0, result, 0, len);
        DeviceLog.log("写卡返回,去0: ", ByteUtils.toHexString(result) + String.format("total_length=%d", new Object[]{Integer.valueOf(len)}));
        return result;
    }

    /**
     * Cuts the array to the length declared in its first two bytes, never past data.length.
     * Example: a 1600-byte buffer that declares 30 yields 30 bytes, while a 20-byte array that
     * declares 30 stays at 20.
     */
    public static byte[] trimToLength(byte[] data) {
        if (data == null) {
            return null;
        }
        int len = Math.min(ByteUtils.bytesToShort(new byte[]{data[0], data[1]}), data.length);
        byte[] result = new byte[len];
        System.arraycopy(data, 0, result, 0, len);
        return result;
    }

    /**
     * True only for the exact 3-byte {-1,-1,-1} result of readResponse and readFromPort; a longer
     * array that starts with those bytes does not match.
     */
    public static boolean isAllOnes(byte[] data) {
        return data.length == 3 && data[0] == (byte) -1 && data[1] == (byte) -1 && data[2] == (byte) -1;
    }

    /**
     * Checks only the first 160 bytes, so the array must be at least that long; |= reads every
     * byte even after a hit.
     */
    public static boolean hasNonZero(byte[] data) {
        boolean hasNonZero = false;
        for (int i = 0; i < 160; i++) {
            hasNonZero |= data[i] != (byte) 0;
        }
        return hasNonZero;
    }

    /**
     * Puts a little-endian length of data.length + 2 in bytes 0..1 of a zero-filled 64-byte array
     * and the data from index 2. Example: 10 data bytes give {12,0}, then the data, then 52 zeros.
     * Data longer than 62 bytes makes the arraycopy throw.
     */
    public static byte[] padTo64(byte[] data) {
        DeviceLog.log("SENTER.DEVICE_LOG", "填充前:" + ByteUtils.toHexString(data));
        byte[] padded = new byte[64];
        ByteBuffer allocate = ByteBuffer.allocate(2);
        allocate.order(ByteOrder.LITTLE_ENDIAN);
        allocate.putShort((short) (data.length + 2));
        byte[] array = allocate.array();
        padded[0] = array[0];
        padded[1] = array[1];
        System.arraycopy(data, 0, padded, 2, data.length);
        DeviceLog.log("SENTER.DEVICE_LOG", "填充后:" + ByteUtils.toHexString(padded));
        return padded;
    }

    /**
     * Works like padTo64 without the fixed size, so the output is data.length + 2 bytes. Example:
     * 5 bytes become {7,0} plus the data. The short cast keeps only the low 16 bits, so the field
     * is exact only for data shorter than 65534 bytes.
     */
    public static byte[] wrapWithLength(byte[] data) {
        byte[] wrapped = new byte[(data.length + 2)];
        ByteBuffer allocate = ByteBuffer.allocate(2);
        allocate.order(ByteOrder.LITTLE_ENDIAN);
        allocate.putShort((short) (data.length + 2));
        byte[] array = allocate.array();
        wrapped[0] = array[0];
        wrapped[1] = array[1];
        System.arraycopy(data, 0, wrapped, 2, data.length);
        return wrapped;
    }

    /**
     * Returns true only when bytes 11..15 are -86,-86,-86,-106,105 and the response is either
     * exactly 20 bytes long or has a byte 20 that is neither -97 nor -112. Every response of 19
     * bytes or fewer, and every one without that sequence, returns false. The listed pairs at 2..3
     * only choose which code is logged. The array needs at least 4 bytes.
     */
    public static boolean checkErrorResponse(byte[] response) {
        // For short responses a matched pair only logs its code; an unmatched one falls through to
        // the final false.
        if (response.length <= 19) {
            if (response[2] == (byte) 1 && response[3] == (byte) 32) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0120-");
                return false;
            } else if (response[2] == (byte) 3 && response[3] == (byte) 32) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0320-");
                return false;
            } else if (response[2] == (byte) 3 && response[3] == (byte) 48) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0330-");
                return false;
            } else if (response[2] == (byte) 5 && response[3] == (byte) 48) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0530-");
                return false;
            } else if (response[2] == (byte) 7 && response[3] == (byte) 48) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0730-");
                return false;
            } else if (response[2] == (byte) 9 && response[3] == (byte) 48) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0930-");
                return false;
            }
        } else if (response[11] != (byte) -86 || response[12] != (byte) -86 || response[13] != (byte) -86 || response[14] != (byte) -106 || response[15] != (byte) 105) {
            if (response[2] == (byte) 1 && response[3] == (byte) 32) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0120");
                return false;
            } else if (response[2] == (byte) 5 && response[3] == (byte) 16) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0510");
                return false;
            } else if (response[2] == (byte) 3 && response[3] == (byte) 32) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0320");
                return false;
            } else if (response[2] == (byte) 3 && response[3] == (byte) 48) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0330");
                return false;
            } else if (response[2] == (byte) 5 && response[3] == (byte) 48) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0530");
                return false;
            } else if (response[2] == (byte) 7 && response[3] == (byte) 48) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0730");
                return false;
            } else if (response[2] == (byte) 9 && response[3] == (byte) 48) {
                DeviceLog.log("SENTER.DEVICE_LOG", "0930");
                return false;
            }
        } else if (response.length <= 20) {
            return true;
        } else {
            // Either of these two values at byte 20 rejects a response that otherwise matched.
            if (response[20] == (byte) -97 || response[20] == (byte) -112) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Tests bytes 0..1, unlike checkErrorResponse and extractText, which look at 2..3; needs at
     * least 2 bytes.
     */
    public static boolean isOkResponse(byte[] data) {
        return data[0] == (byte) 1 && data[1] == (byte) 32;
    }

    /**
     * Reverses the chunking of encryptChunkedFrame. It reads the little-endian length from bytes
     * 1..2 and skips the 3-byte opening of the first 65-byte chunk and the lead byte of each later
     * chunk. Example: a 104-byte input with length 102 has 2 chunks, gets a 100-byte result, and
     * copies 3..64 then 66..103.
     */
    public static byte[] reassembleChunks(byte[] chunkData) {
        ByteBuffer lengthBuffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).put(chunkData[1]).put(chunkData[2]);
        int cardLength = lengthBuffer.getShort(0);
        // The chunk count rounds up: 104 bytes are one full chunk plus 39 bytes, so 2.
        int chunkCount = chunkData.length / 65;
        if (chunkData.length % 65 > 0) {
            chunkCount++;
        }
        DeviceLog.log("SENTER.DEVICE_LOG", "card_length:" + String.format("%d", Integer.valueOf(cardLength)) + "chunk_data:" + String.format("%d", Integer.valueOf(chunkData.length)) + "index:" + String.format("%d", Integer.valueOf(chunkCount)));
        // When the input is longer than cardLength plus one byte per chunk, the result is sized
        // cardLength + 35 instead of cardLength - 2; copying still stops at the end of the input,
        // so the unfilled tail stays zero. max(0, ...) keeps a small or negative length from
        // making a negative array size.
        byte[] result = new byte[Math.max(0, (cardLength + chunkCount < chunkData.length ? cardLength + 37 : cardLength) - 2)];
        // the first chunk carries a 3-byte header, every following one a 1-byte prefix
        int srcIndex = 3;
        int dstIndex = 0;
        for (int chunk = 0; chunk < chunkCount; chunk++) {
            if (chunk == 0) {
                for (int j = 0; j < 62; j++) {
                    // Stops as soon as the result is full or the input runs out, whichever comes
                    // first.
                    if (dstIndex == result.length || srcIndex >= chunkData.length) {
                        return result;
                    }
                    result[dstIndex] = chunkData[srcIndex];
                    dstIndex++;
                    srcIndex++;
                }
            } else {
                for (int j = 0; j < 64; j++) {
                    if (dstIndex == result.length || srcIndex >= chunkData.length) {
                        return result;
                    }
                    result[dstIndex] = chunkData[srcIndex];
                    dstIndex++;
                    srcIndex++;
                }
            }
            // Skips the lead byte that begins the next chunk.
            srcIndex++;
        }
        return result;
    }

    /**
     * Decodes only frames with 5,16 at bytes 2..3, the isWriteAck pair, and returns an empty
     * string for anything else. Bytes from offset 8 to the end become a String in the platform
     * default charset, trailing zeros included.
     */
    public static String extractText(byte[] data) {
        if (data[2] != (byte) 5 || data[3] != (byte) 16) {
            return "";
        }
        byte[] copyOfRange = Arrays.copyOfRange(data, 8, data.length);
        return new String(copyOfRange);
    }

    /**
     * Returns the first 9 bytes, zero-padded by copyOfRange for shorter input; together with
     * bodyBytes it splits a frame at offset 9.
     */
    public static byte[] headerBytes(byte[] data) {
        return Arrays.copyOfRange(data, 0, 9);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for input shorter than 9 bytes.
     */
    public static byte[] bodyBytes(byte[] data) {
        return Arrays.copyOfRange(data, 9, data.length);
    }

    /**
     * Applies the same length check as decryptFrame but returns the payload still encrypted. It
     * returns null when the length at 4..7 is zero, negative or larger than the bytes after the
     * header.
     */
    public static byte[] extractDataBytes(byte[] frame) {
        byte[] lengthBytes = new byte[]{frame[4], frame[5], frame[6], frame[7]};
        int dataLen = ByteUtils.bytesToInt(lengthBytes);
        byte[] result = null;
        if (dataLen > 0 && dataLen <= frame.length - 8) {
            result = new byte[dataLen];
            System.arraycopy(frame, 8, result, 0, dataLen);
        }
        return result;
    }

    public static boolean isWriteAck(byte[] data) {
        return data[2] == (byte) 5 && data[3] == (byte) 16;
    }

    /**
     * Returns 16 bytes at 2..17, zero-padded if the array ends earlier.
     */
    public static byte[] extractBlock16(byte[] data) {
        if (data == null && data.length > 8) {
            return null;
        }
        return Arrays.copyOfRange(data, 2, 18);
    }

    /**
     * With L read from bytes 9..10, returns L - 2 bytes from offset 11, which is
     * extractPayloadLength's result without its two length bytes. Example: L = 10 gives bytes
     * 11..18.
     */
    public static byte[] extractPayload(byte[] data) {
        if (data == null && data.length > 19) {
            return null;
        }
        return Arrays.copyOfRange(data, 11, (ByteUtils.bytesToShort(new byte[]{data[9], data[10]}) + 11) - 2);
    }

    /**
     * Returns L bytes from offset 9, the length field included, where L is read from bytes 9..10.
     * Example: L = 10 gives bytes 9..18. A negative L makes copyOfRange throw.
     */
    public static byte[] extractPayloadLength(byte[] data) {
        return Arrays.copyOfRange(data, 9, ByteUtils.bytesToShort(new byte[]{data[9], data[10]}) + 9);
    }

    /**
     * Returns 9 bytes at 14..22, the same width that buildAuthFrame and buildFrame64 copy from
     * their serial argument.
     */
    public static byte[] extractSerial(byte[] data) {
        if (data == null && data.length > 8) {
            return null;
        }
        return Arrays.copyOfRange(data, 14, 23);
    }

    /**
     * Returns the single byte at offset 25 as a one-element array.
     */
    public static byte[] extractStatusByte(byte[] data) {
        if (data == null && data.length > 26) {
            return null;
        }
        return Arrays.copyOfRange(data, 25, 26);
    }

    public static byte[] extractHeader16(byte[] data) {
        if (data == null && data.length > 8) {
            return null;
        }
        return Arrays.copyOfRange(data, 0, 16);
    }

    /**
     * Returns 64 bytes at 9..72, zero-padded if the input is shorter.
     */
    public static byte[] extractBlock64(byte[] data) {
        return Arrays.copyOfRange(data, 9, 73);
    }

    /**
     * The declared length counts its own two bytes, so the result holds declared - 2 bytes from
     * index 2. Example: declared 7 gives bytes 2..6. A declared value below 2 makes copyOfRange
     * throw IllegalArgumentException.
     */
    public static byte[] extractLengthPrefixed(byte[] data) {
        if (data == null && data.length > 8) {
            return null;
        }
        return Arrays.copyOfRange(data, 2, ByteUtils.bytesToShort(new byte[]{data[0], data[1]}));
    }

    /**
     * Returns 9 bytes at 5..13.
     */
    public static byte[] extractId(byte[] data) {
        if (data == null && data.length > 8) {
            return null;
        }
        return Arrays.copyOfRange(data, 5, 14);
    }

    /**
     * Decodes a fixed-layout record of UTF-16LE text: name at 14 (30 bytes), sex at 44 (2), ethnic
     * code at 46 (4), birth date at 50 (16), address at 66 (70), number at 136 (36), issuing
     * authority at 172 (30), start date at 202 (16) and end date at 218 (16). data must hold at
     * least 234 bytes. Nothing is trimmed, so any padding characters stay in the strings.
     */
    public static IdentityCard parseIdentityCard(byte[] data) {
        IdentityCard identityCard = new IdentityCard();

        // 姓名
        byte[] fieldBytes = new byte[30];
        for (int i = 0; i < fieldBytes.length; i++) {
            fieldBytes[i] = data[14 + i];
        }
        String tmp = "";
        try {
            // UTF-16LE uses two bytes per character, so these 30 bytes give 15 characters; Java
            // requires every platform to support this charset.
            tmp = new String(fieldBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.name = tmp;

        // 性别
        fieldBytes = new byte[2];
        for (int i = 0; i < fieldBytes.length; i++) {
            fieldBytes[i] = data[44 + i];
        }
        tmp = "";
        try {
            tmp = new String(fieldBytes, "UTF-16LE");
            // The 2 bytes form one character: "1" maps to the male label and any other number to
            // the female label. A non-numeric character makes parseInt throw
            // NumberFormatException, which this catch does not handle.
            int sex = Integer.parseInt(tmp);
            tmp = (sex == 1) ? "男" : "女";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.sex = tmp;

        // 民族
        fieldBytes = new byte[4];
        for (int i = 0; i < fieldBytes.length; i++) {
            fieldBytes[i] = data[46 + i];
        }
        tmp = "";
        try {
            tmp = new String(fieldBytes, "UTF-16LE");
            // The two characters are parsed as a number, so "01" gives 1. Codes 1..56, 97 and 98
            // map to names, and anything else gives an empty string.
            switch (Integer.parseInt(tmp)) {
                case 1:
                    tmp = "汉";
                    break;
                case 2:
                    tmp = "蒙古";
                    break;
                case 3:
                    tmp = "回";
                    break;
                case 4:
                    tmp = "藏";
                    break;
                case 5:
                    tmp = "维吾尔";
                    break;
                case 6:
                    tmp = "苗";
                    break;
                case 7:
                    tmp = "彝";
                    break;
                case 8:
                    tmp = "壮";
                    break;
                case 9:
                    tmp = "布依";
                    break;
                case 10:
                    tmp = "朝鲜";
                    break;
                case 11:
                    tmp = "满";
                    break;
                case 12:
                    tmp = "侗";
                    break;
                case 13:
                    tmp = "瑶";
                    break;
                case 14:
                    tmp = "白";
                    break;
                case 15:
                    tmp = "土家";
                    break;
                case 16:
                    tmp = "哈尼";
                    break;
                case 17:
                    tmp = "哈萨克";
                    break;
                case 18:
                    tmp = "傣";
                    break;
                case 19:
                    tmp = "黎";
                    break;
                case 20:
                    tmp = "傈僳";
                    break;
                case 21:
                    tmp = "佤";
                    break;
                case 22:
                    tmp = "畲";
                    break;
                case 23:
                    tmp = "高山";
                    break;
                case 24:
                    tmp = "拉祜";
                    break;
                case 25:
                    tmp = "水";
                    break;
                case 26:
                    tmp = "东乡";
                    break;
                case 27:
                    tmp = "纳西";
                    break;
                case 28:
                    tmp = "景颇";
                    break;
                case 29:
                    tmp = "柯尔克孜";
                    break;
                case 30:
                    tmp = "土";
                    break;
                case 31:
                    tmp = "达斡尔";
                    break;
                case 32:
                    tmp = "仫佬";
                    break;
                case 33:
                    tmp = "羌";
                    break;
                case 34:
                    tmp = "布朗";
                    break;
                case 35:
                    tmp = "撒拉";
                    break;
                case 36:
                    tmp = "毛南";
                    break;
                case 37:
                    tmp = "仡佬";
                    break;
                case 38:
                    tmp = "锡伯";
                    break;
                case 39:
                    tmp = "阿昌";
                    break;
                case 40:
                    tmp = "普米";
                    break;
                case 41:
                    tmp = "塔吉克";
                    break;
                case 42:
                    tmp = "怒";
                    break;
                case 43:
                    tmp = "乌孜别克";
                    break;
                case 44:
                    tmp = "俄罗斯";
                    break;
                case 45:
                    tmp = "鄂温克";
                    break;
                case 46:
                    tmp = "德昂";
                    break;
                case 47:
                    tmp = "保安";
                    break;
                case 48:
                    tmp = "裕固";
                    break;
                case 49:
                    tmp = "京";
                    break;
                case 50:
                    tmp = "塔塔尔";
                    break;
                case 51:
                    tmp = "独龙";
                    break;
                case 52:
                    tmp = "鄂伦春";
                    break;
                case 53:
                    tmp = "赫哲";
                    break;
                case 54:
                    tmp = "门巴";
                    break;
                case 55:
                    tmp = "珞巴";
                    break;
                case 56:
                    tmp = "基诺";
                    break;
                case 97:
                    tmp = "其他";
                    break;
                case 98:
                    tmp = "外国血统中国籍人士";
                    break;
                default:
                    tmp = "";
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.ehtnic = tmp;

        // 出生年月
        fieldBytes = new byte[16];
        for (int i = 0; i < fieldBytes.length; i++) {
            fieldBytes[i] = data[50 + i];
        }
        tmp = "";
        try {
            tmp = new String(fieldBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.birthday = tmp;

        // 住址
        fieldBytes = new byte[70];
        for (int i = 0; i < fieldBytes.length; i++) {
            fieldBytes[i] = data[66 + i];
        }
        tmp = "";
        try {
            tmp = new String(fieldBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.address = tmp;

        // 号码
        fieldBytes = new byte[36];
        for (int i = 0; i < fieldBytes.length; i++) {
            fieldBytes[i] = data[136 + i];
        }
        tmp = "";
        try {
            // The 36 bytes give 18 characters.
            tmp = new String(fieldBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.number = tmp;

        // 签发机关
        fieldBytes = new byte[30];
        for (int i = 0; i < fieldBytes.length; i++) {
            fieldBytes[i] = data[172 + i];
        }
        tmp = "";
        try {
            tmp = new String(fieldBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.signedBy = tmp;

        //签发日期
        fieldBytes = new byte[16];
        for (int i = 0; i < fieldBytes.length; i++) {
            fieldBytes[i] = data[202 + i];
        }
        tmp = "";
        try {
            tmp = new String(fieldBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.startDate = tmp;

        //结束时间
        fieldBytes = new byte[16];
        for (int i = 0; i < fieldBytes.length; i++) {
            fieldBytes[i] = data[218 + i];
        }
        tmp = "";
        try {
            tmp = new String(fieldBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        identityCard.endDate = tmp;

        return identityCard;
    }

    /**
     * Serialises the IdentityCardZ fields to a JSON string, writing avatar and originalBytes as
     * arrays of signed byte values (-128..127). avatar must be non-null, while a null
     * originalBytes becomes an empty array. A JSONException returns the string "4" instead of
     * JSON.
     */
    public static String toJson(IdentityCardZ identityCardz) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("address", identityCardz.address);
            JSONArray avatarArray = new JSONArray();
            for (byte put : identityCardz.avatar) {
                avatarArray.put(put);
            }
            jsonObject.put("avatar", avatarArray);
            // JSONObject.put removes the key when the value is null, so null fields are left out
            // of the output rather than written as null.
            jsonObject.put("birth", identityCardz.birth);
            jsonObject.put("cardNo", identityCardz.cardNo);
            jsonObject.put("dn", identityCardz.dn);
            jsonObject.put("ethnicity", identityCardz.ethnicity);
            jsonObject.put("name", identityCardz.name);
            jsonObject.put("period", identityCardz.period);
            jsonObject.put("SAMID", identityCardz.SAMID);
            jsonObject.put("sex", identityCardz.sex);
            jsonObject.put("authority", identityCardz.authority);
            JSONArray originalArray = new JSONArray();
            if (identityCardz.originalBytes != null) {
                for (byte b : identityCardz.originalBytes) {
                    originalArray.put(b);
                }
            }
            jsonObject.put("originalBytes", originalArray);
            jsonObject.put("originalString", identityCardz.originalString);
            jsonObject.put("checkcode", identityCardz.checkcode);
        } catch (JSONException e) {
            return "4";
        }
        return jsonObject.toString();
    }

    /**
     * Compresses the bitmap to PNG and returns the bytes, or null for a null bitmap; PNG is
     * lossless, so the quality value 90 has no effect.
     */
    public static byte[] toPngBytes(Bitmap bitmap) {
        if (bitmap != null) {
            byte[] bImageB;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
            bImageB = stream.toByteArray();
            // A failed close is only logged; the bytes already collected are still returned.
            try {
                stream.close();
            } catch (Exception ex) {
                DeviceLog.log("SENTER.DEVICE_LOG", "close error");
            }
            return bImageB;
        }
        return null;
    }
}
