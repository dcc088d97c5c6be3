/*
 * Bridges incoming HTTP requests to remote services reached over GMP messaging, and relays their
 * replies and websocket traffic back. A service registers with a proxy_setup_request on the shared
 * proxy channel, which records its accept regex, sender and key. A background thread sends
 * heartbeats every 10 seconds, and heartbeat replies keep each service's liveCheck time fresh.
 * handle() forwards a request whose domain plus path matches a live, verified service as a
 * proxy_request. It parks the request in the pending maps under a random message id until a
 * proxy_response from the same sender, or the timeout, answers it. A proxy_response with a
 * websocket field turns the socket into a two-way frame relay.
 */
package rip.$0k.http;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rip.$0k.gmp.GMPListener;
import rip.$0k.gmp.GMPMessage;
import rip.$0k.gmp.GenericMessageProtocol;
import rip.$0k.utils.SysUtils;

public class HttpGMPProxyServer
{
	HttpServer server = null;
	/**
	 * Service name to the regex that handle() matches against domain plus path.
	 */
	public ConcurrentHashMap<String, String> services = new ConcurrentHashMap<String, String>();
	/**
	 * Service name to the GMP sender that set it up; handle() copies it into pendingRequestSenders
	 * so only that sender can answer.
	 */
	public ConcurrentHashMap<String, String> senders = new ConcurrentHashMap<String, String>();
	/**
	 * Per-service key bytes received at setup and passed to setEncryption on every message sent to
	 * that service.
	 */
	public ConcurrentHashMap<String, byte[]> encryptionKeys = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Last time, in epoch milliseconds, that a setup or heartbeat_response was seen for each
	 * service; handle() skips a service after 90000 ms without one.
	 */
	public ConcurrentHashMap<String, Long> liveCheck = new ConcurrentHashMap<String, Long>();
	/**
	 * The three pending maps share one key, the random message id sent with a proxy_request, and
	 * are filled and cleared together.
	 */
	ConcurrentHashMap<Long, HttpRequest> pendingRequests = new ConcurrentHashMap<Long, HttpRequest>();
	ConcurrentHashMap<Long, String> pendingRequestSenders = new ConcurrentHashMap<Long, String>();
	ConcurrentHashMap<Long, String> pendingRequestServices = new ConcurrentHashMap<Long, String>();
	/**
	 * The websocket maps are keyed by the message id of the request whose proxy_response opened
	 * the channel.
	 */
	ConcurrentHashMap<Long, String> websocketSenders = new ConcurrentHashMap<Long, String>();
	ConcurrentHashMap<Long, String> websocketServices = new ConcurrentHashMap<Long, String>();
	ConcurrentHashMap<Long, BufferedOutputStream> websocketOutputs = new ConcurrentHashMap<Long, BufferedOutputStream>();
	/**
	 * False after each setup; set true once handle() has answered one matching request with the
	 * ownership JSON instead of forwarding it.
	 */
	ConcurrentHashMap<String, Boolean> verificationPerformed = new ConcurrentHashMap<String, Boolean>();

	public long requestTimeout = 90000; /* a forwarded request that gets no proxy response in this time is answered 504 */

	/**
	 * The listener passes the sender upper-cased; returning false makes it drop the request
	 * without any reply.
	 */
	public boolean allowProxySetup(String sender, String serviceName, String acceptRegex, String authServer, String authUsername, String authToken)
	{
		return senders.get(serviceName) == null || senders.get(serviceName).equalsIgnoreCase(sender); /* a service name stays with the sender that set it up */
	}

	/**
	 * Creates no HTTP server, so the caller must pass requests to handle() itself.
	 */
	public HttpGMPProxyServer()
	{
		this(false);
	}

	public HttpGMPProxyServer(int port)
	{
		this(true, port);
	}

	public HttpGMPProxyServer(boolean startServer)
	{
		this(startServer, -1);
	}

