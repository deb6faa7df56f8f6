/*
 * Starts a loopback HTTP server with two handlers and drives the POST request classes against it,
 * checking both what reaches the server and what comes back. The server, its base URL and the call
 * counter are static and shared by both tests: start runs once before them and stop once after.
 * One test posts directly and then through a proxy, with the same server acting as the proxy. The
 * other counts calls to a handler that fails twice, to see when a timed request retries and when
 * it gives up.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Plain http: POSTs, directly and through a proxy, and the timed retries. */
class HttpPostTest {
	static HttpServer server;
	/**
	 * Counts hits on /flaky. It is static and outlives a test, so every test that reads it first
	 * resets it to 0.
	 */
	static final AtomicInteger calls = new AtomicInteger();
	static String base;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system pick a free port, so base must be built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// echoes the request target as received (absolute when it came through a proxy), a header and the body
		server.createContext("/echo", ex -> {
			// The four parts are joined with single spaces. A header that was not sent prints as
			// null, which the proxied assertion depends on.
			byte[] reply = (ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Test") + " "
				+ ex.getRequestHeaders().getFirst("Content-Type") + " "
				+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		// 503 for the first two calls, then a chunked 200
		server.createContext("/flaky", ex -> {
			ex.getRequestBody().readAllBytes();
			// Calls 1 and 2 get a 503 with no body (length -1); call 3 and later get a 200.
			if (calls.incrementAndGet() <= 2) {
				ex.sendResponseHeaders(503, -1);
			} else {
				// A length of 0 makes the server send a chunked body, so the client has to read a
				// body of unknown length.
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write("ok".getBytes());
			}
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static String body(HttpExchange request) {
		return new String(request.getResponse().getBody(), StandardCharsets.UTF_8);
	}

	@Test
	void postsDirectlyAndThroughProxy() throws Exception {
		HttpExchange direct = new HttpPostRequest(base + "/echo?a=1", 5000, Collections.singletonMap("X-Test", "yes"),
			"hello".getBytes(), "text/plain");
		direct.execute();
		// A direct request carries only the path and query, not the scheme and host.
		assertEquals("/echo?a=1 yes text/plain hello", body(direct));
		// Plain http has no TLS session, so no server certificates are expected.
		assertNull(direct.getServerCertificates());

		// the test server stands in for the proxy: it gets the absolute URL
		TimedHttpPostRequest proxied = new TimedHttpPostRequest("http://example.invalid:8080/echo",
			new ProxyConfig("127.0.0.1", server.getAddress().getPort()), 5000, 5000, 0, null, "x".getBytes(), "a/b", false);
		// The example.invalid host is only written into the request line; the connection itself
		// goes to the proxy address.
		proxied.execute();
		// The absolute URL arrives as the request target, and X-Test was never set, hence null.
		assertEquals("http://example.invalid:8080/echo null a/b x", body(proxied));
	}

	@Test
	void timedPostRetries() throws Exception {
		calls.set(0);
		TimedHttpPostRequest once = new TimedHttpPostRequest(base + "/flaky", null, 5000, 5000, 5, null, new byte[0],
			"a/b", false);
		// With the last flag false, the first 503 ends the request as an IOException after exactly
		// one call, and the 503 response stays readable.
		IOException e = assertThrows(IOException.class, once::execute);
		assertEquals(1, calls.get(), e.getMessage());
		assertEquals(503, once.getResponse().getStatus());

		calls.set(0);
		TimedHttpPostRequest retried = new TimedHttpPostRequest(base + "/flaky", null, 5000, 5000, 2, null, new byte[0],
			"a/b", true);
		retried.execute();
		// With the flag true, two 503s are followed by the 200, so the server counts 3 calls.
		assertEquals(3, calls.get());
		assertEquals("ok", body(retried));

		// nothing listens: every try fails to connect
		int port;
		// Binding port 0 and closing the socket at once yields a port on which nothing listens.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertThrows(IOException.class, new TimedOcspHttpRequest("http://127.0.0.1:" + port + "/", null, 2000, 2000, 2,
			new byte[1])::execute);
	}
}
