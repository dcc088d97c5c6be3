/*
 * Parses an HTTP response from a stream into a status, a header map and a body. It also keeps
 * rawResponse as the header lines followed by the body bytes. Lines are read up to the blank line,
 * and the body is read only when a Content-Length header is present.
 */
package rip.$0k.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class HttpResponse {
	public HttpStatus status;
	public HashMap<String, String> headers = new HashMap<>();

	public byte[] rawResponse = new byte[0];

	public byte[] rawContent = new byte[0];

	public static HttpResponse from(InputStream stream) {
		try {
			HttpResponse out = new HttpResponse();

			HttpServer.CustomScanner scanner = new HttpServer.CustomScanner(stream);

			boolean first = true;

			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				// the stream ended before the header block did
				if (line == null) break;
				String trimmed = line.trim();

				// rawResponse is rebuilt from the decoded lines, each with "\n" appended and
				// encoded in the platform default charset, rather than copied from the stream.
				byte[] bytes = (line + "\n").getBytes();
				byte[] combined =
						new byte[out.rawResponse.length + bytes.length];
				System.arraycopy(out.rawResponse, 0, combined, 0,
						out.rawResponse.length);
				System.arraycopy(bytes, 0, combined, out.rawResponse.length,
						bytes.length);
				out.rawResponse = combined;

				if (first) {
					// The second whitespace token is the code, so "HTTP/1.1 404 Not Found" gives
					// 404. A short or non-numeric status line throws, and from returns null.
					out.status = HttpStatus.from(Integer.parseInt(
							trimmed.split("\\s+")[1].trim()));
					first = false;
					continue;
				}

				if (trimmed.length() > 0) {
					// Splits at the first colon, so "Content-Length: 12" stores the value " 12"
					// with its leading space, hence the trim when parsing. A line without a colon
					// throws, and a repeated name keeps its last value.
					int sep_idx = line.indexOf(":");

					String key = line.substring(0, sep_idx);
					String val = line.substring(sep_idx + 1, line.length());

					out.headers.put(key, val);
				} else {
					// header names are case-insensitive
					String contentLength = null;
					for (String key : out.headers.keySet())
						if (key.equalsIgnoreCase("Content-Length")) contentLength = out.headers.get(key);
					// Without Content-Length the body is left unread and rawContent stays empty.
					if (contentLength == null) return out;
					else {
						int length =
								Integer.parseInt(contentLength.trim());

						ByteArrayOutputStream body = new ByteArrayOutputStream();
						byte[] buffer = new byte[8192];

						int read = 0;
						// Reads in chunks of at most 8192 bytes; a length of 0 skips the loop.
						while (read < length) {
							int n = stream.readNBytes(buffer, 0,
									Math.min(buffer.length, length - read));
							// stream ended before the announced body length
							if (n == 0) break;
							body.write(buffer, 0, n);
							read += n;
						}

						out.rawContent = body.toByteArray();

						combined = new byte[out.rawResponse.length + out.rawContent.length];
						System.arraycopy(out.rawResponse, 0, combined, 0,
								out.rawResponse.length);

						System.arraycopy(out.rawContent, 0, combined,
								out.rawResponse.length, out.rawContent.length);
						out.rawResponse = combined;
					}

					return out;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached when the stream ends before the blank line or when any step throws.
		return null;
	}
}
