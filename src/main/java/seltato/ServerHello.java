/*
 * Models the handshake message of type 2 in both directions. The public constructor builds it from
 * parts for sending, and getBody serialises it. The package constructor parses a received body. A
 * renegotiation_info verify_data passed in is wrapped and stored among the extensions under
 * 0xff01, and getRenegotiationInfo unwraps it again. Only the second version byte is kept; the
 * first is written as 3 and skipped when read.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ServerHello: version, random, session id, the chosen suite, no compression and the
 * extensions (renegotiation_info when given).
 */
public class ServerHello extends HandshakeMessage {
	private final int version;
	private final byte[] random;
	private final byte[] sessionId;
	private final int suite;
	private final Map<Integer, byte[]> extensions = new LinkedHashMap<Integer, byte[]>();

	public ServerHello(byte[] random28, byte[] sessionId, int suite, int version, Map<Integer, byte[]> extensions,
			byte[] renegoInfo) {
		// getBody writes exactly 32 bytes of this array, so random32 must return at least 32.
		this.random = random32(random28);
		this.sessionId = sessionId == null ? new byte[0] : sessionId;
		this.suite = suite;
		this.version = version;
		if (extensions != null) {
			// The LinkedHashMap keeps the caller's iteration order for the extensions.
			this.extensions.putAll(extensions);
		}
		// This put runs after putAll, so it replaces any 0xff01 entry in the caller's map.
		if (renegoInfo != null) {
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			writeVector(r, renegoInfo, 1);
			this.extensions.put(0xff01, r.toByteArray());
		}
	}

	ServerHello(ByteBuffer in) {
		// Skips the first version byte, which getBody always writes as 3.
		in.get();
		version = in.get() & 0xff;
		random = readBytes(in, 32);
		sessionId = readVector(in, 1);
		suite = in.getShort() & 0xffff;
		// Skips the compression byte; getBody always writes 0 there.
		in.get();
		readExtensions(in, extensions);
	}

	int getType() {
		return 2;
	}

	byte[] getBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(3);
		out.write(version);
		out.write(random, 0, 32);
		writeVector(out, sessionId, 1);
		out.write(suite >> 8);
		out.write(suite);
		out.write(0);
		// With no extensions, no extensions block is written at all.
		if (!extensions.isEmpty()) {
			writeExtensions(out, extensions);
		}
		return out.toByteArray();
	}

	/** The verify_data of renegotiation_info: null when absent, empty when empty. */
	public byte[] getRenegotiationInfo() {
		byte[] ext = extensions.get(0xff01);
		// Removes the 1-byte length prefix that the constructor added.
		return ext == null ? null : readVector(ByteBuffer.wrap(ext), 1);
	}

	public int getVersion() {
		return version;
	}

	public byte[] getRandom() {
		return random;
	}

	public byte[] getSessionId() {
		return sessionId;
	}

	public int getCipherSuite() {
		return suite;
	}
}
