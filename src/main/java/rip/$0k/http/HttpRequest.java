/*
 * Holds one parsed HTTP request with its client socket and writes the single response to it.
 * HttpServer fills the fields and maps, sets socket and serverPort, then hands the object to the
 * handler. The respond, respondWithHeaders and respondWithFile overloads all end in
 * respondWithHeaders(HttpStatus, String, byte[], String...), which writes the status line, headers
 * and body and then closes the socket.
 */
package rip.$0k.http;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

public class HttpRequest {
    /**
     * Each name maps to a list, so repeated cookies, parameters or form fields keep all their
     * values in arrival order; the array getters copy the list, and getParam and getMultipart
     * return its first element.
     */
    public HashMap<String, ArrayList<String>> cookies = new HashMap<>();
    public HashMap<String, ArrayList<String>> params = new HashMap<>();
    public HashMap<String, ArrayList<Multipart>> multiparts = new HashMap<>();
    /**
     * Holds every header line except Content-Length, Content-Type, Authorization, Cookie, Host and
     * the request line, keyed by the name as the client spelled it; lookups are case-sensitive and
     * a repeated header keeps its last value.
     */
    public HashMap<String, String> customHeaders = new HashMap<>();

    int serverPort;

    Socket socket;
    /**
     * verb, url, path and parameters are set only when a line starting with one of the known verbs
     * was read; otherwise they stay null.
     */
    public HttpVerb verb;
    public String domain;
    public String authorization;
    public String url;
    public String path;
    public String parameters;
    public byte[] requestBody;
    public String contentType;
    public String multipartBoundary;
    public int contentLength;
    /**
     * Header lines each followed by one newline, whatever terminator they arrived with, then the
     * body decoded as ISO-8859-1.
     */
    public String rawText = "";

    public String[] getCookie(String key) {
        return cookies.get(key) == null ? new String[0] : cookies.get(key).toArray(String[]::new);
    }

    public void addCookie(String key, String value) {
        if(cookies.get(key) == null)
            cookies.put(key, new ArrayList<>());
        cookies.get(key).add(value);
    }

    public String getCustomHeader(String key) {
        return customHeaders.get(key);
    }

    public String[] getParams(String key) {
        return params.get(key) == null ? new String[0] : params.get(key).toArray(String[]::new);
    }

    /**
     * Returns null when the key is absent or has no values.
     */
    public String getParam(String key) {
        return params.get(key) == null ? null : params.get(key).size() == 0 ? null : params.get(key).get(0);
    }

    /**
     * Only the value is URL-decoded as UTF-8, so "a%20b+c" is stored as "a b c"; malformed text
     * such as "%zz" makes decode throw and is kept raw.
     */
    public void addParam(String key, String value) {
        if(params.get(key) == null)
            params.put(key, new ArrayList<>());
        try {
            params.get(key).add(URLDecoder.decode(value, "utf-8"));
        } catch(Exception ex) {
            params.get(key).add(value);
        }
    }

    /**
     * One part of a multipart/form-data body; filedata holds its bytes as received, and filename
     * or contentType stay null when the part's headers omit them.
     */
    public static class Multipart {
        public String name;
        public String contentType;
        public String filename;
        public byte[] filedata;

        public Multipart(String name, String contentType, String filename, byte[] filedata) {
            this.name = name;
            this.contentType = contentType;
            this.filename = filename;
            this.filedata = filedata;
        }

        public String asUntrimmedString() {
            return new String(filedata, StandardCharsets.UTF_8);
        }

        public String asString() {
            return asUntrimmedString().trim();
        }

        /**
         * The numeric getters parse the trimmed text and throw NumberFormatException when it is
         * not a number.
         */
        public int asInt() {
            return Integer.parseInt(asString());
        }

        public long asLong() {
            return Long.parseLong(asString());
        }

        public float asFloat() {
            return Float.parseFloat(asString());
        }

        public double asDouble() {
            return Double.parseDouble(asString());
        }

        /**
         * True only for "true" in any letter case; "1" or "yes" give false.
         */
        public boolean asBoolean() {
            return Boolean.parseBoolean(asString());
        }
        
        /**
         * Returns the stored array itself, not a copy.
         */
        public byte[] asByteArray() {
        	return filedata;
        }
    }

    public Multipart[] getMultiparts(String key) {
        return multiparts.get(key) == null ? new Multipart[0] : multiparts.get(key).toArray(Multipart[]::new);
    }

    public Multipart getMultipart(String key) {
        return multiparts.get(key) == null ? null : multiparts.get(key).size() == 0 ? null : multiparts.get(key).get(0);
    }

