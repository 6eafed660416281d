/*
 * Encrypts strings under a key that can be any text. The key string is hashed to 16 bytes, and the
 * ciphertext travels as hex. ECB mode uses no IV, so the same key and text always give the same
 * hex, which lets encrypted words serve as fixed preference key names. decryptAES128 reverses
 * encryptAES128 and reports any failure as null. rot13 is a separate letter rotation.
 */
package jp.valdelix.sdk.common.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化ユーティリティ（AES-128 ECB/PKCS5、結果は大文字の16進文字列）
 */
public class EncryptionUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** 鍵文字列から16バイトの鍵を生成する（MD5） */
	private static SecretKeySpec makeKey(String key) throws Exception {
		// MD5 always yields 16 bytes, so a key string of any length makes a valid AES-128 key.
		byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
		return new SecretKeySpec(digest, "AES");
	}

	/**
	 * @return 暗号文（16進）、入力が null の場合は null
	 */
	public static String encryptAES128(String key, String plain) {
		if (key == null || plain == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, makeKey(key));
			// PKCS5 padding rounds up to whole 16-byte blocks. Example: a 4-byte text gives 16
			// bytes, or 32 hex characters, and a 16-byte text gives 32 bytes.
			byte[] enc = cipher.doFinal(plain.getBytes(UTF8));
			StringBuilder sb = new StringBuilder();
			for (byte b : enc) {
				sb.append(Utils.toHexString(b));
			}
			return sb.toString();
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
			return null;
		}
	}

	/**
	 * @return 平文、入力が null か復号できない場合は null
	 */
	public static String decryptAES128(String key, String hex) {
		// An odd length cannot hold whole bytes, so it is rejected before any parsing.
		if (key == null || hex == null || hex.length() % 2 != 0) {
			return null;
		}
		try {
			byte[] enc = new byte[hex.length() / 2];
			for (int i = 0; i < enc.length; i++) {
				// Each pair of hex digits becomes one byte. A non-hex character throws
				// NumberFormatException, which ends in null.
				enc[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, makeKey(key));
			return new String(cipher.doFinal(enc), UTF8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return ROT13変換した文字列、null の場合は null
	 */
	public static String rot13(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c >= 'a' && c <= 'z') {
				// Example: n sits at index 13, and (13 + 13) % 26 = 0, which gives a. Applying
				// rot13 twice returns the input, and characters outside A to Z and a to z pass
				// through unchanged.
				c = (char) ('a' + (c - 'a' + 13) % 26);
			} else if (c >= 'A' && c <= 'Z') {
				c = (char) ('A' + (c - 'A' + 13) % 26);
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
