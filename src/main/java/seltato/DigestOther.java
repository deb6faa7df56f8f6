package seltato;

/**
 * Marks the hash functions that a signing request carries under "other digest" (SHA-3, SHA-512/t).
 */
public interface DigestOther {
}
