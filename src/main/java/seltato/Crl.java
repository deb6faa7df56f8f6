package seltato;

/**
 * A certificate revocation list entry of the trust store.
 */
public class Crl {
}
