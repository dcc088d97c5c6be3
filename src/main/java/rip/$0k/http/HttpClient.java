/*
 * Sends one raw HTTP request per call over a fresh plain or TLS socket and parses the reply. The
 * constructors split a URL into host, port and a tls flag, stripping the scheme so only the host
 * reaches the socket.
 */
package rip.$0k.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {
	boolean tls;
	String url;
	int port;

	public HttpClient(String url) {
		int port = 80;
		if (url.toLowerCase().startsWith("https://")) port = 443;

		int colon = url.lastIndexOf(":");
		if (colon != -1 && colon != url.length() - 1)
			try {
				String portString = url.substring(colon + 1);
				port = Integer.parseInt(portString);

				if (colon == 0) url = "http://localhost";
				else url = url.substring(0, colon);
			} catch (Exception ignored) {
			}

		tls = url.toLowerCase().startsWith("https://");

		if (url.startsWith("http://") || tls)
			url = url.substring(url.indexOf("://") + 3);

		this.url = url;
		this.port = port;
	}

	public HttpClient(String url, int port) {
		// The port is used as given; the scheme only sets tls.
		tls = url.toLowerCase().startsWith("https://");

		if (url.startsWith("http://") || tls)
			url = url.substring(url.indexOf("://") + 3);

		this.url = url;
		this.port = port;
	}

	public HttpResponse send(HttpRequest request) throws IOException {
		if (tls) {
			SSLSocket sock = (SSLSocket) SSLSocketFactory.getDefault().createSocket(url, port);
			try {
				InputStream is = sock.getInputStream();
				OutputStream os = sock.getOutputStream();

				// HttpResponse.from reads the whole reply before finally closes the socket. from
				// returns null on failure, so send can return null.
				os.write(request.rawText.getBytes("ISO-8859-1"));
				os.flush();

				return HttpResponse.from(is);
			} finally {
				sock.close();
			}
		} else {
			Socket sock = new Socket(url, port);
			try {
				InputStream is = sock.getInputStream();
				OutputStream os = sock.getOutputStream();

				os.write(request.rawText.getBytes("ISO-8859-1"));
				os.flush();

				return HttpResponse.from(is);
			} finally {
				sock.close();
			}
		}
	}
}
