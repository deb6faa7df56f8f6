/*
 * Sends one POST and reads the whole reply over a socket that each execute call opens and closes.
 * With a proxy, https goes through a CONNECT tunnel, while plain http sends the absolute URL as
 * the target. For https, the project's TlsContext takes over the streams after its handshake, and
 * the server's certificates are kept. The reply is parsed by hand: the status line, then
 * lower-cased headers, then a chunked, length-delimited or read-to-close body.
 */
package seltato;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * An HTTP/1.1 POST: over a plain socket for http: URLs, over the project's own TLS client for
 * https: URLs. Timeouts are in milliseconds.
 */
public class HttpPostRequest implements HttpExchange {
	/**
	 * One HandshakeParams object is shared by every request, so a TLS session stored by one
	 * request is there for the next; it holds no client credentials.
	 */
	private static final HandshakeParams TLS_PARAMS = new HandshakeParams(new SecureRandom(), null);

	protected final URL url;
	protected ProxyConfig proxy;
	protected int connectTimeout;
	protected int readTimeout;
	private final Map headers;
	private final byte[] body;
	private final String contentType;
	private byte[][] serverCertificates;
	private Response response;

	public HttpPostRequest(String url, int timeoutInMilliSeconds, Map headers, byte[] body, String contentType)
			throws MalformedURLException {
		this.url = new URL(url);
		if (!"http".equals(this.url.getProtocol()) && !"https".equals(this.url.getProtocol())) {
			throw new MalformedURLException("Not an http or https URL: " + url);
		}
		this.connectTimeout = timeoutInMilliSeconds;
		this.readTimeout = timeoutInMilliSeconds;
		this.headers = headers;
		// A null body is sent as an empty one, with Content-Length 0.
		this.body = body == null ? new byte[0] : body;
		this.contentType = contentType;
	}

	/** Sends the request and reads the reply; a status other than 2xx is an IOException. */
	public void execute() throws IOException {
		response = null;
		serverCertificates = null;
		String host = url.getHost();
		// URL returns port -1 when none is given; in that case the scheme's default, 80 or 443, is
		// used.
		int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
		boolean tls = "https".equals(url.getProtocol());
		// getFile includes the query string; an empty path becomes "/".
		String target = url.getFile().isEmpty() ? "/" : url.getFile();
		Socket socket = new Socket();
		try {
			InetSocketAddress address = proxy == null ? new InetSocketAddress(host, port)
				: new InetSocketAddress(proxy.getHost(), proxy.getPort());
			socket.connect(address, connectTimeout);
			socket.setSoTimeout(readTimeout);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			// The tunnel must be open before the TLS handshake, which then runs end to end with
			// the target host through the proxy.
			if (proxy != null && tls) {
				writeHead(out, "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n");
				int status = readStatus(in);
				readHeaders(in);
				if (status != 200) {
					throw new IOException("Proxy " + proxy.getHost() + " refused the tunnel to " + host + ": " + status);
				}
			} else if (proxy != null) {
				target = url.toExternalForm();
			}
			TlsContext tlsContext = null;
			if (tls) {
				tlsContext = new TlsContext(in, out, TLS_PARAMS, 1, 3);
				// The peer address is passed only without a proxy, since behind a proxy the
				// socket's address is the proxy's; HandshakeParams keys stored sessions by host
				// plus this address.
				tlsContext.connect(host, proxy == null ? socket.getInetAddress() : null);
				serverCertificates = tlsContext.getPeerCertificateBytes();
				in = new BufferedInputStream(tlsContext.getInputStream());
				out = tlsContext.getOutputStream();
			}
			// The Host header includes the port only when the URL names one explicitly.
			StringBuilder head = new StringBuilder("POST " + target + " HTTP/1.1\r\nHost: " + host
				+ (url.getPort() < 0 ? "" : ":" + port) + "\r\nContent-Type: " + contentType
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n");
			if (headers != null) {
				for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
				}
			}
			// head and body in one write, so TLS sends them in one record
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			request.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			request.write(body);
			out.write(request.toByteArray());
			out.flush();
			int status = readStatus(in);
			Map<String, String> replyHeaders = readHeaders(in);
			response = new Response(status, readBody(in, replyHeaders));
			// TLS is closed before the status check, so the closure is sent even when the status
			// is an error.
			if (tlsContext != null) {
				try {
					tlsContext.close();
				} catch (IOException e) {
					// the server may close first once the reply is complete
				}
			}
			// response is set before this throw, so a caller can still read the status and body of
			// a failed request through getResponse.
			if (status < 200 || status > 299) {
				throw new IOException("HTTP status " + status + " from " + url);
			}
		} finally {
			socket.close();
		}
	}

	private static void writeHead(OutputStream out, String head) throws IOException {
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				throw new IOException("HTTP reply cut off");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private static int readStatus(InputStream in) throws IOException {
		String line = readLine(in);
		// For example, "HTTP/1.1 404 Not Found" splits so that parts[1] is "404".
		String[] parts = line.split(" ");
		if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
			throw new IOException("Not an HTTP reply: " + line);
		}
		try {
			return Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			throw new IOException("Not an HTTP reply: " + line);
		}
	}

	/** Header names in lower case. */
	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new java.util.HashMap<String, String>();
		String line;
		while (!(line = readLine(in)).isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				// If a header is repeated, its last value wins.
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			int size;
			// Each chunk-size line is hex with optional ";" extensions; for example, "1a;x=y"
			// gives 26. A size of 0 ends the loop, and the readLine after each chunk consumes the
			// chunk's trailing CRLF.
			while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				copy(in, body, size);
				readLine(in);
			}
			// Skips any trailer lines up to the blank line that ends the message.
			while (!readLine(in).isEmpty()) {
			}
		} else if (headers.containsKey("content-length")) {
			copy(in, body, Long.parseLong(headers.get("content-length")));
		} else {
			// With neither a length nor chunking, the body runs until the connection closes, which
			// the Connection: close header asks the server to do.
			copy(in, body, Long.MAX_VALUE);
		}
		return body.toByteArray();
	}

	/** Copies len bytes, or up to the end of the stream when len is Long.MAX_VALUE. */
	private static void copy(InputStream in, ByteArrayOutputStream out, long len) throws IOException {
		byte[] buf = new byte[8192];
		while (len > 0) {
			// Long.MAX_VALUE acts as a marker and is never decremented, so in that case the loop
			// ends only at end of stream.
			int n = in.read(buf, 0, (int) Math.min(buf.length, len));
			if (n < 0) {
				if (len == Long.MAX_VALUE) {
					return;
				}
				throw new IOException("HTTP reply body cut off");
			}
			out.write(buf, 0, n);
			if (len != Long.MAX_VALUE) {
				len -= n;
			}
		}
	}

	public byte[][] getServerCertificates() {
		return serverCertificates;
	}

	public Response getResponse() {
		return response;
	}
}
