/*
 * Wraps the given attribute certificates, each tagged with number 1, into a single sequence placed
 * in the value of a signed attribute of type SIGNER_ATTRIBUTES.
 */
package seltato;

/**
 * A signer-attributes attribute carrying attribute certificates as certified attributes.
 */
public class CrlSet extends SignedAttribute {
    static final byte[] SIGNER_ATTRIBUTES = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x09, 0x10, 0x02, 0x12 };

    public CrlSet(AttributeCertificate[] certs)
    {
        super(new Oid(SIGNER_ATTRIBUTES), valueSet(certs));
    }

    private static DerSequence valueSet(AttributeCertificate[] certs)
    {
        DerSequence signerAttribute = new DerSequence(true);
        // Array order is kept; an empty array gives an empty sequence.
        for (AttributeCertificate cert : certs)
            signerAttribute.add(new TaggedObject(cert, 1, false));
        DerSequence set = new DerSequence(false);
        set.add(signerAttribute);
        return set;
    }
}
