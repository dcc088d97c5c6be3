/*
 * Registers a named service with a remote HTTP server over GMP and hands each relayed request to a
 * callback. The constructor listens on the shared proxy channel. On a server announce while
 * disconnected it sends an encrypted setup request carrying a random request id. A matching setup
 * response stores the server's key, sender and proxy name, marks the client connected and
 * registers a listener on the per-proxy channel. That listener rebuilds requests, applies optional
 * user authentication, calls the callback and answers heartbeats. A watchdog thread clears
 * connected after 30 s without traffic, so the next announce repeats the setup; replies travel
 * back as proxy_response messages encrypted for the server's key.
 */
package rip.$0k.http;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;

import rip.$0k.gmp.GMPListener;
import rip.$0k.gmp.GMPMessage;
import rip.$0k.gmp.GenericMessageProtocol;
import rip.$0k.utils.SysUtils;

public class HttpGMPProxyClient {
	
	/**
	 * Written by GMP callbacks and the watchdog thread, hence volatile; while false, server
	 * announces trigger a setup request.
	 */
	public volatile boolean connected = false;
	/**
	 * Only the most recently set callback receives requests.
	 */
	CustomAcceptCallback acceptCallback = null;
	/**
	 * Matches setup responses to this client. It is set once per instance, so a response to any
	 * earlier retry still matches.
	 */
	long proxysetupreqid = -1;
	
	String serviceName = null;
	String acceptRegex = null;
	
	/**
	 * Millisecond time of the last setup, request or heartbeat; the watchdog measures silence from
	 * it.
	 */
	volatile long liveCheck = 0;
	
	/**
	 * Current per-proxy listener; a replaced one unregisters itself when it next receives a
	 * message.
	 */
	GMPListener listener = null;
	/**
	 * Taken from the setup response and used to encrypt every reply and websocket frame.
	 */
	byte[] serverEncryptionKey = null;
	/**
	 * Only proxy requests from this sender are handled.
	 */
	String serverSender        = null;
	String proxyName           = null;
	
	String authServer           = null;
	String authUsername         = null;
	String authToken            = null;
	boolean requireUserAuthentication  = false;
	String userAuthCallbackEndpoint = null;
	long userAuthTimeout = 0;
	
	/**
	 * Created only when user authentication is required; otherwise requests skip the auth step.
	 */
	AuthHandler auth = null;
	
