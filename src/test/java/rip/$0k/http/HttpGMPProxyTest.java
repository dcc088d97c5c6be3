/*
 * Runs the GMP proxy classes end to end against the in-process relay stub. The tests cover a
 * client service answered through the proxy server, a bridge that forwards to a plain HTTP
 * backend, a WebSocket relayed through a bridge in split frames, and sign-in through a proxied
 * service. Each test first waits in awaitSetup until the service is registered on both sides. It
 * then sends one throwaway request before the real traffic, because the first request to a service
 * gets the ownership reply.
 */
package rip.$0k.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static rip.$0k.http.HttpServerTest.*;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import rip.$0k.auth.SignInRealm;

// the relay stand-in is shared within the test JVM: each test publishes a service name of its own
public class HttpGMPProxyTest {
	@Test(timeout = 20000)
	public void serviceThroughProxy() throws Exception {
		int port = freePort();
		HttpGMPProxyServer server = new HttpGMPProxyServer(port);
		// Short, so that the request the service never answers ends in a 504 well within the test
		// timeout.
		server.requestTimeout = 500;
		// The service pattern is a regular expression over host and path, so the dots in the
		// address are escaped.
		HttpGMPProxyClient client = new HttpGMPProxyClient("svc-hello", "127\\.0\\.0\\.1:" + port + "/hello(/.*)?");
		client.accept(req -> {
			if (req.getParam("name") != null) // else the service never answers
				req.respond("text/plain", "Hello, " + req.getParam("name"));
		});
		awaitSetup(server, client, "svc-hello");
		// The name is already held by this process's sender, so another sender may not claim it.
		assertFalse(server.allowProxySetup("ANOTHER SENDER", "svc-hello", ".*", null, null, null));

		String host = "127.0.0.1:" + port;
		String ownership = body(get(port, host, "/hello?name=Ann", null));
		// All parties share one process, so the owner is the default sender of this JVM.
		assertEquals("{\"sender\":\"" + rip.$0k.gmp.GenericMessageProtocol.getDefaultSender() + "\"}", ownership);
		HttpResponse resp = get(port, host, "/hello?name=Ann", null);
		assertSame(HttpStatus.OK_200, resp.status);
		assertEquals("Hello, Ann", body(resp));
		assertSame(HttpStatus.GATEWAY_TIMEOUT_504, get(port, host, "/hello", null).status);
	}

	@Test(timeout = 20000)
	public void bridgeToBackend() throws Exception {
		int port = freePort(), backendPort = freePort();
		HttpServer backend = new HttpServer(backendPort);
		backend.accept(req -> {
			// The backend echoes what it saw: verb, URL, Host header and body. This lets the
			// assertions show how the bridge rewrote the request.
			String seen = req.verb + " " + req.url + " " + req.domain + " " + new String(req.requestBody, ISO_8859_1);
			if (req.path.equals("/api/chunked"))
				req.respondRaw(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(seen.length()) + "\r\n" + seen +
						"\r\n6\r\n, done\r\n0\r\n\r\n").getBytes(ISO_8859_1));
			else if (req.path.equals("/api/short")) // closes within the announced body
				req.respondRaw("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nabc".getBytes(ISO_8859_1));
			else
				req.respondWithHeaders2(HttpStatus.OK_200, "text/plain", seen, "Location: /api/next");
		});
		HttpGMPProxyServer server = new HttpGMPProxyServer(port);
		HttpGMPProxyBridge bridge = new HttpGMPProxyBridge("svc-bridge", "localhost:" + port + "/base", "127.0.0.1:" + backendPort + "/api");
		awaitSetup(server, bridge, "svc-bridge");
		raw(port, "GET /base/ HTTP/1.1\r\nHost: localhost:" + port + "\r\n\r\n"); // the ownership reply

		// The bridge maps /base to /api. The checks show the body is passed on, the Host becomes
		// the backend's, and a Location of /api/next comes back as /base/next.
		String resp = raw(port, "POST /base/echo?x=1 HTTP/1.1\r\nHost: localhost:" + port + "\r\nContent-Length: 5\r\n\r\nhello");
		assertTrue(resp, resp.contains("\nLocation: /base/next\n"));
		assertTrue(resp, resp.endsWith("\n\nPOST /api/echo?x=1 127.0.0.1:" + backendPort + " hello"));

