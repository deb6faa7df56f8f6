package seltato;

/**
 * A card session that is treated as having no PIN token.
 */
public interface ExcludedCard extends CardSession {
}
