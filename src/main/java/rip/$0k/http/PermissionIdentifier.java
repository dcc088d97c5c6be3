/*
 * Wraps a string value that toString returns unchanged.
 */
package rip.$0k.http;

public class PermissionIdentifier {
    String value;

    public PermissionIdentifier(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
