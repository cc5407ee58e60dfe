package com.senter.encryptjni;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the card reader SDK's AES (JNI in the original): the JDK's AES, ECB mode with
 * PKCS#5 padding, under the session key. Null when the data can't be handled.
 */
public class AESUtils {

	public byte[] encrypt(byte[] key, byte[] data, int length) {
		return run(Cipher.ENCRYPT_MODE, key, data, length);
	}

	public byte[] decrypt(byte[] key, byte[] data, int length) {
		return run(Cipher.DECRYPT_MODE, key, data, length);
	}

	private static byte[] run(int mode, byte[] key, byte[] data, int length) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(Arrays.copyOf(data, length));
		} catch (Exception e) {
			return null;
		}
	}
}
