/*
 * Turns a password and a PIN into an uppercase hex string. A 256-bit key is derived from the
 * password with PBKDF2 using HMAC-SHA1, a fixed salt and 1027 iterations. The PIN's bytes are then
 * AES-encrypted under that key, and the ciphertext is hex-encoded.
 */
package com.privilia.android.chinahiking;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Encrypt password so that it can't be used in other format.
 */
public class PasswordCipher {
	public static String encryptToHex(String psw,String pin) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Both getBytes calls use the platform default charset, so the salt and plaintext bytes
		// depend on it.
		byte[] derivedKey = deriveKey(psw.toCharArray(), "SALT_PLACEHOLDER".getBytes());
		byte[] encryptedBytes = aesEncrypt(derivedKey, pin.getBytes());
		return toHex(encryptedBytes);
	}
	
	/**
	 * A null array gives an empty string. Otherwise each byte becomes exactly two characters,
	 * which is why the buffer starts at twice the array length.
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			appendHexByte(buffer, bytes[i]);
		}
		return buffer.toString();
	}

	private static void appendHexByte(StringBuffer buffer, byte b) {
		char[] hexDigitChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		// The mask after the shift strips the sign that Java bytes carry. For byte -1 (0xFF), b >>
		// 4 is -1, and & 0x0f turns it into 15, so both digits are 'F'.
		buffer.append(hexDigitChars[(b >> 4) & 0x0f]);
		buffer.append(hexDigitChars[b & 0x0f]);
	}

	private static byte[] aesEncrypt(final byte[] encodedKey, final byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(encodedKey, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}
	
	private static byte[] deriveKey(final char[] passwordBytes, final byte[] saltBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The last argument is the key length in bits, so the derived key is 32 bytes and
		// aesEncrypt uses a 256-bit AES key.
		PBEKeySpec keySpec = new PBEKeySpec(passwordBytes, saltBytes, 1027, 256);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		return keyFactory.generateSecret(keySpec).getEncoded();
	}
}