	public HttpGMPProxyClient (String serviceName, String acceptRegex) {
		this(serviceName, acceptRegex, null, null, null);
	}
	public HttpGMPProxyClient (String serviceName, String acceptRegex, String authServer) {
		this(serviceName, acceptRegex, authServer, null, null);
	}
	public HttpGMPProxyClient (String serviceName, String acceptRegex, String authServer, String authUsername, String authToken) {
		this(serviceName, acceptRegex, authServer, authUsername, authToken, false, null, null, 0);
	}
	public HttpGMPProxyClient (String serviceName, String acceptRegex, String authServer, String authUsername, String authToken, boolean requireUserAuthentication, String authRealm, String userAuthCallbackEndpoint, long userAuthTimeout) {
		this.serviceName = serviceName;
		this.acceptRegex = acceptRegex;
		
		this.authServer                = authServer;
		this.authUsername              = authUsername;
		this.authToken                 = authToken;
		this.requireUserAuthentication = requireUserAuthentication;
		this.userAuthCallbackEndpoint  = userAuthCallbackEndpoint;
		this.userAuthTimeout           = userAuthTimeout;
		
		if (requireUserAuthentication) {
			this.auth = new AuthHandler(authRealm);
			auth.registerCallbackEndpoint(userAuthCallbackEndpoint);
			// The timeout is narrowed to int for the handler's lifetime field.
			auth.maxlifetime = (int) userAuthTimeout;
		}
		
		// default no-op request handler
		accept((req) -> {});
		
		// generate a proxy setup req id
		proxysetupreqid = (long) (Math.random()*Long.MAX_VALUE);
		
		new GMPListener ("relay@gmp.example/shared/Http/proxy") {
			@Override
			public void onRegister() {}
			@Override
			public void onUnregister() {}
			@Override
			public void onReceiveMessage(GMPMessage m) {
				// Announces without both keys are ignored, as is every announce once connected.
				if ("server-announce".equals(m.type) && !connected) {// on server announce
					if (!m.isDefined("encryption-key", "verification-key")) {
						return;
					}
					retryConnection(m.getBytes("encryption-key"), m.getBytes("verification-key"));
				} else if ("proxy_setup_response".equals(m.type)) {
					if (!m.isDefined("reqid", "proxyname")) {
						return;
					}
					if (m.getLong("reqid") != proxysetupreqid) {
						return; // not our message
					}
					// serverSender must be set before the listener below registers, since its
					// request check reads it.
					serverEncryptionKey = m.getBytes("encryption-key");
					serverSender        = m.getSender();
					System.out.println("[HttpGMPProxyClient] Proxy setup granted for "+m.getString("proxyname")+" "+m.getLong("reqid")+" by server "+serverSender);
					
					connected = true;
					// Resetting liveCheck keeps the watchdog from dropping the connection straight
					// away.
					liveCheck = System.currentTimeMillis();
					proxyName = m.getString("proxyname");
					
					listener = new GMPListener ("relay@gmp.example/shared/Http/proxy/"+m.getString("proxyname")) {
						@Override
						public void onRegister() {}
						@Override
						public void onUnregister() {}
						@Override
						public void onReceiveMessage(GMPMessage m) {
							// After a reconnect replaces the listener field, the stale listener
							// removes itself instead of handling the message.
							if (this != listener) {
								unregister();
								return;
							}
							if ("proxy_request".equals(m.type)) {
								if (!serverSender.equals(m.getSender())) {
									return;
								}
								liveCheck = System.currentTimeMillis();
								CustomHttpRequest req = new CustomHttpRequest(m);
								
								HttpVerb[] HTTPVERBS = new HttpVerb[]{HttpVerb.GET, HttpVerb.PUT, HttpVerb.POST, HttpVerb.DELETE, HttpVerb.TRACE, HttpVerb.OPTIONS, HttpVerb.HEAD};
								
								// req.verb keeps its default when no listed verb's equals accepts
								// the message's verb string.
								for (HttpVerb verb: HTTPVERBS) {
									if (verb.equals(m.getString("verb"))) {
										req.verb = verb;
									}
								}
								req.domain                 = m.getString("domain");
								req.url                    = m.getString("url");
								req.path                   = m.getString("path");
								req.parameters             = m.getString("parameters");
								req.requestBody            = m.getBytes("requestBody");
								req.contentType            = m.getString("contentType");
								req.multipartBoundary      = m.getString("multipartBoundary");
								req.contentLength          = m.getInt("contentLength");
								req.authorization          = m.getString("authorization");
								req.rawText                = m.getString("rawText");
								
								// Headers, cookies, params and multiparts arrive as JSON objects;
								// entries with null values are skipped. Cookies and params map
								// names to string lists, and each multipart's file data is
								// hex-decoded.
								JsonObject customHeaders = Json.parse(m.getString("customHeaders")).asObject();
								for (String header: customHeaders.names()) {
									if (customHeaders.get(header).isNull()) continue;
									req.customHeaders.put(header, customHeaders.get(header).asString());
								}
								JsonObject cookies = Json.parse(m.getString("cookies")).asObject();
								for (String name: cookies.names()) {
									if (cookies.get(name).isNull()) continue;
									JsonArray values = cookies.get(name).asArray();
									req.cookies.put(name, new ArrayList<String>());
									for (JsonValue value: values.values()) {
										req.cookies.get(name).add(value.asString());
									}
								}
								JsonObject params = Json.parse(m.getString("params")).asObject();
								for (String name: params.names()) {
									if (params.get(name).isNull()) continue;
									JsonArray values = params.get(name).asArray();
									req.params.put(name, new ArrayList<String>());
									for (JsonValue value: values.values()) {
										req.params.get(name).add(value.asString());
									}
								}
								JsonObject multiparts = Json.parse(m.getString("multiparts")).asObject();
								for (String name: multiparts.names()) {
									if (multiparts.get(name).isNull()) continue;
									JsonArray parts = multiparts.get(name).asArray();
									req.multiparts.put(name, new ArrayList<HttpRequest.Multipart>());
									for (JsonValue value: parts.values()) {
										JsonObject part = value.asObject();
										req.multiparts.get(name).add(new HttpRequest.Multipart(
											part.get("name").asString(),
											part.get("contentType").isNull()?null:part.get("contentType").asString(),
											part.get("filename").isNull()?null:part.get("filename").asString(),
											SysUtils.decodeHex(part.get("filedata").asString())
										));
									}
								}
								
								if (auth != null) {
									// The auth handler may answer the request itself, such as its
									// callback endpoint, and then the request ends here.
									if (auth.handle(req, "web_user_auth")) { // request already handled by the auth handler
										return;
									}
									if (requireUserAuthentication) {
										// stop here unless the client holds valid credentials
										AuthSession session = new AuthSession();
										session.auth = auth;
										session.req = req;
										if (!session.enforceValidCredentials("web_user_auth")) {
											return;
										}
									}
								}
								
								if (acceptCallback != null) {
									acceptCallback.handle(req);
								}
							} else if ("heartbeat".equals(m.type)) {
								liveCheck = System.currentTimeMillis();
								// The echoed timestamp lets the server match the heartbeat
								// response to its heartbeat.
								new GMPMessage ("relay@gmp.example/shared/Http/proxy", "heartbeat_response")
									.set("serviceName", serviceName)
									.set("timestamp", m.getLong("timestamp"))
									.send();
							}
						}
					};
					listener.register();
				}
			}
		}.register();
		// ask a running server to announce itself now rather than at its next announce
		new GMPMessage ("relay@gmp.example/shared/Http/proxy", "server-announce-request").send();
		
		// Checks every 5 s whether more than 30 s have passed since liveCheck; with the last
		// heartbeat at t=0, the check at about t=35 s clears connected.
		new Thread (() -> {
			while (true) {
				try {
					Thread.sleep(5*1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (System.currentTimeMillis()-liveCheck > 30*1000) {
					connected = false;
				}
			}
		}).start();
		
	}
	
	/**
	 * Encrypts the setup request for the announced server key and includes this client's own
	 * encryption key so the server can encrypt its answer; the verification key only appears as a
	 * hash in the log.
	 */
	public void retryConnection (byte[] encryptionKey, byte[] verificationKey) {
		System.out.println("[HttpGMPProxyClient] Requesting proxy setup for "+serviceName+" "+acceptRegex+" "+proxysetupreqid+" from server "+SysUtils.toHexHash(SysUtils.encodeBase64(verificationKey)));
		new GMPMessage ("relay@gmp.example/shared/Http/proxy", "proxy_setup_request")
			.set("serviceName", serviceName)
			.set("acceptRegex", acceptRegex)
			.set("reqid",       proxysetupreqid)
			.set("encryption",  SysUtils.decodeBase64(GenericMessageProtocol.getDefaultEncryptionKey()))
			.set("authServer",  this.authServer)
			.set("authUsername", this.authUsername)
			.set("authToken",   this.authToken)
			.setEncryption(new byte[][] {null, encryptionKey}, new byte[][] {SysUtils.decodeBase64(GenericMessageProtocol.getDefaultSigningKey()), SysUtils.decodeBase64(GenericMessageProtocol.getDefaultVerificationKey())})
			.send()
		;
	}
	
	public static interface CustomAcceptCallback {
		public abstract void handle(CustomHttpRequest httprequest);
	}
	
	/**
	 * Replaces any previously set callback.
	 */
	public void accept (CustomAcceptCallback callback) {
		this.acceptCallback = callback;
	}
	
	/**
	 * An inner class, so each reply reads the enclosing client's current serverEncryptionKey.
	 */
	public class CustomHttpRequest extends HttpRequest {
		public GMPMessage message = null;
		/**
		 * Copied from the incoming message; the bridge matches websocket frames by it.
		 */
		public long messageid = 0;
		public CustomHttpRequest(GMPMessage message) {
			this.message = message;
			this.messageid = message.getLong("messageid");
		}
		
		@Override
		public void respondWithHeaders(HttpStatus status, String contentType, byte[] responseData, String... headers) {
			String resp = "";
			resp += "HTTP/1.1 "+status+"\n";
			for (String header: headers) {
				resp += header+"\n";
			}
			resp += "Content-Type: "+contentType+"\n";
			byte[] respBytes = (resp+"Content-Length: "+responseData.length+"\n\n").getBytes();
			byte[] completeResp = new byte[respBytes.length + responseData.length];
			System.arraycopy(respBytes, 0, completeResp, 0, respBytes.length);
			System.arraycopy(responseData, 0, completeResp, respBytes.length, responseData.length);
			// The reply carries the original messageid so the server can pair it with the waiting
			// HTTP client.
			GMPMessage resMsg = new GMPMessage ("relay@gmp.example/shared/Http/proxy", "proxy_response")
				.set("messageid", this.message.getLong("messageid"))
				.set("message",   completeResp)
				.setEncryption(new byte[][] {null, serverEncryptionKey}, new byte[][] {SysUtils.decodeBase64(GenericMessageProtocol.getDefaultSigningKey()), SysUtils.decodeBase64(GenericMessageProtocol.getDefaultVerificationKey())});
			;
			System.out.println("[DEBUG] Message "+resMsg.messageID+" prepped");
			resMsg.send();
			System.out.println("[DEBUG] Message "+resMsg.messageID+" sent!");
		}
		@Override
		public void respondRaw(byte[] data) {
			// A plain reply, with no websocket marker.
			respondRaw(data, false);
		}
		@Override
		public void respondRaw(byte[] data, boolean websocket) {
			// Sends the bytes unchanged; the websocket field is set only when true and is
			// otherwise absent.
			GMPMessage resMsg = new GMPMessage ("relay@gmp.example/shared/Http/proxy", "proxy_response")
				.set("messageid", this.message.getLong("messageid"))
				.set("message",   data);
			if (websocket) {
				resMsg.set("websocket", true);
			}
			resMsg
				.setEncryption(new byte[][] {null, serverEncryptionKey}, new byte[][] {SysUtils.decodeBase64(GenericMessageProtocol.getDefaultSigningKey()), SysUtils.decodeBase64(GenericMessageProtocol.getDefaultVerificationKey())});
			;
			System.out.println("[DEBUG] Message "+resMsg.messageID+" prepped");
			resMsg.send();
			System.out.println("[DEBUG] Message "+resMsg.messageID+" sent!");
		}
	}
}
