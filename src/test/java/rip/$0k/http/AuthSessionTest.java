/*
 * Tests AuthSession on top of AuthHandler, with a SignInRealm running in the same JVM. The first
 * test follows the browser flow: the redirect to the login, sign-in, the cookie, an off-host
 * redirect cut back to "/", then scope mismatch, lifetime expiry and logout checked on a session
 * built by hand. The second test signs in directly at the realm and checks grant, check and revoke
 * for both permissions and group memberships.
 */
package rip.$0k.http;

import static org.junit.Assert.*;
import static rip.$0k.http.HttpServerTest.*;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Test;

import rip.$0k.auth.SignInRealm;

public class AuthSessionTest {
	@Test(timeout = 15000)
	public void signInCheckLifetimeAndLogout() throws Exception {
		int realmPort = freePort(), port = freePort();
		SignInRealm realm = new SignInRealm(realmPort);
		AuthHandler auth = new AuthHandler("http://127.0.0.1:" + realmPort);
		auth.registerCallbackEndpoint("/login");
		HttpServer server = new HttpServer(port);
		server.accept(req -> {
			// A new session for each request, so the only state shared between requests is the
			// AuthHandler and the realm.
			AuthSession session = new AuthSession();
			session.auth = auth;
			try {
				// The page is answered only when the request was not the callback and the
				// credentials passed. Otherwise the session or handler has already responded.
				if (!session.handle(req) && session.enforceValidCredentials())
					req.respond("text/plain", "hello " + session.username);
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		});
		String host = "127.0.0.1:" + port;

		HttpResponse toLogin = get(port, host, "/page?x=1", null);
		assertSame(HttpStatus.TEMPORARY_REDIRECT_302, toLogin.status);
		// The callback is built from the Host header and the registered path, and the redirect
		// keeps the original query.
		assertEquals("http://127.0.0.1:" + realmPort + "/login?scope=default&callback=http%3A%2F%2F127.0.0.1%3A" + port +
				"%2Flogin&redirect=%2Fpage%3Fx%3D1", location(toLogin));
		String cookie = signIn(toLogin, "ann", "/page?x=1");
		assertEquals("hello ann", body(get(port, host, "/page", cookie)));
		// The token is valid but the redirect points at another host, so the callback sends the
		// browser to "/" instead.
		assertEquals("/", location(get(port, host, "/login?username=ann&token=" + cookie.split(":")[1] +
				"&redirect=http%3A%2F%2Felsewhere.example%2F", null)));

		AuthSession session = new AuthSession();
		session.auth = auth;
		session.req = new HttpRequest();
		session.req.addCookie("auth", cookie.substring("auth=".length()));
		assertTrue(session.checkCredentials());
		assertFalse(session.checkCredentials("other scope"));
		// One second. The token started before the sign-in above, so after 1100 ms it is older
		// than 1000 ms.
		auth.maxlifetime = 1;
		Thread.sleep(1100);
		assertFalse(session.checkCredentials());
		// Removing the limit again means the last check below fails only because of the logout.
		auth.maxlifetime = 0;
		assertTrue(session.logout());
		assertFalse(session.checkCredentials());
		server.shutdown();
		realm.shutdown();
	}

	@Test(timeout = 10000)
	public void permissionsAndUserGroups() throws Exception {
		int realmPort = freePort();
		SignInRealm realm = new SignInRealm(realmPort);
		// Asks the realm's /login directly with a username, which skips the form. The realm
		// answers with a redirect to the callback that carries the new token.
		HttpResponse toCallback = get(realmPort, "127.0.0.1:" + realmPort,
				"/login?scope=default&callback=http%3A%2F%2Fapp%2Fcb&redirect=%2F&username=bob", null);
		AuthSession session = new AuthSession();
		session.auth = new AuthHandler("http://127.0.0.1:" + realmPort);
		session.req = new HttpRequest();
		// Takes the token from the Location query, from "token=" up to the next "&".
		session.req.addCookie("auth", "bob:" + location(toCallback).split("token=")[1].split("&")[0]);
		assertTrue(session.checkCredentials());
		assertEquals("bob", session.username);

		PermissionIdentifier permission = new PermissionIdentifier("files.read");
		// The stub realm keeps one entry per user and id, so nothing is held before the grant and
		// nothing after the revoke.
		assertFalse(session.checkPermission(permission));
		assertTrue(session.grantPermission(permission));
		assertTrue(session.checkPermission(permission));
		assertTrue(session.revokePermission(permission));
		assertFalse(session.checkPermission(permission));

		UserGroupIdentifier group = new UserGroupIdentifier("admins");
		assertTrue(session.grantUserGroupMembership(group));
		assertTrue(session.checkUserGroupMembership(group));
		assertTrue(session.revokeUserGroupMembership(group));
		assertFalse(session.checkUserGroupMembership(group));
		realm.shutdown();
	}
}
