/*
 * Runs an `openssl ocsp` responder on a free loopback port, over a throwaway CA and three leaf
 * certificates, and asks OcspChecker about each one. setUp creates the keys and certificates in
 * the temporary directory and an index in which serial 1001 is valid, 1002 is revoked and 1003 is
 * missing. The tests check the status and revocation date written into OcspResult, the error code
 * 319 for unknown and unanswered requests, and a cached answer reused when the responder cannot be
 * reached. The last test starts extra responders signed by other keys, to see which signers get
 * past the signature check.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OcspChecker against `openssl ocsp` on 127.0.0.1 with a good and a revoked certificate. */
class OcspCheckerTest {
	@TempDir
	static Path dir;
	static Process responder;
	static String url;
	static X509Cert ca;

	@BeforeAll
	static void setUp() throws Exception {
		Assumptions.assumeTrue(new File("/usr/bin/openssl").canExecute(), "openssl is not installed");
		openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-days", "2",
			"-subj", "/CN=Test CA", "-addext", "basicConstraints=critical,CA:TRUE", "-addext", "keyUsage=critical,keyCertSign,cRLSign");
		// Each leaf's serial is its file name, so the index lines below refer to the certificates
		// by the same hex serial.
		for (String serial : new String[] { "1001", "1002", "1003" }) {
			openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", serial + ".key", "-out", serial + ".csr", "-subj", "/CN=" + serial);
			openssl("x509", "-req", "-in", serial + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "0x" + serial,
				"-days", "1", "-out", serial + ".pem");
		}
		// 1001 good, 1002 revoked, 1003 not listed
		Files.writeString(dir.resolve("index.txt"), "V\t301231000000Z\t\t1001\tunknown\t/CN=1001\n"
			+ "R\t301231000000Z\t250102030405Z\t1002\tunknown\t/CN=1002\n");
		ca = cert("ca");
		responder = startResponder("ca");
		url = "http://127.0.0.1:" + port + "/";
	}

	/**
	 * Written by every startResponder call, so it always holds the port of the most recently
	 * started responder; url keeps the first one's.
	 */
	static int port;

	static Process startResponder(String signer) throws Exception {
		// Binds port 0 only to learn a free port, then releases it for openssl to bind.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process p = new ProcessBuilder("openssl", "ocsp", "-port", String.valueOf(port), "-index", "index.txt", "-rsigner",
			signer + ".pem", "-rkey", signer + ".key", "-CA", "ca.pem", "-ndays", "1").directory(dir.toFile())
			.redirectErrorStream(true).start();
		BufferedReader log = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Reads the responder's merged output until a line contains "waiting", so no request is
		// sent before it listens. If the output ends first, the loop stops too.
		for (String line = log.readLine(); line != null && !line.contains("waiting"); line = log.readLine()) {
		}
		return p;
	}

	@AfterAll
	static void tearDown() {
		if (responder != null) {
			responder.destroy();
		}
	}

	static void openssl(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "openssl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// A non-zero exit fails the test, with the full command line as the message.
		assertEquals(0, p.waitFor(), String.join(" ", cmd));
	}

	static X509Cert cert(String name) throws Exception {
		return new X509Cert(TlsClientTest.pemBody(dir.resolve(name + ".pem").toFile()));
	}

	static OcspChecker checker(String url) {
		// Every call builds a new checker with an empty table, the given responder URL and a 5000
		// ms timeout.
		return new OcspChecker(new Hashtable<CertRequest, TrustCenterAuthInfo>(), url, null, 5000, null);
	}

	@Test
	void goodAndRevoked() throws Exception {
		OcspResult good = new OcspResult();
		checker(url).checkRevocation(cert("1001"), ca, good, null);
		// Status 0 for the valid serial, with no revocation date; the raw response bytes must
		// parse as response data.
		assertEquals(0, good.getStatus());
		assertNull(good.getRevocationDate());
		assertNotNull(new OcspResponseData(good.getResponseBytes()).getResponses());

		OcspResult revoked = new OcspResult();
		checker(url).checkRevocation(cert("1002"), ca, revoked, null);
		assertEquals(1, revoked.getStatus());
		assertEquals(Date.from(Instant.parse("2025-01-02T03:04:05Z")), revoked.getRevocationDate());
	}

	@Test
	void unknownAndNoAnswerGive319() throws Exception {
		OcspResult unknown = new OcspResult();
		// The unlisted serial ends in error 319, yet the result still records status 2.
		CardException e = assertThrows(CardException.class, () -> checker(url).checkRevocation(cert("1003"), ca, unknown, null));
		assertEquals(319, e.getErrorCode());
		assertEquals(2, unknown.getStatus());

		OcspResult none = new OcspResult();
		// Nothing listens on port 1, so there is no answer at all: also 319, and the status stays
		// -1.
		e = assertThrows(CardException.class, () -> checker("http://127.0.0.1:1/").checkRevocation(cert("1003"), ca, none, null));
		assertEquals(319, e.getErrorCode());
		assertEquals(-1, none.getStatus());
	}

	@Test
	void cachedResponseIsUsedWithoutResponder() throws Exception {
		OcspResult first = new OcspResult();
		checker(url).checkRevocation(cert("1002"), ca, first, null);
		OcspResult cached = new OcspResult();
		// A new checker pointed at a dead port still reports status 1 with byte-identical response
		// bytes, so the earlier answer is kept across checker instances.
		checker("http://127.0.0.1:1/").checkRevocation(cert("1002"), ca, cached, null);
		assertEquals(1, cached.getStatus());
		assertArrayEquals(first.getResponseBytes(), cached.getResponseBytes());
	}

	/** 1003 is never cached: its status is unknown, which comes after the signature check. */
	static int codeFromResponderSignedBy(String signer) throws Exception {
		// Moves the shared port to the new responder; the main one keeps running on its own port
		// for the other tests.
		Process other = startResponder(signer);
		try {
			return assertThrows(CardException.class, () -> checker("http://127.0.0.1:" + port + "/")
				.checkRevocation(cert("1003"), ca, new OcspResult(), null)).getErrorCode();
		} finally {
			other.destroy();
		}
	}

	@Test
	void responderMustBeTheIssuerOrItsOcspSigner() throws Exception {
		openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "other.key", "-out", "other.pem", "-days", "1",
			"-subj", "/CN=Other");
		// A self-signed signer unrelated to the CA must fail before the status step, so the code
		// differs from the 319 that an unknown status gives.
		assertNotEquals(319, codeFromResponderSignedBy("other"));

		Files.writeString(dir.resolve("ocsp.ext"), "extendedKeyUsage=OCSPSigning\n");
		openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", "resp.key", "-out", "resp.csr", "-subj", "/CN=Responder");
		openssl("x509", "-req", "-in", "resp.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "7", "-days", "1",
			"-extfile", "ocsp.ext", "-out", "resp.pem");
		// A CA-issued certificate with OCSP signing usage is accepted, so the request reaches the
		// unknown status and 319.
		assertEquals(319, codeFromResponderSignedBy("resp"));

		// issued by the CA but without OCSP signing
		openssl("x509", "-req", "-in", "resp.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "8", "-days", "1",
			"-out", "resp.pem");
		assertNotEquals(319, codeFromResponderSignedBy("resp"));
	}
}
