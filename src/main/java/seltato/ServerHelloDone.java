package seltato;

/**
 * The empty ServerHelloDone message.
 */
public class ServerHelloDone extends HandshakeMessage {
	int getType() {
		// Handshake type 14 is server_hello_done. Its body is always empty.
		return 14;
	}

	byte[] getBody() {
		return new byte[0];
	}
}
