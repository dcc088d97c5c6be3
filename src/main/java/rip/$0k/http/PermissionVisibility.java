/*
 * Four visibility levels whose toString gives the lowercase form, such as "userprompt" for
 * USERPROMPT.
 */
package rip.$0k.http;

public enum PermissionVisibility {
    PRIVATE("private"), USERPROMPT("userprompt"), USERPUBLIC("userpublic"), PUBLIC("public");

    private final String value;

    PermissionVisibility(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
