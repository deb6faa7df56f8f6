package seltato;

/** The certificate class of a trusted CA. */
public class CertClassEntry {
}
