package seltato;

/**
 * Marker of a sign unit whose signatures come from a card.
 */
public interface CardSignatureSource {
}
