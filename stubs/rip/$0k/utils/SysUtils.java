/*
 * Stand-in for rip.$0k.utils.SysUtils, the maker's own utility library, which can't be had.
 * Only the members that the proxy classes call, done with the JDK.
 */
package rip.$0k.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

public class SysUtils {
	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decodeBase64(String data) {
		return Base64.getDecoder().decode(data);
	}

	public static String encodeHex(byte[] data) {
		return HexFormat.of().formatHex(data);
	}

	public static byte[] decodeHex(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	/** The hex SHA-256 of the string. */
	public static String toHexHash(String text) {
		try {
			return encodeHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