    public void addMultipart(String key, String contentType, String filename, byte[] filedata) {
        if (multiparts.get(key) == null)
            multiparts.put(key, new ArrayList<>());
        multiparts.get(key).add(new Multipart(key, contentType, filename, filedata));
    }

    /**
     * The regex must match the whole path, which excludes the query string, so "/api" does not
     * match "/api/users"; verb and path must already be set.
     */
    public boolean matches(HttpVerb verb, String pathRegex) {
        return verb.equalsIgnoreCase(this.verb) && path.matches(pathRegex);
    }

    public boolean isLocal() {
        try {
            return domain.equals("127.0.0.1:" + serverPort) &&
                    socket.getRemoteSocketAddress().toString().split("\\:")[0].equals("/127.0.0.1") &&
                    (null == customHeaders.get("X-Forwarded-For") || "127.0.0.1".equals(customHeaders.get("X-Forwarded-For"))) &&
                    (null == customHeaders.get("Forwarded") || "127.0.0.1".equals(customHeaders.get("Forwarded").split("for=")[1].split("\\,")[0])) &&
                    (null == customHeaders.get("X-Real-IP") || "127.0.0.1".equals(customHeaders.get("X-Real-IP")));
        } catch (Exception ex) {
            // A Forwarded header without "for=" lands here silently; other failures, such as a
            // null Host, are printed; both return false.
            if(!(ex instanceof ArrayIndexOutOfBoundsException))
                ex.printStackTrace();
            return false;
        }
    }

    public String getRemoteAddress() {
        String remoteAddress = socket.getRemoteSocketAddress().toString().split("\\:")[0].substring(1);
        // Only loopback peers defer to forwarding headers, checked in the order Forwarded,
        // X-Forwarded-For, X-Real-IP; the first one present decides.
        if ("127.0.0.1".equals(remoteAddress)) {
            if (customHeaders.get("Forwarded") != null) {
                try {
                    // Text between the first "for=" and the next comma; without "for=" the method
                    // returns null.
                    return customHeaders.get("Forwarded").split("for=")[1].split("\\,")[0];
                } catch (Exception ex) {
                    return null;
                }
            } else if (customHeaders.get("X-Forwarded-For") != null) {
                // Returned as sent, so a comma-separated chain comes back whole.
                return customHeaders.get("X-Forwarded-For");
            } else if (customHeaders.get("X-Real-IP") != null) {
                return customHeaders.get("X-Real-IP");
            }
        }
        return remoteAddress;
    }

    public void respond(HttpStatus status) {
        respond(status, "text/html", "");
    }

    public void respond(String body) {
        respond("text/html", body);
    }

    public void respond(byte[] body) {
        respond("text/html", body);
    }

    public void respond(String contentType, String body) {
        respond(HttpStatus.OK_200, contentType, body);
    }

    public void respond(String contentType, byte[] body) {
        respond(HttpStatus.OK_200, contentType, body);
    }

    public void respond(HttpStatus status, String body) {
        respond(status, "text/html", body);
    }

    public void respond(HttpStatus status, byte[] body) {
        respond(status, "text/html", body);
    }

    public void respond(HttpStatus status, String contentType, String body) {
        respondWithHeaders2(status, contentType, body);
    }

    public void respond(HttpStatus status, String contentType, byte[] body) {
        respondWithHeaders(status, contentType, body);
    }

    public void respondWithHeaders(String contentType, String... headers) {
        respondWithHeaders2(HttpStatus.OK_200, contentType, "", headers);
    }
    public void respondWithHeaders1(String contentType, String... headers) {
        respondWithHeaders2(HttpStatus.OK_200, contentType, "", headers);
    }

    public void respondWithHeaders(byte[] bodyData, String... headers) {
        respondWithHeaders(HttpStatus.OK_200, bodyData, headers);
    }

    public void respondWithHeaders(String contentType, String bodyUTF8, String... headers) {
        respondWithHeaders(HttpStatus.OK_200, contentType, bodyUTF8, headers);
    }
    public void respondWithHeaders2(String contentType, String bodyUTF8, String... headers) {
        respondWithHeaders(HttpStatus.OK_200, contentType, bodyUTF8, headers);
    }

    public void respondWithHeaders(String contentType, byte[] bodyData, String... headers) {
        respondWithHeaders(HttpStatus.OK_200, contentType, bodyData, headers);
    }

