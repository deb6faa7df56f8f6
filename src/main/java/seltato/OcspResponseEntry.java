package seltato;

/**
 * An OCSP response kept in an OcspCache.
 */
public class OcspResponseEntry {
	private final byte[] encoded;

	/**
	 * Keeps the given array without copying it, and getEncoded returns that same array.
	 */
	public OcspResponseEntry(byte[] encoded) {
		this.encoded = encoded;
	}

	/** The DER OCSPResponse. */
	public byte[] getEncoded() {
		return encoded;
	}
}
