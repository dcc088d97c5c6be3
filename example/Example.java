import rip.$0k.auth.SignInRealm;
import rip.$0k.http.HttpGMPProxyBridge;
import rip.$0k.http.HttpGMPProxyClient;
import rip.$0k.http.HttpGMPProxyServer;
import rip.$0k.http.HttpServer;

// Publishes two services through the GMP proxy on port 8080; see the README for how to start it.
public class Example {
	public static void main(String[] args) {
		new SignInRealm(8090); // the stand-in sign-in realm (stubs/)
		new HttpGMPProxyServer(8080);

		new HttpGMPProxyClient("hello", "localhost:8080/hello(/.*)?")
				.accept(req -> req.respond("text/plain", "Hello, " + req.getParam("name") + "!"));

		new HttpServer(8081).accept(req -> req.respond("<h1>Backend page " + req.path + "</h1><p>Signed in as " +
				req.getCookie("auth")[0].split(":")[0] + "</p>"));
		new HttpGMPProxyBridge("app", "localhost:8080/app", "localhost:8081", null, null, null,
				true, "http://localhost:8090", "/app/login", 3600);

		System.out.println("Open http://localhost:8080/hello?name=Ann and http://localhost:8080/app/ (Ctrl-C stops)");
	}
}
