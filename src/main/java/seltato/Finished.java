package seltato;

/**
 * The Finished message with its 12 bytes of verify_data.
 */
public class Finished extends HandshakeMessage {
	private final byte[] verifyData;

	public Finished(byte[] verifyData) {
		this.verifyData = verifyData;
	}

	/**
	 * Handshake type 20 is Finished; parse maps type 20 back to this class.
	 */
	int getType() {
		return 20;
	}

	byte[] getBody() {
		return verifyData;
	}

	public byte[] getVerifyData() {
		return verifyData;
	}
}
