/*
 * Status code and reason text for the response status line; toString yields for example "404
 * NOT_FOUND", which respondWithHeaders writes after "HTTP/1.1 ".
 */
package rip.$0k.http;

public class HttpStatus {
    public static final HttpStatus OK_200 = new HttpStatus(200, "OK");
    public static final HttpStatus TEMPORARY_REDIRECT_302 = new HttpStatus(302, "TEMPORARY_REDIRECT");
    public static final HttpStatus NOT_FOUND_404 = new HttpStatus(404, "NOT_FOUND");
    public static final HttpStatus BAD_GATEWAY_502 = new HttpStatus(502, "BAD_GATEWAY");
    public static final HttpStatus GATEWAY_TIMEOUT_504 = new HttpStatus(504, "GATEWAY_TIMEOUT");

    private String text;
    private int code;

    /**
     * Private, so statuses come only from the constants or from from.
     */
    private HttpStatus(int code, String text) {
        this.text = text;
        this.code = code;
    }

    /**
     * Returns the matching constant, or a new status with empty text, so from(418) prints as "418
     * ".
     */
    public static HttpStatus from(int code) {
        for (HttpStatus status : new HttpStatus[] { OK_200, TEMPORARY_REDIRECT_302, NOT_FOUND_404, BAD_GATEWAY_502, GATEWAY_TIMEOUT_504 })
            if (status.code == code)
                return status;
        return new HttpStatus(code, "");
    }

    @Override
    public String toString() {
        return code + " " + text;
    }
}
