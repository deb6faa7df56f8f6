/*
 * Drives the project's HTTPS POST client against two kinds of local server. One is the JDK's
 * HttpsServer, pinned to one TLS 1.2 suite, which echoes the suite name and the body. The other is
 * an openssl s_server process, whose status page reports the negotiated cipher and whether the
 * session was new or reused. keys() runs once before any test and builds the key store and
 * SSLContext that jdkServer needs, while openssl() makes its own key and certificate on first use,
 * both in the shared static temp directory. Two tests place a thread-run relay between client and
 * server, one acting as a CONNECT proxy and one altering a record in transit.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

/** HTTPS POSTs over the project's own TLS client against the JDK's and OpenSSL's servers on 127.0.0.1. */
class TlsClientTest {
	/**
	 * Static, so one temp directory serves every test and holds the keytool store plus the openssl
	 * key and certificate they share.
	 */
	@TempDir
	static Path dir;
	/**
	 * Server-side context holding the keytool key; set in keys() and read by each jdkServer
	 * connection.
	 */
	static SSLContext sslContext;
	/**
	 * DER encoding of the keytool certificate, the value the client must report as the JDK
	 * server's first certificate.
	 */
	static byte[] serverCert;

	@BeforeAll
	static void keys() throws Exception {
		File ks = dir.resolve("server.p12").toFile();
		// Makes a self-signed 2048-bit RSA key and certificate for CN=localhost, valid two days,
		// in a PKCS12 file; run fails the setup if keytool exits non-zero.
		run("keytool", "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
			"-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "secret".toCharArray());
		}
		serverCert = store.getCertificate("s").getEncoded();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, "secret".toCharArray());
		sslContext = SSLContext.getInstance("TLS");
		// Only key managers are given; null trust managers and random source leave the provider's
		// defaults, enough for a server presenting its own certificate.
		sslContext.init(kmf.getKeyManagers(), null, null);
	}

	static void run(String... cmd) throws Exception {
		// Output is merged and discarded, so only the exit status counts; waitFor blocks until the
		// command ends, and the joined command line becomes the failure message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor(), String.join(" ", cmd));
	}

	/** An echo server that answers "<suite>:<body>" and allows only the given suite. */
	static HttpsServer jdkServer(String suite) throws Exception {
		// Port 0 lets the system pick a free port, which tests read back from getAddress();
		// backlog 0 means the default.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// configure runs for each connection being set up, so every handshake is limited to TLS
		// 1.2 and the single suite, and a client that cannot use it fails the handshake.
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
			public void configure(com.sun.net.httpserver.HttpsParameters params) {
				SSLParameters p = sslContext.getDefaultSSLParameters();
				p.setProtocols(new String[] { "TLSv1.2" });
				p.setCipherSuites(new String[] { suite });
				params.setSSLParameters(p);
			}
		});
		server.createContext("/echo", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			// The reply starts with the negotiated suite and a colon, so the test sees which suite
			// the client actually agreed to.
			byte[] id = (((HttpsExchange) ex).getSSLSession().getCipherSuite() + ":").getBytes();
			// The exact length is sent up front: a 37-character suite name plus the colon is 38
			// bytes, so a 40000-byte body gives 40038.
			ex.sendResponseHeaders(200, id.length + body.length);
			ex.getResponseBody().write(id);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	/**
	 * Sends one POST and returns the body as ISO-8859-1, where each byte maps to exactly one char
	 * and back, so binary bodies survive the string round trip; out[0] hands the request back for
	 * certificate checks.
	 */
	static String post(String url, byte[] body, HttpPostRequest[] out) throws Exception {
		HttpPostRequest request = new HttpPostRequest(url, 10000, null, body, "application/octet-stream");
		request.execute();
		out[0] = request;
		return new String(request.getResponse().getBody(), StandardCharsets.ISO_8859_1);
	}

	@ParameterizedTest
	@ValueSource(strings = { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" })
	void postsOverAesGcmToJdkServer(String suite) throws Exception {
		HttpsServer server = jdkServer(suite);
		try {
			// 40000 bytes exceed the 16384-byte TLS record limit, so the body spans several
			// records each way; seed 1 gives the same bytes on each run.
			byte[] body = new byte[40000];
			new java.util.Random(1).nextBytes(body);
			HttpPostRequest[] request = new HttpPostRequest[1];
			String reply = post("https://127.0.0.1:" + server.getAddress().getPort() + "/echo", body, request);
			// The first colon ends the suite name, since suite names hold none; colons in the
			// random body come later.
			assertEquals(suite, reply.substring(0, reply.indexOf(':')));
			assertArrayEquals(body, reply.substring(reply.indexOf(':') + 1).getBytes(StandardCharsets.ISO_8859_1));
			// Index 0 is the server's own certificate, the first in the chain it sent.
			assertArrayEquals(serverCert, request[0].getServerCertificates()[0]);
		} finally {
			// Stops at once, also after a failed assertion.
			server.stop(0);
		}
	}

	@Test
	void postsThroughProxyTunnel() throws Exception {
		HttpsServer server = jdkServer("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
		String target = "127.0.0.1:" + server.getAddress().getPort();
		String[] connectLine = new String[1];
		// a one-connection CONNECT proxy: reads the request head, opens the tunnel, copies both ways
		try (ServerSocket proxy = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				try (java.net.Socket client = proxy.accept();
					java.net.Socket upstream = new java.net.Socket("127.0.0.1", server.getAddress().getPort())) {
					BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1), 1);
					// The first line is kept for the assertion; the loop then drops header lines
					// up to the blank line ending the CONNECT request.
					connectLine[0] = head.readLine();
					while (!head.readLine().isEmpty()) {
					}
					// The 200 reply tells the client the tunnel is open; from here on bytes are
					// copied unchanged.
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					// Copies client to server on a second thread while this thread copies server
					// to client; leaving the try block closes both sockets and ends the copying.
					Thread up = new Thread(() -> {
						try {
							client.getInputStream().transferTo(upstream.getOutputStream());
						} catch (java.io.IOException e) {
						}
					});
					up.start();
					upstream.getInputStream().transferTo(client.getOutputStream());
				} catch (java.io.IOException e) {
				}
			});
			t.start();
			// The request connects to the proxy's port and asks it to tunnel to the target, so the
			// TLS handshake runs end to end through the copier.
			TimedHttpPostRequest request = new TimedHttpPostRequest("https://" + target + "/echo",
				new ProxyConfig("127.0.0.1", proxy.getLocalPort()), 5000, 5000, 0, null, "tunnelled".getBytes(), "a/b", false);
			request.execute();
			// The CONNECT line must name the target as host:port with HTTP/1.1.
			assertEquals("CONNECT " + target + " HTTP/1.1", connectLine[0]);
			assertEquals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256:tunnelled", new String(request.getResponse().getBody()));
			assertArrayEquals(serverCert, request.getServerCertificates()[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void noCommonSuiteGivesTlsException() throws Exception {
		// The server admits only a ChaCha20-Poly1305 suite, which the test expects the client not
		// to offer, so the handshake has to fail with TlsException rather than another error.
		HttpsServer server = jdkServer("TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
		try {
			String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			assertThrows(TlsException.class, () -> post(url, new byte[1], new HttpPostRequest[1]));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Each row pairs an s_server protocol option with an OpenSSL cipher name, covering CBC suites
	 * with and without ECDHE, and TLS 1.1 and 1.0 as well as 1.2.
	 */
	@ParameterizedTest
	@CsvSource({ "tls1_2, AES128-SHA", "tls1_2, AES256-SHA", "tls1_2, AES128-SHA256", "tls1_2, AES256-SHA256",
		"tls1_2, ECDHE-RSA-AES128-SHA", "tls1_2, ECDHE-RSA-AES256-SHA", "tls1_2, ECDHE-RSA-AES128-SHA256",
		"tls1_1, AES128-SHA", "tls1, ECDHE-RSA-AES256-SHA" })
	void postsOverCbcSuitesToOpenssl(String version, String cipher) throws Exception {
		// A port found free now is handed to s_server, which binds it itself.
		int port = freePort();
		Process server = openssl(port, version, cipher);
		try {
			HttpPostRequest[] request = new HttpPostRequest[1];
			String reply = post("https://127.0.0.1:" + port + "/", STATUS_PAGE, request);
			// The status page shows "New, " for a full handshake and names the negotiated cipher
			// after "Cipher is "; the whole reply is the failure message.
			assertTrue(reply.contains("New, ") && reply.contains("Cipher is " + cipher), reply);
			// The client's first certificate must equal the DER inside o.pem, the certificate
			// openssl() made.
			assertArrayEquals(pemBody(dir.resolve("o.pem").toFile()), request[0].getServerCertificates()[0]);
		} finally {
			server.destroy();
		}
	}

	@Test
	void secondConnectionResumesTheSession() throws Exception {
		int port = freePort();
		Process server = openssl(port, "tls1_2", "ECDHE-RSA-AES128-SHA256");
		try {
			HttpPostRequest[] request = new HttpPostRequest[1];
			// The first POST makes a full handshake the client can later resume.
			post("https://127.0.0.1:" + port + "/", STATUS_PAGE, request);
			// request[0] is overwritten, so the checks below apply to the second, resumed
			// connection, whose certificate must still be reported.
			String reply = post("https://127.0.0.1:" + port + "/", STATUS_PAGE, request);
			// "Reused, " on the status page means the server accepted the session the client
			// offered.
			assertTrue(reply.contains("Reused, "), reply);
			assertArrayEquals(pemBody(dir.resolve("o.pem").toFile()), request[0].getServerCertificates()[0]);
		} finally {
			server.destroy();
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "AES128-SHA256", "ECDHE-RSA-AES128-GCM-SHA256" })
	void changedRecordFromServerIsRejected(String cipher) throws Exception {
		int port = freePort();
		Process server = openssl(port, "tls1_2", cipher);
		// a relay that flips the last byte of the server's first application data record
		try (ServerSocket relay = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			Thread t = new Thread(() -> {
				try (java.net.Socket client = relay.accept(); java.net.Socket upstream = new java.net.Socket("127.0.0.1", port)) {
					Thread up = new Thread(() -> {
						try {
							client.getInputStream().transferTo(upstream.getOutputStream());
						} catch (java.io.IOException e) {
						}
					});
					// Client bytes go to the server unchanged; only the server-to-client direction
					// is parsed record by record.
					up.start();
					java.io.DataInputStream in = new java.io.DataInputStream(upstream.getInputStream());
					boolean flipped = false;
					while (true) {
						// Each TLS record starts with a 5-byte header: content type, two version
						// bytes and a two-byte big-endian length.
						byte[] header = new byte[5];
						in.readFully(header);
						// Header bytes 3 and 4 give the body length, e.g. 0x01 0x2C gives 256 + 44
						// = 300 bytes.
						byte[] body = new byte[((header[3] & 0xff) << 8) | (header[4] & 0xff)];
						in.readFully(body);
						// Type 23 is application data, sent after the handshake, so the change
						// hits protected payload rather than handshake messages; the flag keeps it
						// to one record.
						if (header[0] == 23 && !flipped) {
							// Flipping the low bit of the final byte alters protected data, so the
							// record can no longer pass the client's integrity check for either
							// suite.
							body[body.length - 1] ^= 1;
							flipped = true;
						}
						client.getOutputStream().write(header);
						client.getOutputStream().write(body);
					}
				} catch (java.io.IOException e) {
				}
			});
			t.start();
			// The client connects to the relay, not to s_server directly.
			String url = "https://127.0.0.1:" + relay.getLocalPort() + "/";
			// The altered record must surface as TlsException from the POST.
			assertThrows(TlsException.class, () -> post(url, STATUS_PAGE, new HttpPostRequest[1]));
		} finally {
			server.destroy();
		}
	}

	// s_server -www skips the request's lines up to one starting with "GET ", then sends its status page
	static final byte[] STATUS_PAGE = "GET / HTTP/1.0\r\n\r\n".getBytes();

	/**
	 * Closes the probe socket before returning so the caller can bind the port.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Process openssl(int port, String version, String cipher) throws Exception {
		// Skips, rather than fails, the calling test when no openssl is found at that path.
		Assumptions.assumeTrue(new File("/usr/bin/openssl").canExecute(), "openssl is not installed");
		File key = dir.resolve("o.key").toFile();
		File cert = dir.resolve("o.pem").toFile();
		// dir is static, so the key and certificate are made once and shared by all s_server runs;
		// -nodes leaves the key unencrypted so s_server loads it without a password.
		if (!cert.exists()) {
			run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key.getPath(), "-out",
				cert.getPath(), "-days", "1", "-subj", "/CN=localhost");
		}
		// -www answers with the status page, "-" + version gives options like -tls1_2 that fix the
		// protocol, and @SECLEVEL=0 lets OpenSSL accept the older suites and protocols tested
		// here.
		Process server = new ProcessBuilder("openssl", "s_server", "-accept", "127.0.0.1:" + port, "-cert", cert.getPath(),
			"-key", key.getPath(), "-www", "-" + version, "-cipher", cipher + ":@SECLEVEL=0").redirectErrorStream(true).start();
		BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until s_server prints its ACCEPT line, meaning it listens, or until its output
		// ends.
		for (String line = log.readLine(); line != null && !line.contains("ACCEPT"); line = log.readLine()) {
		}
		return server;
	}

	static byte[] pemBody(File pem) throws Exception {
		String text = Files.readString(pem.toPath());
		// Takes the text from after the BEGIN line's closing dashes and newline up to the END
		// line, drops line breaks and decodes the Base64 into DER.
		String b64 = text.substring(text.indexOf("-----\n") + 6, text.indexOf("-----END")).replaceAll("\\s", "");
		return java.util.Base64.getDecoder().decode(b64);
	}
}
