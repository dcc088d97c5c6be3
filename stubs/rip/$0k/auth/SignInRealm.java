/*
 * Stand-in for the sign-in service (the realm) that AuthHandler asks, a separate service that can't be had.
 * A plain stand-in: it keeps everything in memory and checks no password; whoever names a user is signed in.
 * Started with its port: new SignInRealm(8090) answers /login, /verify, /logout, /permission/* and /group/*.
 */
package rip.$0k.auth;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import rip.$0k.http.HttpRequest;
import rip.$0k.http.HttpServer;
import rip.$0k.http.HttpStatus;

public class SignInRealm extends HttpServer {
	record Token(String username, String scope, long since) {}

	final SecureRandom random = new SecureRandom();
	final Map<String, Token> tokens = new ConcurrentHashMap<>();
	final Set<String> permissions = ConcurrentHashMap.newKeySet();
	final Set<String> groups = ConcurrentHashMap.newKeySet();

	public SignInRealm(int port) {
		super(port);
		accept(this::handle);
	}

	void handle(HttpRequest req) {
		String username = req.getParam("username");
		Token known = tokens.get(String.valueOf(req.getParam("token")));
		boolean knownToUser = known != null && known.username().equals(username);
		Set<String> held = req.path.startsWith("/permission/") ? permissions : req.path.startsWith("/group/") ? groups : null;
		String entry = username + "\n" + req.getParam("id");

		if (req.path.equals("/login") && (username == null || username.isEmpty())) {
			req.respond("<form action=\"/login\">" + hidden(req, "scope") + hidden(req, "callback") + hidden(req, "redirect") +
					"Username: <input name=\"username\" autofocus> <button>Sign in</button></form>");
		} else if (req.path.equals("/login")) {
			String token = new BigInteger(128, random).toString(16);
			tokens.put(token, new Token(username, req.getParam("scope"), System.currentTimeMillis()));
			req.respondWithHeaders1(HttpStatus.TEMPORARY_REDIRECT_302, "", "Location: " + req.getParam("callback") +
					"?username=" + encode(username) + "&token=" + token + "&redirect=" + encode(req.getParam("redirect")));
		} else if (req.path.equals("/verify")) {
			text(req, knownToUser && Objects.equals(known.scope(), req.getParam("scope")) ? known.since() : -1);
		} else if (req.path.equals("/logout")) {
			text(req, knownToUser && tokens.remove(req.getParam("token")) != null);
		} else if (held != null && req.path.endsWith("/grant")) {
			text(req, held.add(entry));
		} else if (held != null && req.path.endsWith("/check")) {
			text(req, held.contains(entry));
		} else if (held != null && req.path.endsWith("/revoke")) {
			text(req, held.remove(entry));
		} else {
			req.respond(HttpStatus.NOT_FOUND_404, "text/plain", "");
		}
	}

	static void text(HttpRequest req, Object answer) {
		req.respond("text/plain", String.valueOf(answer));
	}

	static String hidden(HttpRequest req, String name) {
		String value = String.valueOf(req.getParam(name)).replace("&", "&amp;").replace("\"", "&quot;");
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">";
	}

	static String encode(String value) {
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
}
