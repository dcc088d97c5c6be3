/*
 * Listens on a TCP port and reads each accepted connection on its own thread, turning the request
 * line, headers and body into an HttpRequest for the callback set by accept. Lines come from
 * CustomScanner byte by byte, so after the blank line the body is still in the stream;
 * Content-Length bytes are then read from it and, for multipart/form-data, split into parts. The
 * handler runs on that connection thread and answers through a respond method of the request,
 * which closes the socket. shutdown closes the listening socket, ending the accept loop.
 */
package rip.$0k.http;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;

public class HttpServer {
    public interface AcceptCallback {
        public void handle(HttpRequest request);
    }

    public String domain = null;

    /**
     * Read by each connection thread only after its headers are parsed, so a callback set later
     * still applies to requests already in progress.
     */
    AcceptCallback acceptCallback = null;
    ServerSocket serverSocket;

    public HttpServer(String domain, int port) {
        this(port);
        this.domain = domain;
    }

    public HttpServer(int port) {
        // A do-nothing default: requests arriving before accept is called are parsed and get no
        // response.
        accept(_req -> {

        });

        try {
            serverSocket = new ServerSocket(port);
            new Thread(() -> {
                try {
                    while (!serverSocket.isClosed()) {
                        Socket socket = serverSocket.accept();
                        new Thread(() -> {
                            try {
                                InputStream in = socket.getInputStream();
                                // Reading unbuffered, one byte per call, leaves the body unread in
                                // the stream for readNBytes below.
                                CustomScanner scan = new CustomScanner(in);
                                HttpRequest req = new HttpRequest();
                                req.socket = socket;
                                req.serverPort = port;

                                // hasNextLine is always true, so the loop ends only at the null
                                // return, the break after the body, or an exception.
                                while (scan.hasNextLine()) {
                                    String line = scan.nextLine();
                                    // connection closed before the header block ended
                                    if (line == null) {
                                        socket.close();
                                        return;
                                    }
                                    req.rawText += line + "\n";

                                    // A line that is blank after trimming ends the headers;
                                    // Math.max keeps a negative Content-Length away from
                                    // readNBytes, which rejects negative counts.
                                    if (line.trim().length() == 0) {
                                        // grows with the bytes that arrive, not with the announced length
                                        req.requestBody = in.readNBytes(Math.max(0, req.contentLength));
                                        // connection closed before the announced body ended
                                        if (req.requestBody.length < req.contentLength) {
                                            socket.close();
                                            return;
                                        }
                                        // ISO-8859-1 maps each byte to one char and back, so the
                                        // multipart text below converts to the same bytes again.
                                        req.rawText += new String(req.requestBody, "ISO-8859-1");

                                        if(req.contentType != null && req.contentType.split(";")[0].trim().equalsIgnoreCase("multipart/form-data")) {
                                            // A Content-Type without "boundary=" throws here, and
                                            // the catch below closes the connection without
                                            // calling the handler.
                                            req.multipartBoundary = req.contentType.split("boundary=")[1].trim();
                                            String rawBody = new String(req.requestBody, "ISO-8859-1");

                                            // With boundary B, the opening "--B" line has no
                                            // newline before it, so it stays at the top of the
                                            // first segment, where the header loop ignores it
                                            // because no header name matches; the last segment
                                            // still ends with "\r\n--B--", which the data step
                                            // strips.
                                            for (String segment : rawBody.split("\\r?\\n--\\Q" + req.multipartBoundary + "\\E\\r?\\n")) {
                                                if(segment.trim().length() == 0)
                                                    continue;
                                                String fieldName = null;
                                                String partContentType = null;
                                                String partFileName = null;
                                                Scanner segScan = new Scanner(segment);
                                                while(segScan.hasNextLine()) {
                                                    String subContext = segScan.nextLine();
                                                    if(subContext.trim().length() == 0) {
                                                        break;
                                                    } else if(subContext.split(" ")[0].equalsIgnoreCase("Content-Disposition:")) {
                                                        // For 'form-data; name="f"; filename="a.txt"' this
                                                        // gives f, and the next lines give a.txt.
                                                        fieldName = subContext.split("name=\"")[1].split("\"")[0];
                                                        if(subContext.indexOf("filename=\"") != -1)
                                                            partFileName = subContext.split("filename=\"")[1].split("\"")[0];
                                                    } else if(subContext.split(" ")[0].equalsIgnoreCase("Content-Type:")) {
                                                        partContentType = subContext.substring("Content-Type: ".length()).trim();
                                                    }
                                                }
                                                if(fieldName != null) {
                                                    // Data runs from after the first blank CRLF line up
                                                    // to the next delimiter, so "hi\r\n--B--\r\n" yields
                                                    // "hi"; parts without a name are dropped.
                                                    byte[] fileData = segment.substring(segment.indexOf("\r\n\r\n") + "\r\n\r\n".length()).split("\\r?\\n--\\Q" + req.multipartBoundary + "\\E")[0].getBytes("ISO-8859-1");
                                                    req.addMultipart(fieldName, partContentType, partFileName, fileData);
                                                }
                                            }
                                        }

                                        break;
                                    } else if (line.split(" ")[0].equalsIgnoreCase("Content-Length:")) {
                                        req.contentLength = Integer.parseInt(line.split(" ")[1]);
                                    } else if (line.split(" ")[0].equalsIgnoreCase("Content-Type:")) {
                                        req.contentType = line.substring("Content-Type: ".length()).trim();
                                    } else if (line.split(" ")[0].equalsIgnoreCase("Authorization:")) {
                                        req.authorization = line.substring("Authorization: ".length()).trim();
                                    } else if (line.split(" ")[0].equalsIgnoreCase("Cookie:")) {
                                        // Entries are split at ";" and then at the first "=", so
                                        // "a=1; b=x=y" stores a as 1 and b as x=y; an entry
                                        // without "=" makes substring throw.
                                        String cookies = line.substring("Cookie: ".length()).trim();
                                        for(String cookie : cookies.split(";")) {
                                            String key = cookie.split("=")[0];
                                            req.addCookie(key.trim(), cookie.substring(key.length() + "=".length()).trim());
                                        }
                                    } else if (line.split(" ")[0].equalsIgnoreCase("Host:")) {
                                        req.domain = line.substring("Host: ".length()).trim();
                                    } else {
                                        // Lines not matched above are a request line when their
                                        // first token is one of the seven verbs, ignoring case,
                                        // and a custom header otherwise.
                                        boolean matchedVerb = false;
                                        for (HttpVerb verb : new HttpVerb[] { HttpVerb.GET, HttpVerb.PUT, HttpVerb.POST, HttpVerb.DELETE, HttpVerb.TRACE, HttpVerb.OPTIONS, HttpVerb.HEAD }) {
                                            if (verb.equalsIgnoreCase(line.split(" ")[0])) {
                                                matchedVerb = true;
                                                req.verb = verb;
                                                req.url = line.split(" ")[1].trim();
                                                req.path = req.url.split("\\Q?\\E")[0];
                                                // For "GET /a?x=1&y=2 HTTP/1.1" this skips 3 + 1 + 2
                                                // + 1 = 7 chars and keeps "x=1&y=2", the text up to
                                                // the next space.
                                                req.parameters = req.url.indexOf("?") != -1 ? line.substring(verb.length() + " ".length() + req.path.length() + 1).split(" ")[0].trim() : "";

                                                if(req.url.indexOf("?") != -1) {
                                                    for(String str : req.parameters.split("&")) {
                                                        // Pairs split at their first "="; "flag" and "=v"
                                                        // have none past position 0 and are stored whole
                                                        // under the key "".
                                                        if(str.indexOf("=") > 0)
                                                            req.addParam(str.split("=")[0], str.substring(str.indexOf("=") + 1));
                                                        else
                                                            req.addParam("", str);
                                                    }
                                                }
                                            }
                                        }
                                        if(!matchedVerb) {
                                            // The name keeps the client's spelling and the value
                                            // is trimmed; a line with no colon makes substring
                                            // throw.
                                            req.customHeaders.put(line.substring(0, line.indexOf(":")), line.substring(line.indexOf(":") + ":".length(), line.length()).trim());
                                        }
                                    }
                                }

                                if (acceptCallback != null)
                                    acceptCallback.handle(req);
                            } catch (Exception ex) {
                                if(!serverSocket.isClosed())
                                    ex.printStackTrace();
                                try {
                                    socket.close();
                                } catch (Exception closeEx) {}
                            }
                        }).start();
                    }
                } catch (Exception ex) {
                    if(!serverSocket.isClosed())
                        ex.printStackTrace();
                }
            }).start();
        } catch (Exception ex) {
            // If binding fails, the error is printed and the constructor returns with serverSocket
            // null and no accept loop.
            ex.printStackTrace();
        }
    }

    public void accept(AcceptCallback callback) {
        this.acceptCallback = callback;
    }

    /**
     * Ends a line at LF or CRLF and casts each byte to a char, so header text is read as
     * ISO-8859-1 without consuming anything past the line.
     */
    public static class CustomScanner {
        InputStream in;

        public CustomScanner(InputStream in) {
            this.in = in;
        }

        public boolean hasNextLine() {
            return true;
        }

        public String nextLine() {
            try {
                String out = "";

                while (true) {
                    int read = in.read();
                    // End of stream yields null even mid-line, so an unterminated last line is
                    // dropped and the server closes the connection.
                    if (read == -1)
                        return null;
                    char c = (char) read;
                    if (c == '\n')
                        return out;

                    if (c == '\r') {
                        read = in.read();
                        if (read == -1)
                            return null;
                        c = (char) read;
                        if (c == '\n') {
                            return out;
                        } else {
                            // A CR not followed by LF is kept along with the next character:
                            // "a\rb\n" gives "a\rb".
                            out += '\r';
                        }
                    }

                    out += c;
                }
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Connections already accepted keep running; only new ones stop.
     */
    public void shutdown() {
        try {
            serverSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