    public void respondWithHeaders(HttpStatus status, String bodyUTF8, String... headers) {
        respondWithHeaders2(status, "text/html", bodyUTF8, headers);
    }
    public void respondWithHeaders1(HttpStatus status, String bodyUTF8, String... headers) {
        respondWithHeaders2(status, "text/html", bodyUTF8, headers);
    }

    public void respondWithHeaders(HttpStatus status, byte[] bodyData, String... headers) {
        respondWithHeaders(status, "text/html", bodyData, headers);
    }

    public void respondWithHeaders(HttpStatus status, String contentType, String bodyUTF8, String... headers) {
        // Content-Length counts UTF-8 bytes, so "é" gives 2.
        respondWithHeaders(status, contentType, bodyUTF8.getBytes(StandardCharsets.UTF_8), headers);
    }
    public void respondWithHeaders2(HttpStatus status, String contentType, String bodyUTF8, String... headers) {
        respondWithHeaders(status, contentType, bodyUTF8.getBytes(StandardCharsets.UTF_8), headers);
    }

    /**
     * Each header string is written verbatim plus a newline, so callers pass whole lines such as
     * "Location: /home"; Content-Type and Content-Length follow, then the blank line.
     */
    public void respondWithHeaders(HttpStatus status, String contentType, byte[] bodyData, String... headers) {
        try {
            PrintWriter out;
            BufferedOutputStream dataOut = new BufferedOutputStream(socket.getOutputStream());
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(dataOut)));
            out.print("HTTP/1.1 " + status + "\n");
            for (String header : headers)
                out.print(header + "\n");
            out.print("Content-Type: " + contentType + "\n");
            out.print("Content-Length: " + bodyData.length + "\n\n");
            // Pushes the header text into dataOut before the body; without it the body would reach
            // the socket ahead of the still-buffered headers.
            out.flush();
            dataOut.write(bodyData);
            dataOut.flush();
            out.close();
            // A later respond call on this request fails on the closed socket and is only printed
            // by the catch below.
            socket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                socket.close();
            } catch (Exception closeEx) {}
        }
    }

    /**
     * Sends rawData with no status line or headers, so it must be a complete response;
     * respondRaw(byte[]) closes the socket afterwards, while close=false leaves it open.
     */
    public void respondRaw(byte[] rawData) {
        respondRaw(rawData, true);
    }
    public void respondRaw(byte[] rawData, boolean close) {
        try {
            BufferedOutputStream dataOut = new BufferedOutputStream(socket.getOutputStream());
            dataOut.write(rawData);
            dataOut.flush();
            if (close)
                socket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                socket.close();
            } catch (Exception closeEx) {}
        }
    }

    public void respondWithFile(Path filePath) {
        respondWithFile(HttpStatus.OK_200, filePath);
    }

    public void respondWithFile(String contentType, Path filePath) {
        respondWithFile(HttpStatus.OK_200, contentType, filePath);
    }

    public void respondWithFile(HttpStatus status, Path filePath) {
        respondWithFileAndHeaders(status, filePath);
    }

    public void respondWithFile(HttpStatus status, String contentType, Path filePath) {
        respondWithFileAndHeaders(status, contentType, filePath);
    }

    public void respondWithFileAndHeaders(Path filePath, String... headers) {
        respondWithFileAndHeaders(HttpStatus.OK_200, filePath, headers);
    }

    public void respondWithFileAndHeaders(String contentType, Path filePath, String... headers) {
        respondWithFileAndHeaders(HttpStatus.OK_200, contentType, filePath, headers);
    }

    public void respondWithFileAndHeaders(HttpStatus status, Path filePath, String... headers) {
        respondWithFileAndHeaders(status, probeContentType(filePath), filePath, headers);
    }

    /**
     * Loads the whole file into memory; unlike the other respond methods, a failure is thrown to
     * the caller as a RuntimeException naming the absolute path.
     */
    public void respondWithFileAndHeaders(HttpStatus status, String contentType, Path filePath, String... headers) {
        try {
            respondWithHeaders(status, contentType, Files.readAllBytes(filePath), headers);
        } catch (Exception ex) {
            throw new RuntimeException("[HttpRequest] Could not read file " + filePath.toFile().getAbsolutePath());
        }
    }

    /**
     * Files.probeContentType may return null when it cannot tell the type; that case and any
     * exception fall back to application/octet-stream.
     */
    private String probeContentType(Path filePath) {
        try {
            String contentType = Files.probeContentType(filePath);
            if (contentType != null)
                return contentType;
        } catch (Exception ex) {}
        return "application/octet-stream";
    }
}
