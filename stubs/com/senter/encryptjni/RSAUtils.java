package com.senter.encryptjni;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Stand-in for the card reader SDK's RSA (JNI in the original): the JDK's RSA. genKeyPair makes a
 * 1024-bit pair and gives the public key (X.509) to send to the server; what the server encrypts
 * with it (PKCS#1 padding) is decrypted with the private key.
 */
public class RSAUtils {

	private KeyPair pair;

	public byte[] genKeyPair() throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		pair = generator.generateKeyPair();
		return pair.getPublic().getEncoded();
	}

	/** The decrypted bytes, or none when they can't be decrypted. */
	public byte[] decryptByPrivateKey(byte[] data, int length) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
			return cipher.doFinal(Arrays.copyOf(data, length));
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
