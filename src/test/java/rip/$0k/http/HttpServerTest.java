/*
 * Tests HttpServer's request parsing and response writing through real sockets. The tests cover
 * query decoding, cookies and custom headers, POST and multipart bodies, a client that closes
 * mid-body, and file responses. The class also holds static helpers used by the other test classes
 * of the package. get and send go through HttpClient. raw writes bytes on a socket and reads until
 * the close. follow and signIn walk redirects through the realm's login, down to the auth cookie.
 */
package rip.$0k.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class HttpServerTest {
	@Test(timeout = 10000)
	public void getWithQueryCookieAndHeader() throws Exception {
		int port = freePort();
		HttpServer server = new HttpServer(port);
		AtomicReference<HttpRequest> seen = new AtomicReference<>();
		server.accept(req -> {
			// Keeps the parsed request, so its fields are checked after the exchange ends.
			seen.set(req);
			req.respondWithHeaders2(HttpStatus.NOT_FOUND_404, "text/plain", "missing", "X-Extra: yes");
		});
		// "a%20b" must be decoded to "a b", and "empty=" must give an empty string rather than
		// null.
		HttpResponse resp = send(port, "GET /p?name=a%20b&empty= HTTP/1.1\r\nHost: 127.0.0.1:" + port +
				"\r\nCookie: auth=u:t; theme=dark\r\nX-Custom: hi\r\n\r\n");
		server.shutdown();

		assertSame(HttpStatus.NOT_FOUND_404, resp.status);
		assertEquals("text/plain", resp.headers.get("Content-Type").trim());
		assertEquals("yes", resp.headers.get("X-Extra").trim());
		assertEquals("missing", body(resp));
		HttpRequest req = seen.get();
		assertTrue(req.matches(HttpVerb.GET, "/p"));
		assertEquals("a b", req.getParam("name"));
		assertEquals("", req.getParam("empty"));
		assertEquals("dark", req.getCookie("theme")[0]);
		assertEquals("hi", req.getCustomHeader("X-Custom"));
		// Local because the test connects from 127.0.0.1.
		assertTrue(req.isLocal());
		assertEquals("127.0.0.1", req.getRemoteAddress());
	}

	@Test(timeout = 10000)
	public void postBodyAndMultipartUpload() throws Exception {
		int port = freePort();
		HttpServer server = new HttpServer(port);
		server.accept(req -> {
			HttpRequest.Multipart file = req.getMultipart("file");
			req.respond("text/plain", req.contentType.startsWith("multipart/")
					? req.getMultipart("field").asString() + "|" + file.filename + "|" + file.contentType + "|" + file.asUntrimmedString()
					: req.verb + " " + req.getParam("x") + " " + new String(req.requestBody, ISO_8859_1));
		});
		assertEquals("POST 1 hello", body(send(port, "POST /p?x=1 HTTP/1.1\r\nHost: h\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello")));

		// The two parts are separated by the boundary B. The CRLF before each "--B" belongs to the
		// delimiter, so the file's data is "file data" with no trailing line break.
		String multipart = "--B\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue\r\n" +
				"--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile data\r\n--B--\r\n";
		assertEquals("value|a.txt|text/plain|file data", body(send(port, "POST /upload HTTP/1.1\r\nHost: h\r\n" +
				"Content-Type: multipart/form-data; boundary=B\r\nContent-Length: " + multipart.length() + "\r\n\r\n" + multipart)));
		try (Socket socket = new Socket("127.0.0.1", port)) { // the client closes within the announced body
			socket.getOutputStream().write("POST /p HTTP/1.1\r\nHost: h\r\nContent-Length: 9\r\n\r\nabc".getBytes(ISO_8859_1));
			socket.shutdownOutput();
			// The body never completes, so the server closes without an answer and read gives -1
			// at once.
			assertEquals(-1, socket.getInputStream().read());
		}
		server.shutdown();
	}

	@Test(timeout = 10000)
	public void respondWithFile() throws Exception {
		Path file = Files.createTempFile("page", ".txt");
		Files.writeString(file, "file body");
		int port = freePort();
		HttpServer server = new HttpServer(port);
		server.accept(req -> {
			if (req.path.equals("/file"))
				req.respondWithFile("text/plain", file);
			else
				req.respondWithHeaders1("text/plain", "X-Extra: yes");
		});
		HttpResponse resp = send(port, "GET /file HTTP/1.1\r\nHost: h\r\n\r\n");
		HttpResponse headersOnly = send(port, "GET /headers HTTP/1.1\r\nHost: h\r\n\r\n");
		server.shutdown();
		assertEquals("text/plain", headersOnly.headers.get("Content-Type").trim());
		assertEquals("", body(headersOnly));
		assertSame(HttpStatus.OK_200, resp.status);
		assertEquals("text/plain", resp.headers.get("Content-Type").trim());
		assertEquals("file body", body(resp));
	}

	// helpers shared by the tests of this package

	static int freePort() throws IOException {
		// The socket closes on return, which frees the port for the test to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static HttpResponse send(int port, String rawText) throws IOException {
		HttpRequest request = new HttpRequest();
		request.rawText = rawText;
		return new HttpClient("http://127.0.0.1:" + port).send(request);
	}

	static HttpResponse get(int port, String host, String url, String cookie) throws IOException {
		// The Cookie line is added only when a cookie is given. The empty line then ends the head.
		return send(port, "GET " + url + " HTTP/1.1\r\nHost: " + host + "\r\n" + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n");
	}

	/** Writes the request on a socket of its own and reads the answer until the server closes it. */
	static String raw(int port, String rawText) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.getOutputStream().write(rawText.getBytes(ISO_8859_1));
			// Reads until the server closes the connection, so the server must close after
			// answering or this call blocks.
			return new String(socket.getInputStream().readAllBytes(), ISO_8859_1);
		}
	}

	static String body(HttpResponse resp) {
		// ISO-8859-1 maps each byte to one char, so any body reads back byte for byte.
		return new String(resp.rawContent, ISO_8859_1);
	}

	static String location(HttpResponse resp) {
		return resp.headers.get("Location").trim();
	}

	/** Follows an absolute redirect, with more query parameters. */
	static HttpResponse follow(HttpResponse redirect, String moreQuery) throws IOException {
		String url = location(redirect).substring("http://".length());
		String host = url.substring(0, url.indexOf('/'));
		return get(Integer.parseInt(host.split(":")[1]), host, url.substring(host.length()) + moreQuery, null);
	}

	/** From a redirect to the realm's login: signs in as the user, checks the way back to the page, returns the cookie. */
	static String signIn(HttpResponse toLogin, String username, String page) throws IOException {
		// Adding a username to the login URL makes the stub realm sign in at once and redirect to
		// the app's callback.
		HttpResponse toCallback = follow(toLogin, "&username=" + username);
		assertSame(HttpStatus.TEMPORARY_REDIRECT_302, toCallback.status);
		// The callback verifies the pair, sets the cookie and redirects to the page the user first
		// asked for.
		HttpResponse toPage = follow(toCallback, "");
		assertSame(HttpStatus.TEMPORARY_REDIRECT_302, toPage.status);
		assertEquals(page, location(toPage));
		String cookie = toPage.headers.get("Set-Cookie").trim();
		assertTrue(cookie, cookie.startsWith("auth=" + username + ":") && cookie.endsWith("; Path=/"));
		// Returns only "auth=user:token", ready to be sent as a Cookie header.
		return cookie.split(";")[0];
	}
}
