/*
 * Fixed set of HTTP method names compared as strings; the server matches request lines against
 * these constants, and HttpRequest.matches compares them ignoring case.
 */
package rip.$0k.http;

public class HttpVerb {
    public static final HttpVerb GET = new HttpVerb("GET");
    public static final HttpVerb PUT = new HttpVerb("PUT");
    public static final HttpVerb POST = new HttpVerb("POST");
    public static final HttpVerb DELETE = new HttpVerb("DELETE");
    public static final HttpVerb TRACE = new HttpVerb("TRACE");
    public static final HttpVerb OPTIONS = new HttpVerb("OPTIONS");
    public static final HttpVerb HEAD = new HttpVerb("HEAD");

    private String name;

    private HttpVerb(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * These equals overloads do not override Object.equals, so == and hash-based collections still
     * compare HttpVerb instances by identity.
     */
    public boolean equals(String verb) {
        return name.equals(verb);
    }

    public boolean equalsIgnoreCase(String verb) {
        return name.equalsIgnoreCase(verb);
    }

    public boolean equals(HttpVerb verb) {
        return verb.equals(name);
    }

    public boolean equalsIgnoreCase(HttpVerb verb) {
        return verb.equalsIgnoreCase(name);
    }

    /**
     * Used to skip the method name when locating the query string.
     */
    public int length() {
        return name.length();
    }
}
