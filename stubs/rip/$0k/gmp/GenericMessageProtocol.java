/*
 * Stand-in for rip.$0k.gmp.GenericMessageProtocol, the maker's GMP relay library, which can't be had.
 * Every party runs in this one process: the default keys are random bytes made once per process.
 */
package rip.$0k.gmp;

import java.security.SecureRandom;

import rip.$0k.utils.SysUtils;

public class GenericMessageProtocol {
	static final SecureRandom random = new SecureRandom();
	static final String encryptionKey = randomKey();
	static final String signingKey = randomKey();
	static final String verificationKey = randomKey();

	static String randomKey() {
		byte[] key = new byte[32];
		random.nextBytes(key);
		return SysUtils.encodeBase64(key);
	}

	public static String getDefaultEncryptionKey() {
		return encryptionKey;
	}

	public static String getDefaultSigningKey() {
		return signingKey;
	}

	public static String getDefaultVerificationKey() {
		return verificationKey;
	}

	/** This party's identity: the hex hash of its verification key. */
	public static String getDefaultSender() {
		return SysUtils.toHexHash(verificationKey);
	}
}
