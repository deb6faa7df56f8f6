package seltato;

import java.util.Date;

/**
 * What an OCSP check found: the response and the status, 0 good, 1 revoked, 2 unknown, -1 none.
 */
public class OcspResult {
	private byte[] responseBytes;
	/**
	 * Stays -1 until set is called.
	 */
	private int status = -1;
	private Date revocationDate;

	public byte[] getResponseBytes() {
		return responseBytes;
	}

	public int getStatus() {
		return status;
	}

	/** When a revoked certificate was revoked, else null. */
	public Date getRevocationDate() {
		return revocationDate;
	}

	/**
	 * The only way to change the result; it is package-private, so only classes in this package
	 * can fill it.
	 */
	void set(byte[] responseBytes, int status, Date revocationDate) {
		this.responseBytes = responseBytes;
		this.status = status;
		this.revocationDate = revocationDate;
	}
}
