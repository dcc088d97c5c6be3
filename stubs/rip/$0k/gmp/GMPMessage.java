/*
 * Stand-in for rip.$0k.gmp.GMPMessage, the maker's GMP relay library, which can't be had.
 * A message to an address, relayed within this process by GMPListener. Values are kept as text,
 * as on a wire (numbers and booleans as written, bytes in Base64), so any getter reads what any setter wrote.
 */
package rip.$0k.gmp;

import java.util.HashMap;

import rip.$0k.utils.SysUtils;

public class GMPMessage {
	public String type;
	public long messageID = GenericMessageProtocol.random.nextLong();

	final String address;
	final String sender = GenericMessageProtocol.getDefaultSender();
	final HashMap<String, String> values = new HashMap<>();

	public GMPMessage(String address, String type) {
		this.address = address;
		this.type = type;
	}

	public GMPMessage set(String key, String value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
		return this;
	}

	public GMPMessage set(String key, long value) {
		return set(key, String.valueOf(value));
	}

	public GMPMessage set(String key, int value) {
		return set(key, String.valueOf(value));
	}

	public GMPMessage set(String key, boolean value) {
		return set(key, String.valueOf(value));
	}

	public GMPMessage set(String key, byte[] value) {
		return set(key, value == null ? null : SysUtils.encodeBase64(value));
	}

	/** Every party is in this one process: nothing is encrypted. */
	public GMPMessage setEncryption(byte[][] encryptionKeys, byte[][] signingKeys) {
		return this;
	}

	public boolean isDefined(String... keys) {
		for (String key : keys)
			if (!values.containsKey(key))
				return false;
		return true;
	}

	public String getString(String key) {
		return values.get(key);
	}

	public long getLong(String key) {
		return Long.parseLong(values.get(key));
	}

	public int getInt(String key) {
		return Integer.parseInt(values.get(key));
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(values.get(key));
	}

	public byte[] getBytes(String key) {
		return values.get(key) == null ? null : SysUtils.decodeBase64(values.get(key));
	}

	public String getSender() {
		return sender;
	}

	public void send() {
		GMPListener.deliver(this);
	}
}
