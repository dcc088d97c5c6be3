/*
 * Holds one user's authentication state for a request and hands its work to an AuthHandler. handle
 * records the request. The credential checks read an "auth" cookie of the form user:token and pass
 * it to AuthHandler.verifyToken, then copy the returned username, token, since and valid into the
 * fields. logout and the permission and group methods reuse the stored request, token and
 * username. So auth must be assigned and a credential check run first, or these methods act on the
 * "invalid" placeholders.
 */
package rip.$0k.http;

import java.io.IOException;

public class AuthSession {
	public AuthHandler auth;
	public HttpRequest req;

	public String username = "invalid";
	public String token = "invalid";
	public long since = -1;

	public boolean valid = false;

	/**
	 * Leaves auth and req null: auth must be assigned before any other method, since each one
	 * reaches it, and req is set only by handle.
	 */
	public AuthSession() {
		auth = null;
		req = null;
	}

	public boolean handle(HttpRequest req) throws IOException {
		return handle(req, auth.defaultScope);
	}

	public boolean handle(HttpRequest req, String scope)
			throws IOException {
		this.req = req;
		return auth.handle(req, scope);
	}

	public boolean enforceValidCredentials() {
		return enforceValidCredentials(auth.defaultScope);
	}

	public boolean enforceValidCredentials(String scope) {
		// Cookie "alice:abc123" yields username alice and token abc123, and "a:b:c" uses token b.
		// With no cookie or no colon the literal "invalid" pair is checked instead, so the result
		// still comes from the handler.
		if (req.getCookie("auth").length > 0 &&
				req.getCookie("auth")[0].split(":").length > 1)
			return verifyToken(req,
					req.getCookie("auth")[0].split(":")[0],
					req.getCookie("auth")[0].split(":")[1], scope, true);
		return verifyToken(req, "invalid", "invalid", scope, true);
	}

	public boolean checkCredentials() {
		return checkCredentials(auth.defaultScope);
	}

	/**
	 * Same cookie parsing as enforceValidCredentials, but passes revalidate false and returns the
	 * valid field that verifyToken has just set.
	 */
	public boolean checkCredentials(String scope) {
		if (req.getCookie("auth").length > 0 &&
				req.getCookie("auth")[0].split(":").length > 1)
			verifyToken(req,
					req.getCookie("auth")[0].split(":")[0],
					req.getCookie("auth")[0].split(":")[1], scope, false);
		else verifyToken(req, "invalid", "invalid", scope, false);
		return valid;
	}

	public boolean verifyToken(HttpRequest req, String username, String token) {
		return verifyToken(req, username, token, auth.defaultScope);
	}

	public boolean verifyToken(HttpRequest req, String username, String token,
							   String scope) {
		return verifyToken(req, username, token, scope, true);
	}

	public boolean verifyToken(HttpRequest req, String username, String token,
							   boolean revalidate) {
		return verifyToken(req, username, token, auth.defaultScope, revalidate);
	}

	public boolean verifyToken(HttpRequest req, String username, String token,
							   String scope, boolean revalidate) {
		AuthHandler.VerifyResponse resp =
				auth.verifyToken(req, username, token, scope, revalidate);

		// Overwrites all four fields even when verification fails, so a failed check replaces any
		// earlier identity with what the handler reports.
		this.username = resp.username;
		this.token = resp.token;
		this.since = resp.since;
		this.valid = resp.valid;

		return valid;
	}

	public boolean logout() {
		boolean out = auth.logout(this.req, this.token, this.username);
		// valid is cleared only when the handler reports success; username and token are kept.
		if (out) this.valid = false;
		return out;
	}

	public boolean logout(HttpRequest req) {
		boolean out = auth.logout(req, this.token, this.username);
		if (out) this.valid = false;
		return out;
	}

	// permissions

	public boolean grantPermission(PermissionIdentifier permission) {
		// Permission and group calls use the stored username whether or not valid is true.
		return auth.grantPermission(permission, this.username);
	}

	public boolean checkPermission(PermissionIdentifier permission) {
		return auth.checkPermission(permission, this.username);
	}

	public boolean revokePermission(PermissionIdentifier permission) {
		return auth.revokePermission(permission, this.username);
	}

	// user groups

	public boolean grantUserGroupMembership(UserGroupIdentifier group) {
		return auth.grantUserGroupMembership(group, this.username);
	}

	public boolean checkUserGroupMembership(UserGroupIdentifier group) {
		return auth.checkUserGroupMembership(group, this.username);
	}

	public boolean revokeUserGroupMembership(UserGroupIdentifier group) {
		return auth.revokeUserGroupMembership(group, this.username);
	}
}
