package seltato;

import java.io.IOException;

/**
 * One HTTP request and its reply.
 */
public interface HttpExchange {
	/** Sends the request and reads the whole reply. */
	void execute() throws IOException;

	/** The DER certificates the TLS server sent, leaf first; null for plain http. */
	byte[][] getServerCertificates();

	/**
	 * The reply read by the last execute().
	 */
	Response getResponse();

	/** The status code and body of a reply. */
	class Response {
		private final int status;
		private final byte[] body;

		public Response(int status, byte[] body) {
			this.status = status;
			// The body is kept as given, not copied.
			this.body = body;
		}

		public int getStatus() {
			return status;
		}

		public byte[] getBody() {
			return body;
		}
	}
}
