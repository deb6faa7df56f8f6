package seltato;

/**
 * A card whose certificates cannot be used here (identity card in authentication mode).
 */
public interface UnsupportedCard extends CardHandle {
}
