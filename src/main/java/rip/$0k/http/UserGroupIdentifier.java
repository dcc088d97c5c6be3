/*
 * Wraps a single string value, which toString returns unchanged.
 */
package rip.$0k.http;

public class UserGroupIdentifier {
	String value;

	public UserGroupIdentifier(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
