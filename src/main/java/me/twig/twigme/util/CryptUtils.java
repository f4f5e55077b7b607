/*
 * Static string helpers: hex-encoded SHA-512 and MD5 digests, and Base64 encoding and decoding.
 */
package me.twig.twigme.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtils {
	public static final String encryptSHA512(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			// getBytes() uses the platform default charset, so non-ASCII input is hashed as that
			// charset encodes it.
			md.update(input.getBytes());

			byte byteData[] = md.digest();

			// convert the byte to hex format
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the last two. For
				// example, byte 0x0a gives 266, then "10a", then "0a".
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}

			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static final String md5(final String s) throws NoSuchAlgorithmException {
		final String MD5 = "MD5";
			// Create MD5 Hash
		MessageDigest digest = java.security.MessageDigest
				.getInstance(MD5);
		digest.update(s.getBytes());
		byte messageDigest[] = digest.digest();

		// Create Hex String
		StringBuilder hexString = new StringBuilder();
		for (byte aMessageDigest : messageDigest) {
			String h = Integer.toHexString(0xFF & aMessageDigest);
			// Pads single-digit values so each byte yields two characters: 0x05 gives "05".
			while (h.length() < 2)
				h = "0" + h;
			hexString.append(h);
		}
		return hexString.toString();

	}

	public static final String encrypt(String input) {
		// Base64.DEFAULT wraps long output with line breaks and ends it with a newline.
		return Base64.encodeToString(input.getBytes(), Base64.DEFAULT);
	}

	public static final String decrypt(String input) {
		// Null or empty input returns null rather than an empty string.
		if (input != null && input.length() > 0) {
			return new String(Base64.decode(input.getBytes(), Base64.DEFAULT));
		} else {
			return null;
		}
	}

}
