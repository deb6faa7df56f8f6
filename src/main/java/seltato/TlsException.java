package seltato;

import java.io.IOException;

/**
 * A TLS protocol failure. It is an IOException, so HTTP callers that catch IOException see it.
 */
public class TlsException extends IOException {
	public TlsException(String message) {
		// Holds only a message and no cause.
		super(message);
	}
}