	/**
	 * The heartbeat thread and the listener start whether or not an HTTP server is created.
	 */
	public HttpGMPProxyServer(boolean startServer, int port)
	{
		if(startServer)
		{
			server = new HttpServer(port);
			// handleVoid discards handle()'s boolean to fit the accept callback; handle() itself
			// sends nothing for unmatched requests.
			server.accept((HttpRequest request) -> handleVoid(request));
		}
		// Loops forever, sending a heartbeat to each service's own channel and a server-announce
		// every 10000 ms; exceptions are printed so one failed send does not stop the loop.
		new Thread(() ->
		{
			while(true)
			{
				try
				{
					for(String serviceName : services.keySet())
						new GMPMessage("relay@gmp.example/shared/Http/proxy/" + serviceName, "heartbeat").set("timestamp", System.currentTimeMillis()).send();
					new GMPMessage("relay@gmp.example/shared/Http/proxy", "server-announce").set("allow-regex", "gmp.example/.*").set("encryption-key", SysUtils.decodeBase64(GenericMessageProtocol.getDefaultEncryptionKey())).set("verification-key", SysUtils.decodeBase64(GenericMessageProtocol.getDefaultVerificationKey())).send();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					Thread.sleep(10000);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
		new GMPListener("relay@gmp.example/shared/Http/proxy")
		{
			public void onReceiveMessage(GMPMessage message)
			{
				if("proxy_setup_request".equals(message.type))
				{
					// A request that lacks any of these fields or a sender is ignored without
					// reply.
					if(message.isDefined("serviceName", "acceptRegex", "reqid", "encryption") && message.getSender() != null)
					{
						if(allowProxySetup(message.getSender().toUpperCase(), message.getString("serviceName"), message.getString("acceptRegex"), message.getString("authServer"), message.getString("authUsername"), message.getString("authToken")))
						{
							// A repeated setup by the same sender overwrites the regex and key and
							// resets verification, so the next matching HTTP request gets the
							// ownership JSON again.
							services.put(message.getString("serviceName"), message.getString("acceptRegex"));
							senders.put(message.getString("serviceName"), message.getSender());
							encryptionKeys.put(message.getString("serviceName"), message.getBytes("encryption"));
							verificationPerformed.put(message.getString("serviceName"), false);
							liveCheck.put(message.getString("serviceName"), System.currentTimeMillis());
							// The reply echoes reqid, names the proxy and carries this server's
							// encryption key, protected with the key the service just sent.
							new GMPMessage("relay@gmp.example/shared/Http/proxy", "proxy_setup_response").set("reqid", message.getString("reqid")).set("proxyname", message.getString("serviceName")).set("encryption-key", SysUtils.decodeBase64(GenericMessageProtocol.getDefaultEncryptionKey())).setEncryption(new byte[][]{null, encryptionKeys.get(message.getString("serviceName"))}, new byte[][]{SysUtils.decodeBase64(GenericMessageProtocol.getDefaultSigningKey()), SysUtils.decodeBase64(GenericMessageProtocol.getDefaultVerificationKey())}).send();
						}
					}
				}
				else if("heartbeat_response".equals(message.type))
				{
					// Refreshing liveCheck keeps the service inside handle()'s 90000 ms window.
					// Example: a heartbeat stamped at 1000 ms and handled at 1250 ms stores a ping
					// of 250 ms.
					liveCheck.put(message.getString("serviceName"), System.currentTimeMillis());
					pings.put(message.getString("serviceName"), System.currentTimeMillis() - message.getLong("timestamp"));
				}
				else if("server-announce-request".equals(message.type))
				{
					new GMPMessage("relay@gmp.example/shared/Http/proxy", "server-announce").set("allow-regex", "gmp.example/.*").set("encryption-key", SysUtils.decodeBase64(GenericMessageProtocol.getDefaultEncryptionKey())).set("verification-key", SysUtils.decodeBase64(GenericMessageProtocol.getDefaultVerificationKey())).send();
				}
				else if("proxy_response".equals(message.type))
				{
					if(!message.isDefined("messageid", "message"))
						return;
					if(pendingRequestSenders.get(message.getLong("messageid")) == null || !pendingRequestSenders.get(message.getLong("messageid")).equals(message.getSender())) /* Make sure that this is the same person */
						return;
					// Entries are removed before responding, so a timeout task that runs later
					// finds nothing and sends no 504.
					HttpRequest request = pendingRequests.get(message.getLong("messageid"));
					pendingRequests.remove(message.getLong("messageid"));
					pendingRequestSenders.remove(message.getLong("messageid"));
					String serviceName = pendingRequestServices.get(message.getLong("messageid"));
					pendingRequestServices.remove(message.getLong("messageid"));
					if(request == null)
					{
						System.out.println("[HttpGMPProxyServer] Got a proxy response for a message I didn't request to be proxied... are you running multiple HttpGMPProxyServer instances?");
						return;
					}
					// The second argument is true only when the reply has no websocket field; for
					// a websocket reply the socket is then used for the frame relay below.
					request.respondRaw(message.getBytes("message"), !message.isDefined("websocket"));
					if(message.isDefined("websocket"))
					{
						System.out.println("[HttpGMPProxyServer] Setting up a websocket channel");
						websocketSenders.put(message.getLong("messageid"), message.getSender());
						websocketServices.put(message.getLong("messageid"), serviceName);
						try
						{
							// The output stream is stored so that websocket_frame messages from
							// the service can be written back to the HTTP client.
							websocketOutputs.put(message.getLong("messageid"), new BufferedOutputStream(request.socket.getOutputStream()));
							BufferedInputStream stream = new BufferedInputStream(request.socket.getInputStream());
							// One reader thread per channel forwards each client frame to the
							// service until a read or send fails.
							new Thread(() ->
							{
								try
								{
									while(true)
									{
										/* Read one raw websocket frame (header, extended length, mask, payload) and forward it */
										ArrayList<Byte> frame = new ArrayList<Byte>();
										// Byte 0 holds FIN and opcode; byte 1 holds the mask bit
										// (0x80) and a 7-bit length, where 126 and 127 mean that a
										// 2- or 8-byte big-endian length follows.
										int b0 = stream.read();
										int b1 = stream.read();
										frame.add((byte) b0);
										frame.add((byte) b1);
										long len = (b1 & 0x7F);
										if(len == 126)
										{
											int b2 = stream.read();
											int b3 = stream.read();
											frame.add((byte) b2);
											frame.add((byte) b3);
											// Example: b2 = 0x01 and b3 = 0x00 give len 256.
											len = (b2 << 8) | b3;
										}
										else if(len == 127)
										{
											len = 0;
											for(int i = 0; i < 8; i++)
											{
												int b = stream.read() & 0xFF;
												frame.add((byte) b);
												len = (len << 8)|b;
											}
										}
										// A masked frame carries a 4-byte key that is copied into
										// the header bytes, and the payload is forwarded still
										// masked. Example: b1 = 0x85 means masked with len 5, so 2
										// + 4 + 5 = 11 bytes are sent.
										if((b1 & 0x80) != 0)
										{
											for(int i = 0; i < 4; i++)
												frame.add((byte) stream.read());
										}
										byte[] payload = stream.readNBytes((int) len); /* grows with the bytes that arrive, not with the announced length */
										if(payload.length < len)
											throw new EOFException("The websocket closed within a frame");
										byte[] frameBuf = new byte[frame.size() + payload.length];
										for(int i = 0; i < frame.size(); i++)
											frameBuf[i] = frame.get(i);
										System.out.println("Reading websocket data with frame length " + len + " total length " + frameBuf.length + "...");
										System.arraycopy(payload, 0, frameBuf, frame.size(), payload.length);
										System.out.println("Finish!");
										// The whole raw frame, header included, goes to the
										// service's channel under the channel's message id.
										new GMPMessage("relay@gmp.example/shared/Http/proxy/" + websocketServices.get(message.getLong("messageid")), "websocket_frame").set("messageid", message.getLong("messageid")).set("message", frameBuf).setEncryption(new byte[][]{null, encryptionKeys.get(serviceName)}, new byte[][]{SysUtils.decodeBase64(GenericMessageProtocol.getDefaultSigningKey()), SysUtils.decodeBase64(GenericMessageProtocol.getDefaultVerificationKey())}).send();
										// Each iteration pauses 500 ms, so at most two client
										// frames per second are relayed.
										Thread.sleep(500);
									}
								}
								catch(Exception e)
								{
									// Any failure, end of stream included, drops the channel's
									// entries so later websocket_frame messages for it are
									// rejected, then closes the stream and the socket.
									e.printStackTrace();
									websocketSenders.remove(message.getLong("messageid"));
									websocketOutputs.remove(message.getLong("messageid"));
									websocketServices.remove(message.getLong("messageid"));
									try
									{
										stream.close();
									}
									catch(Exception e2){}
									try
									{
										request.socket.close();
									}
									catch(Exception e2){}
									return;
								}
							}).start();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else if("websocket_frame".equals(message.type))
				{
					// All three fields are required, so the service must include ws_close on
					// ordinary frames too.
					if(!message.isDefined("messageid", "message", "ws_close"))
						return;
					try
					{
						// Only the sender that opened the channel may write to it; an unknown
						// message id makes this lookup throw, and the exception is caught and
						// printed below.
						if(websocketSenders.get(message.getLong("messageid")).equals(message.getSender()))
						{
							BufferedOutputStream stream = websocketOutputs.get(message.getLong("messageid"));
							byte[] data = message.getBytes("message");
							stream.write(data, 0, data.length);
							stream.flush();
							// Data is written and flushed before the close check, so a closing
							// frame still reaches the client before the stream is closed.
							if(message.getBoolean("ws_close"))
							{
								try
								{
									websocketSenders.remove(message.getLong("messageid"));
									websocketOutputs.remove(message.getLong("messageid"));
									websocketServices.remove(message.getLong("messageid"));
									try
									{
										stream.close();
									}
									catch(Exception e2){}
								}
								catch(Exception e){}
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			public void onRegister(){}
			public void onUnregister(){}
		}.register();
	}
	/**
	 * Round-trip time in milliseconds per service, taken from the last heartbeat_response.
	 */
	public ConcurrentHashMap<String, Long> pings = new ConcurrentHashMap<String, Long>();

	private void handleVoid(HttpRequest request)
	{
		handle(request);
	}

	/**
	 * Returns true when a matching live service took the request, either forwarded or answered
	 * with ownership JSON, and false when none did; a matching but stale service is skipped and
	 * the loop tries the rest.
	 */
	public boolean handle(HttpRequest request)
	{
		// A random id in [0, Long.MAX_VALUE) ties the later proxy_response and timeout back to
		// this request.
		long messageid = (long) (Math.random() * Long.MAX_VALUE);
		for(String serviceName : services.keySet())
		{
			// The regex must match the whole of domain followed by path; a host a.b with path /x
			// is tested as a.b/x.
			if((request.domain + request.path).matches(services.get(serviceName)))
			{
				// Example: a last heartbeat 60000 ms ago passes, one 95000 ms ago skips this
				// service.
				if(System.currentTimeMillis() - liveCheck.get(serviceName) <= 90000)
				{
					if(verificationPerformed.get(serviceName) != null && verificationPerformed.get(serviceName).booleanValue())
					{
						/* The host is alive - attempt proxy */
						GMPMessage message = new GMPMessage("relay@gmp.example/shared/Http/proxy/" + serviceName, "proxy_request");
						message.set("domain", request.domain);
						message.set("url", request.url);
						message.set("path", request.path);
						message.set("parameters", request.parameters);
						message.set("requestBody", request.requestBody);
						message.set("contentType", request.contentType);
						message.set("multipartBoundary", request.multipartBoundary);
						message.set("contentLength", request.contentLength);
						message.set("verb", request.verb.toString());
						message.set("authorization", request.authorization);
						message.set("rawText", request.rawText);
						{
							// Headers, cookies, params and multiparts each go as a JSON string;
							// cookie and param values keep their lists, and multipart file data is
							// hex-encoded.
							JsonObject customHeaders = new JsonObject();
							for(Map.Entry<String, String> header : request.customHeaders.entrySet())
								customHeaders.add(header.getKey(), header.getValue());
							message.set("customHeaders", customHeaders.toString());
						}
						{
							JsonObject cookies = new JsonObject();
							for(Map.Entry<String, ArrayList<String>> cookie : request.cookies.entrySet())
							{
								JsonArray cs = new JsonArray();
								for(String c : cookie.getValue())
									cs.add(c);
								cookies.add(cookie.getKey(), cs);
							}
							message.set("cookies", cookies.toString());
						}
						{
							JsonObject params = new JsonObject();
							for(Map.Entry<String, ArrayList<String>> ent : request.params.entrySet())
							{
								JsonArray ps = new JsonArray();
								for(String p : ent.getValue())
									ps.add(p);
								params.add(ent.getKey(), ps);
							}
							message.set("params", params.toString());
						}
						{
							JsonObject multiparts = new JsonObject();
							for(Map.Entry<String, ArrayList<HttpRequest.Multipart>> ent : request.multiparts.entrySet())
							{
								JsonArray array = new JsonArray();
								for(HttpRequest.Multipart part : ent.getValue())
								{
									JsonObject partObj = new JsonObject();
									partObj.add("name", part.name);
									partObj.add("contentType", part.contentType);
									partObj.add("filename", part.filename);
									partObj.add("filedata", SysUtils.encodeHex(part.filedata));
									array.add(partObj);
								}
								multiparts.set(ent.getKey(), array);
							}
							message.set("multiparts", multiparts.toString());
						}
						message.set("messageid", messageid);
						// Pending entries are stored before send so that a fast proxy_response can
						// find them.
						pendingRequests.put(messageid, request);
						pendingRequestSenders.put(messageid, senders.get(serviceName));
						pendingRequestServices.put(messageid, serviceName);
						message.setEncryption(new byte[][]{null, encryptionKeys.get(serviceName)}, new byte[][]{SysUtils.decodeBase64(GenericMessageProtocol.getDefaultSigningKey()), SysUtils.decodeBase64(GenericMessageProtocol.getDefaultVerificationKey())});
						message.send();
						// After requestTimeout the client gets 504 only if the entry is still
						// pending; a proxy_response that came first has already removed it.
						CompletableFuture.delayedExecutor(requestTimeout, TimeUnit.MILLISECONDS).execute(() ->
						{
							if(pendingRequests.remove(messageid) != null)
							{
								pendingRequestSenders.remove(messageid);
								pendingRequestServices.remove(messageid);
								request.respond(HttpStatus.GATEWAY_TIMEOUT_504, "");
							}
						});
						return true;
					}
					else
					{
						// The first matching request after setup is answered with this server's
						// sender as JSON instead of being forwarded; later ones are forwarded.
						System.out.println("[HttpGMPProxyServer] Respond to ownership verification request with value: {\"sender\":\"" + GenericMessageProtocol.getDefaultSender() + "\"}");
						request.respond("application/json", "{\"sender\":\"" + GenericMessageProtocol.getDefaultSender() + "\"}");
						verificationPerformed.put(serviceName, true);
						return true;
					}
				}
			}
		}
		return false;
	}
}
