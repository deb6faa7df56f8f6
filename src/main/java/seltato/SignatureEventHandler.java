package seltato;

/**
 * Marker of a sign unit that handles signature requests.
 */
public interface SignatureEventHandler {
}
