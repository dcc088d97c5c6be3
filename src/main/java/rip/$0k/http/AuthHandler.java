/*
 * Connects a web app to a sign-in realm, a separate HTTP service whose base URL is held in realm.
 * verifyToken asks the realm's /verify for the start time of a username and token pair, checks it
 * against maxlifetime, and on failure can redirect the browser to the realm's /login. handle
 * serves the registered callback path, where the realm sends the user back, and turns a verified
 * pair into an auth cookie. Every realm call goes through ask, one GET whose trimmed body is read
 * as a number or a boolean.
 */
package rip.$0k.http;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AuthHandler {
	public String realm;
	public String defaultScope = "default";
	/**
	 * A limit in seconds on a token's age. Zero or less means no limit.
	 */
	public int maxlifetime = 0;

	String callbackEndpoint = null;

	public static class VerifyResponse {
		public String username;
		public String token;
		/**
		 * -1 means the realm gave no start time, for example because it could not be reached or
		 * answered something that is not a number.
		 */
		public long since = -1;
		public boolean valid = false;
	}

	public AuthHandler(String realm) {
		this.realm = realm;
	}

	public void registerCallbackEndpoint(String path) {
		this.callbackEndpoint = path;
	}

	/**
	 * Returns true for any request to the callback path, valid or not, so the caller must not
	 * respond again. When the pair is invalid, verifyToken has already sent the redirect to the
	 * login. Returns false for every request until registerCallbackEndpoint has set a path.
	 */
	public boolean handle(HttpRequest req, String scope) {
		if (callbackEndpoint == null || !callbackEndpoint.equals(req.path))
			return false;
		VerifyResponse resp = verifyToken(req, req.getParam("username"),
				req.getParam("token"), scope, true);
		if (resp.valid) {
			String redirect = req.getParam("redirect") == null ? "/" : req.getParam("redirect");
			// only a path on this host: "//host" and "/\host" lead elsewhere
			if (!redirect.startsWith("/") || redirect.startsWith("//") || redirect.startsWith("/\\"))
				redirect = "/";
			// "Path=/" makes the browser send the cookie with every path on this host, not only
			// under the callback path.
			req.respondWithHeaders1(HttpStatus.TEMPORARY_REDIRECT_302, "",
					"Location: " + redirect,
					"Set-Cookie: auth=" + resp.username + ":" + resp.token + "; Path=/");
		}
		return true;
	}

	/**
	 * With revalidate true, an invalid result has already been answered on req with a 302 to the
	 * realm. The result always carries the username and token exactly as passed, even when they
	 * are invalid.
	 */
	public VerifyResponse verifyToken(HttpRequest req, String username, String token,
									  String scope, boolean revalidate) {
		VerifyResponse resp = new VerifyResponse();
		resp.username = username;
		resp.token = token;
		if (username != null && token != null) {
			try {
				resp.since = Long.parseLong(ask("/verify", "username", username,
						"token", token, "scope", scope));
			} catch (Exception ex) {
				resp.since = -1; // the realm can't be reached
			}
		}
		// The realm's answer is taken as a time in milliseconds. Example: with maxlifetime 1, a
		// token that started 1100 ms ago gives 1100 > 1000, so it is invalid.
		resp.valid = resp.since >= 0 && (maxlifetime <= 0 ||
				System.currentTimeMillis() - resp.since <= maxlifetime * 1000L);

		// The redirect parameter keeps the full request URL, so the realm can send the user back
		// to it. Example: "/page?x=1" is encoded as "%2Fpage%3Fx%3D1".
		if (!resp.valid && revalidate)
			req.respondWithHeaders1(HttpStatus.TEMPORARY_REDIRECT_302, "",
					"Location: " + realm + "/login?scope=" + encode(scope) +
					"&callback=" + encode("http://" + req.domain + callbackEndpoint) +
					"&redirect=" + encode(req.url));
		return resp;
	}

	public boolean logout(HttpRequest req, String token, String username) {
		return askBoolean("/logout", "username", username, "token", token);
	}

	// permissions

	public boolean grantPermission(PermissionIdentifier permission, String username) {
		return askBoolean("/permission/grant", "username", username, "id", permission.toString());
	}

	public boolean checkPermission(PermissionIdentifier permission, String username) {
		return askBoolean("/permission/check", "username", username, "id", permission.toString());
	}

	public boolean revokePermission(PermissionIdentifier permission, String username) {
		return askBoolean("/permission/revoke", "username", username, "id", permission.toString());
	}

	// user groups

	public boolean grantUserGroupMembership(UserGroupIdentifier group, String username) {
		return askBoolean("/group/grant", "username", username, "id", group.toString());
	}

	public boolean checkUserGroupMembership(UserGroupIdentifier group, String username) {
		return askBoolean("/group/check", "username", username, "id", group.toString());
	}

	public boolean revokeUserGroupMembership(UserGroupIdentifier group, String username) {
		return askBoolean("/group/revoke", "username", username, "id", group.toString());
	}

	// the realm

	boolean askBoolean(String path, String... params) {
		try {
			return Boolean.parseBoolean(ask(path, params));
		} catch (Exception ex) {
			return false; // the realm can't be reached
		}
	}

	String ask(String path, String... params) throws IOException {
		String url = path;
		// params are key/value pairs. Example: ("/logout", "username", "ann", "token", "t") builds
		// "/logout?username=ann&token=t".
		for (int i = 0; i < params.length; i += 2)
			url += (i == 0 ? "?" : "&") + params[i] + "=" + encode(params[i + 1]);
		HttpRequest request = new HttpRequest();
		request.rawText = "GET " + url + " HTTP/1.1\r\nHost: " +
				realm.substring(realm.indexOf("://") + 3) + "\r\n\r\n";
		HttpResponse resp = new HttpClient(realm).send(request);
		// The trim drops a trailing newline, so "true\n" still parses as true and "42\n" as 42.
		return new String(resp.rawContent, StandardCharsets.UTF_8).trim();
	}

	static String encode(String value) {
		// A null value is sent as an empty parameter. Form encoding turns a space into "+".
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
