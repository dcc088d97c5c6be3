/*
 * Forwards each HTTP request that arrives through the GMP proxy to a plain HTTP server and relays
 * that server's answer back as raw bytes. The request text is rewritten from the mount URL to the
 * target URL. The reply headers are read line by line, with Location, Host and Referrer mapped
 * back. The body is then read by Content-Length or by chunks. When the target answers with an
 * Upgrade to websocket, the socket stays open and a thread relays frames both ways: GMP frames
 * tagged with the request's messageid go to the socket, and socket frames go out as encrypted GMP
 * messages. Any failure before that point answers 502.
 */
package rip.$0k.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.util.ArrayList;

import rip.$0k.gmp.GMPListener;
import rip.$0k.gmp.GMPMessage;
import rip.$0k.gmp.GenericMessageProtocol;
import rip.$0k.utils.SysUtils;

public class HttpGMPProxyBridge extends HttpGMPProxyClient {
	
	/**
	 * Public URL under which requests reach this bridge, and the target server URL they are sent
	 * to.
	 */
	String      serverMountURL = null;
	String      clientURL      = null;
	
	public HttpGMPProxyBridge (String serviceName, String serverMountURL, String clientURL) {
		this(serviceName, serverMountURL, clientURL, null, null, null);
	}
	public HttpGMPProxyBridge (String serviceName, String serverMountURL, String clientURL, String authServer) {
		this(serviceName, serverMountURL, clientURL, authServer, null, null);
	}
	public HttpGMPProxyBridge (String serviceName, String serverMountURL, String clientURL, String authServer, String authUsername, String authToken) {
		this(serviceName, serverMountURL, clientURL, authServer, authUsername, authToken, false, null, null, 0);
	}
	public HttpGMPProxyBridge (String serviceName, String serverMountURL, String clientURL, String authServer, String authUsername, String authToken, boolean requireUserAuthentication, String authRealm, String userAuthCallbackEndpoint, long userAuthTimeout) {
		// The accept regex is the mount URL plus an optional "/..." suffix, so both the mount
		// itself and every path below it are routed here; the mount URL's own characters are used
		// as regex syntax unchanged.
		super (serviceName, serverMountURL+"(/.*)?", authServer, authUsername, authToken, requireUserAuthentication, authRealm, userAuthCallbackEndpoint, userAuthTimeout);
		this.serverMountURL = serverMountURL;
		this.clientURL      = clientURL;
		
		String serverDomain = serverMountURL.split("://")[Math.max(0, serverMountURL.split("://").length-1)].split("\\/")[0];
		// The base path is whatever follows the domain, "/app" in that example; an empty remainder
		// becomes "/" so later charAt(length-1) calls always have a character.
		String serverBasePath = serverMountURL.substring(serverMountURL.indexOf(serverDomain)+serverDomain.length(), serverMountURL.length());
		if (serverBasePath.length() == 0) serverBasePath = "/";
		
		String clientDomain = clientURL.split("://")[Math.max(0, clientURL.split("://").length-1)].split("\\/")[0];
		String clientBasePath = clientURL.substring(clientURL.indexOf(clientDomain)+clientDomain.length(), clientURL.length());
		if (clientBasePath.length() == 0) clientBasePath = "/";
		
		System.out.println("=== INFO ===");
		System.out.println("Server domain: \""+serverDomain+"\"");
		System.out.println("Server base path: \""+serverBasePath+"\"");
		System.out.println("Client domain: \""+clientDomain+"\"");
		System.out.println("Client base path: \""+clientBasePath+"\"");
		
		// Effectively final copies so the lambda below can capture them.
		final String serverBasePathFinal = serverBasePath;
		final String clientBasePathFinal = clientBasePath;
		
		// Replaces the no-op callback installed by the superclass constructor.
		accept((req) -> {
			try {
				// The first replace hits the request line (" /app/x HTTP/1.1" becomes " /target/x
				// ..."); a trailing "/" is appended when missing, so "/app" does not also rewrite
				// "/apple". The second swaps the Host header value, and the third applies the
				// mount URL as a regex over the whole text.
				String rewrittenRequest = req.rawText
					.replace(" "+serverBasePathFinal+(serverBasePathFinal.charAt(serverBasePathFinal.length()-1) == '/'?"":"/"), " "+clientBasePathFinal+(clientBasePathFinal.charAt(clientBasePathFinal.length()-1) == '/'?"":"/")) // rewrite request path
					.replace(": "+serverDomain, ": "+clientDomain) // rewrite Host header
					.replaceAll(serverMountURL, clientURL) // rewrite all remaining URLs
				;
				
				System.out.println("=== CONNECT ===");
				System.out.println("Domain: \""+clientDomain.split("\\:")[0]+"\"");
				System.out.println("Port: \""+(clientDomain.split("\\:").length < 2?80:Integer.parseInt(clientDomain.split("\\:")[1]))+"\"");
				// Without an explicit ":port" the port is 80; "h:8080" connects to host "h" on
				// 8080.
				Socket socket = new Socket(clientDomain.split("\\:")[0], clientDomain.split("\\:").length < 2?80:Integer.parseInt(clientDomain.split("\\:")[1]));
				System.out.println("=== SEND ===");
				System.out.println(rewrittenRequest);
				BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
				// ISO-8859-1 maps chars 0–255 one-to-one onto bytes, so the raw text survives the
				// String round trip unchanged.
				outputStream.write(rewrittenRequest.getBytes("ISO-8859-1"));
				outputStream.flush();
				System.out.println("=== GET ===");
				String responseText = "";
				BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream());
				HttpServer.CustomScanner scanner = new HttpServer.CustomScanner(inputStream);
				// Stays 0 when no Content-Length header is seen, so no body bytes are read in the
				// non-chunked case.
				int contentLength = 0;
				boolean chunked = false;
				boolean websocket = false;
				while (scanner.hasNextLine()) {
					String line = scanner.nextLine();
					// The blank line ends the headers; exactly one body is read after it and the
					// loop stops.
					if (line.trim().length() == 0) {
						responseText += line+"\n";
						if (chunked) {
							while (true) {
								String hexSize = scanner.nextLine();
								responseText += hexSize+"\r\n";
								// Chunk sizes are hex and the +2 covers the CRLF after each
								// chunk's data; "1a" reads 28 bytes. The final "0" chunk gives
								// size 2, which reads only its CRLF and ends the loop.
								int size = Integer.parseInt(hexSize.trim(), 16)+2;
								System.out.println("--> Read a chunk of length "+size);
								byte[] chunkData = new byte[size];
								int alreadyRead = inputStream.readNBytes(chunkData, 0, size);
								// readNBytes blocks until the count is reached or the stream ends,
								// so a short count means the target closed early.
								if (alreadyRead < size) throw new EOFException("Upstream closed within a chunk");
								responseText += new String(chunkData, "ISO-8859-1");
								if (size == 2) {
									break;
								}
							}
						} else {
							byte[] contentData = new byte[contentLength];
							int alreadyRead = inputStream.readNBytes(contentData, 0, contentLength);
							if (alreadyRead < contentLength) throw new EOFException("Upstream closed within the body");
							responseText += new String(contentData, "ISO-8859-1");
						}
						break;
					} else {
						// Headers are matched on the first space-separated token, so the name
						// needs ": " after it; the value is taken as the second token.
						if (line.split(" ")[0].equalsIgnoreCase("Content-Length:")) {
							contentLength = Integer.parseInt(line.split(" ")[1]);
						}
						if (line.split(" ")[0].equalsIgnoreCase("Location:")) {
							// Inverse of the request-line rewrite: a redirect to the target's base
							// path is pointed back at the mount's base path.
							line = line.replace("Location: "+clientBasePathFinal+(clientBasePathFinal.charAt(clientBasePathFinal.length()-1)=='/'?"":"/"), "Location: "+serverBasePathFinal+(serverBasePathFinal.charAt(serverBasePathFinal.length()-1)=='/'?"":"/"));
						}
						if (line.split(" ")[0].equalsIgnoreCase("Host:") || line.split(" ")[0].equalsIgnoreCase("Referrer:")) {
							line = line.replace(clientURL, serverMountURL);
						}
						if (line.split(" ")[0].equalsIgnoreCase("Transfer-Encoding:")) {
							String type = line.substring("Transfer-Encoding: ".length(), line.length()).trim();
							if (type.equalsIgnoreCase("chunked")) {
								chunked = true;
							}
						}
						System.out.println("hi parse \""+line.split(" ")[0]+"\"");
						if (line.split(" ")[0].equalsIgnoreCase("Upgrade:")) {
							System.out.println("maybe a websocket");
							if (line.substring("Upgrade: ".length(), line.length()).trim().equalsIgnoreCase("websocket")) {
								System.out.println("definitely a websocket");
								websocket = true;
							}
						}
						System.out.println(line);
						responseText += line+"\n";
					}
				}
				System.out.println("=== FINISH ===");
				byte[] bytes = responseText.getBytes("ISO-8859-1");
				System.out.println(bytes.length);
				System.out.println("=== ENCODING FINISH ===");
				// The websocket flag is passed on so the server side keeps its client connection
				// open too.
				req.respondRaw(bytes, websocket);
				System.out.println("=== RESP FINISH ===");
				
				// A plain exchange is finished here; for websocket the socket is handed to the
				// relay thread, which owns it from now on.
				if (!websocket) {
					socket.close();
				} else {
					new Thread(()->{
						GMPListener frameListener = null;
						try {
							System.out.println("=== SETTING UP WEBSOCKET CHANNEL ===");
							BufferedInputStream  socketInput  = new BufferedInputStream (socket.getInputStream());
							BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
							(frameListener = new GMPListener ("relay@gmp.example/shared/Http/proxy/"+proxyName) {
								@Override
								public void onRegister() {}
								@Override
								public void onUnregister() {}
								@Override
								public void onReceiveMessage(GMPMessage incoming) {
									if ("websocket_frame".equals(incoming.type) && incoming.isDefined("messageid", "message")) {
										if (incoming.getLong("messageid") == req.messageid) {
											try {
												byte[] bytes = incoming.getBytes("message");
												bos.write(bytes, 0, bytes.length);
												bos.flush();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}).register();
							// Reads one websocket frame per pass and has no break, so it ends only
							// through an exception.
							while (true) {
								ArrayList<Byte> prefix = new ArrayList<Byte>();
								int fb = socketInput.read();
								int sb = socketInput.read();
								prefix.add((byte) fb);
								prefix.add((byte) sb);
								// The low 7 bits of the second byte hold the payload length; 126
								// means a 16-bit length follows and 127 a 64-bit one, both
								// big-endian.
								long len = sb &  0x7f;
								if (len == 126) {
									// 16-bit extended length
									int lenB1 = socketInput.read();
									int lenB2 = socketInput.read();
									prefix.add((byte) lenB1);
									prefix.add((byte) lenB2);
									len = (lenB1 << 8) | lenB2;
								} else if (len == 127) {
									// 64-bit extended length
									len = 0;
									for (int i = 0; i < 8; i ++) {
										int lenB = socketInput.read() & 0xff;
										prefix.add((byte) lenB);
										len = (len << 8) | lenB;
									}
								}
								// Bit 0x80 of the second byte marks a masked frame; its 4-byte key
								// is kept in the header bytes so the frame is forwarded verbatim,
								// still masked.
								if ((sb & 0x80) != 0) { // mask flag
									// keep the masking key with the header
									for (int i = 0; i < 4; i ++)
										prefix.add((byte) socketInput.read()); // mask
								}
								// Header and payload go into one array; the payload length is cast
								// to int, so it must fit in an int.
								byte[] frame = new byte[prefix.size() + (int) len];
								for (int i = 0; i < prefix.size(); i ++) {
									frame[i] = prefix.get(i);
								}
								System.out.println("Reading websocket data with frame length "+len+" total length "+frame.length+"...");
								socketInput.readNBytes(frame, prefix.size(), (int) len);
								System.out.println("Finish!");
								
								// Each whole frame goes back under the original messageid,
								// encrypted for the server key obtained at proxy setup.
								new GMPMessage ("relay@gmp.example/shared/Http/proxy", "websocket_frame")
									.set("messageid", req.messageid)
									.set("message", frame)
									.set("ws_close", false)
									.setEncryption(new byte[][] {null, serverEncryptionKey}, new byte[][] {SysUtils.decodeBase64(GenericMessageProtocol.getDefaultSigningKey()), SysUtils.decodeBase64(GenericMessageProtocol.getDefaultVerificationKey())})
									.send()
								;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// the connection is over: stop forwarding its frames
						if (frameListener != null)
							frameListener.unregister();
					}).start();
				}
			} catch (Exception e) {
				// Any failure while building the reply answers 502 with an empty body.
				e.printStackTrace();
				req.respond(HttpStatus.BAD_GATEWAY_502, "");
			}
		});
	}
	
}