		resp = raw(port, "GET /base/chunked HTTP/1.1\r\nHost: localhost:" + port + "\r\n\r\n");
		String seen = "GET /api/chunked 127.0.0.1:" + backendPort + " ";
		// The chunked body reaches the client with its chunk framing unchanged.
		assertTrue(resp, resp.endsWith("\n\n" + Integer.toHexString(seen.length()) + "\r\n" + seen + "\r\n6\r\n, done\r\n0\r\n\r\n"));
		// The backend announces 9 bytes but sends 3 and closes, which the proxy reports as 502.
		assertTrue(raw(port, "GET /base/short HTTP/1.1\r\nHost: localhost:" + port + "\r\n\r\n").startsWith("HTTP/1.1 502 "));
		backend.shutdown();
	}

	@Test(timeout = 20000)
	public void websocketThroughBridge() throws Exception {
		int port = freePort();
		ServerSocket backend = new ServerSocket(0);
		// A masked client-to-server WebSocket text frame: 0x81 is FIN with the text opcode, 0x82
		// is the mask bit with length 2, then the mask key 1 2 3 4, then "hi" XORed with it.
		byte[] toBackend = { (byte) 0x81, (byte) 0x82, 1, 2, 3, 4, 'h' ^ 1, 'i' ^ 2 };
		// The backend's answer is an unmasked text frame carrying "ok".
		byte[] fromBackend = { (byte) 0x81, 2, 'o', 'k' };
		byte[][] backendGot = new byte[1][];
		Thread backendThread = new Thread(() -> {
			try (Socket socket = backend.accept()) {
				String request = readHead(socket.getInputStream());
				if (!request.startsWith("GET /chat HTTP/1.1\n"))
					return;
				socket.getOutputStream().write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".getBytes(ISO_8859_1));
				// Reads exactly the 8 frame bytes, so the two client segments must arrive joined
				// and unchanged.
				backendGot[0] = socket.getInputStream().readNBytes(toBackend.length);
				socket.getOutputStream().write(fromBackend, 0, 3); // a frame in two segments
				Thread.sleep(300);
				socket.getOutputStream().write(fromBackend, 3, 1);
				// Keeps the backend socket open while the client reads, so the channel is not
				// closed under it.
				Thread.sleep(2000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		backendThread.start();
		HttpGMPProxyServer server = new HttpGMPProxyServer(port);
		HttpGMPProxyBridge bridge = new HttpGMPProxyBridge("svc-ws", "localhost:" + port + "/ws", "127.0.0.1:" + backend.getLocalPort());
		awaitSetup(server, bridge, "svc-ws");
		raw(port, "GET /ws/ HTTP/1.1\r\nHost: localhost:" + port + "\r\n\r\n"); // the ownership reply

		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.getOutputStream().write(("GET /ws/chat HTTP/1.1\r\nHost: localhost:" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n").getBytes(ISO_8859_1));
			assertTrue(readHead(socket.getInputStream()).startsWith("HTTP/1.1 101 Switching Protocols\n"));
			Thread.sleep(500); // the bridge opens its side of the channel after it answered
			socket.getOutputStream().write(toBackend, 0, 7); // a frame in two segments
			Thread.sleep(300);
			socket.getOutputStream().write(toBackend, 7, 1);
			assertArrayEquals(fromBackend, socket.getInputStream().readNBytes(fromBackend.length));
		}
		backendThread.join();
		// The join makes the backend thread's write visible here before the bytes are compared.
		assertArrayEquals(toBackend, backendGot[0]);
		backend.close();
	}

	@Test(timeout = 20000)
	public void signInThroughProxy() throws Exception {
		int port = freePort(), realmPort = freePort();
		SignInRealm realm = new SignInRealm(realmPort);
		HttpGMPProxyServer server = new HttpGMPProxyServer(port);
		// The trailing arguments turn on sign-in: the realm URL, the callback path under the
		// service, and a 3600-second lifetime.
		HttpGMPProxyClient client = new HttpGMPProxyClient("svc-auth", "localhost:" + port + "/secure(/.*)?", null, null, null,
				true, "http://127.0.0.1:" + realmPort, "/secure/login", 3600);
		client.accept(req -> req.respond("text/plain", "secret for " + req.getCookie("auth")[0].split(":")[0]));
		awaitSetup(server, client, "svc-auth");
		String host = "localhost:" + port;
		get(port, host, "/secure/", null); // the ownership reply

		HttpResponse toLogin = get(port, host, "/secure/page", null);
		assertSame(HttpStatus.TEMPORARY_REDIRECT_302, toLogin.status);
		// The redirect shows that this client asks for the scope web_user_auth, and that its
		// callback is the /secure/login path on the proxy host.
		assertTrue(location(toLogin).startsWith("http://127.0.0.1:" + realmPort + "/login?scope=web_user_auth&callback=http%3A%2F%2Flocalhost%3A" + port + "%2Fsecure%2Flogin&"));
		String cookie = signIn(toLogin, "ann", "/secure/page");
		assertEquals("secret for ann", body(get(port, host, "/secure/page", cookie)));
		realm.shutdown();
	}

	static void awaitSetup(HttpGMPProxyServer server, HttpGMPProxyClient client, String serviceName) throws InterruptedException {
		// Ready only when the client is connected, its listener is set, and the server has the
		// service name. The loop has no limit of its own and relies on the test's timeout.
		BooleanSupplier ready = () -> client.connected && client.listener != null && server.services.containsKey(serviceName);
		while (!ready.getAsBoolean())
			Thread.sleep(20);
	}

	/** Reads up to the blank line that ends a header block, with its line ends made plain LF. */
	static String readHead(InputStream in) throws Exception {
		String head = "";
		while (!head.endsWith("\n\n"))
			head = (head + (char) in.read()).replace("\r", "");
		return head;
	}
}
