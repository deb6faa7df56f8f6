/*
 * Builds or parses a ClientHello body. The public constructor fills an ordered extension map,
 * which getBody writes after the version, random, session id, suite list and the single null
 * compression method. The ByteBuffer constructor reads the same layout into the same fields,
 * skipping the major version and the compression methods. The getters decode extensions from the
 * map on demand.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ClientHello. The client sends server_name (not for an IP address), supported_groups
 * (secp256r1), ec_point_formats, for TLS 1.2 signature_algorithms (RSA PKCS#1 only, the one
 * kind of server signature TlsHandshake checks) and renegotiation_info when given.
 */
public class ClientHello extends HandshakeMessage {
	private final int version;
	private final byte[] random;
	private final byte[] sessionId;
	private final int[] suites;
	/**
	 * LinkedHashMap keeps insertion order, so the extensions go out in the order the constructor
	 * adds them.
	 */
	private final Map<Integer, byte[]> extensions = new LinkedHashMap<Integer, byte[]>();

	public ClientHello(int version, byte[] random28, byte[] sessionId, int[] suites, String serverName,
			InetAddress peerIp, byte[] renegoInfo) {
		this.version = version;
		this.random = random32(random28);
		// A null session id is sent as an empty vector.
		this.sessionId = sessionId == null ? new byte[0] : sessionId;
		this.suites = suites;
		if (serverName != null && !serverName.matches("[0-9.]+|.*:.*")
				&& (peerIp == null || !serverName.equals(peerIp.getHostAddress()))) {
			byte[] name = serverName.getBytes(StandardCharsets.US_ASCII);
			ByteArrayOutputStream entry = new ByteArrayOutputStream();
			entry.write(0);
			writeVector(entry, name, 2);
			ByteArrayOutputStream list = new ByteArrayOutputStream();
			writeVector(list, entry.toByteArray(), 2);
			extensions.put(0, list.toByteArray());
		}
		extensions.put(10, new byte[] { 0, 2, 0, 23 });
		extensions.put(11, new byte[] { 1, 0 });
		// Minor version 3 and above also announce signature algorithms.
		if (version > 2) {
			// rsa_pkcs1_sha256, _sha384, _sha512, _sha1
			extensions.put(13, new byte[] { 0, 8, 4, 1, 5, 1, 6, 1, 2, 1 });
		}
		if (renegoInfo != null) {
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			writeVector(r, renegoInfo, 1);
			extensions.put(0xff01, r.toByteArray());
		}
	}

	ClientHello(ByteBuffer in) {
		// Skips the major version byte; only the minor one is kept.
		in.get();
		version = in.get() & 0xff;
		random = readBytes(in, 32);
		sessionId = readVector(in, 1);
		ByteBuffer s = ByteBuffer.wrap(readVector(in, 2));
		suites = new int[s.remaining() / 2];
		for (int i = 0; i < suites.length; i++) {
			suites[i] = s.getShort() & 0xffff;
		}
		// Skips the compression methods.
		readVector(in, 1);
		readExtensions(in, extensions);
	}

	int getType() {
		return 1;
	}

	byte[] getBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(3);
		out.write(version);
		out.write(random, 0, 32);
		writeVector(out, sessionId, 1);
		out.write((suites.length * 2) >> 8);
		out.write(suites.length * 2);
		for (int s : suites) {
			out.write(s >> 8);
			out.write(s);
		}
		writeVector(out, new byte[] { 0 }, 1);
		writeExtensions(out, extensions);
		return out.toByteArray();
	}

	public byte[] getRandom() {
		return random;
	}

	/** The host name of the server_name extension, or null. */
	public String getServerName() {
		byte[] ext = extensions.get(0);
		if (ext == null) {
			return null;
		}
		ByteBuffer in = ByteBuffer.wrap(readVector(ByteBuffer.wrap(ext), 2));
		while (in.hasRemaining()) {
			// Entries of other types are read and passed over until a host name entry appears.
			int type = in.get();
			byte[] name = readVector(in, 2);
			if (type == 0) {
				return new String(name, StandardCharsets.US_ASCII);
			}
		}
		return null;
	}

	public Map<Integer, byte[]> getExtensions() {
		return extensions;
	}

	public int[] getCipherSuites() {
		return suites;
	}

	/** The offered session id, or null when empty. */
	public byte[] getSessionId() {
		return sessionId.length == 0 ? null : sessionId;
	}

	public int getVersion() {
		return version;
	}

	/** The verify_data of renegotiation_info, or null when the extension is absent. */
	public byte[] getRenegotiationInfo() {
		byte[] ext = extensions.get(0xff01);
		return ext == null ? null : readVector(ByteBuffer.wrap(ext), 1);
	}

	public boolean supportsSecp256r1() {
		byte[] ext = extensions.get(10);
		return ext != null && containsPair(readVector(ByteBuffer.wrap(ext), 2), 0, 23);
	}

	public boolean supportsRsaSha256() {
		byte[] ext = extensions.get(13);
		return ext != null && containsPair(readVector(ByteBuffer.wrap(ext), 2), 4, 1);
	}

	private static boolean containsPair(byte[] list, int a, int b) {
		for (int i = 0; i + 1 < list.length; i += 2) {
			// Compares the bytes as signed values, which matches the small ids passed by the
			// callers here.
			if (list[i] == a && list[i + 1] == b) {
				return true;
			}
		}
		return false;
	}
}
