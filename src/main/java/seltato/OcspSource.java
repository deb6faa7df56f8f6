package seltato;

/**
 * Something that can hand out a stored OCSP response for a key.
 */
public interface OcspSource {
	/**
	 * A byte[] has identity equals, so an implementation that looks keys up must compare their
	 * contents.
	 */
	OcspResponseEntry getResponse(byte[] key);
}
