package rip.$0k.http;

public class UserGroupIdentifier {
	String value;

	UserGroupIdentifier(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
