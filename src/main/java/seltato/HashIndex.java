package seltato;

import java.text.ParseException;

/**
 * An ATSHashIndexV3 (or the older ATSHashIndex): the hashes of the certificates, revocation data and
 * unsigned attributes an archive time stamp covers.
 */
public class HashIndex {
    private final PublicKeyInfo hashAlgorithm;
    private final byte[][] certificates;
    private final byte[][] crls;
    private final byte[][] unsignedAttrs;
    private final boolean valueHashes;

    /**
     * @param seq the index
     * @param valueHashes true for ATSHashIndexV3, whose attribute hashes are per value
     */
    public HashIndex(DerSequence seq, boolean valueHashes)
        throws ParseException
    {
        int i = 0;
        Oid alg = new Oid(Oid.SHA256);
        // The AlgorithmIdentifier is optional: if the first element is a sequence starting with an
        // OID, it is read and shifts the later indexes by one; otherwise SHA-256 is used.
        if (((DerSequence) seq.get(0)).size() > 0 && ((DerSequence) seq.get(0)).get(0) instanceof Oid)
            alg = new AlgorithmIdentifier((DerSequence) seq.get(i++)).getAlgorithm();
        hashAlgorithm = SignedDataEngine.digestFor(alg);
        // Then come three sequences in fixed order: certificates, CRLs, unsigned attributes.
        certificates = octets((DerSequence) seq.get(i++));
        crls = octets((DerSequence) seq.get(i++));
        unsignedAttrs = octets((DerSequence) seq.get(i));
        this.valueHashes = valueHashes;
    }

    private static byte[][] octets(DerSequence seq)
    {
        // Each element must be an OCTET STRING, or the cast throws ClassCastException.
        byte[][] result = new byte[seq.size()][];
        for (int i = 0; i < result.length; i++)
            result[i] = ((DerOctetString) seq.get(i)).getOctets();
        return result;
    }

    /** @return a digest of the index's hash algorithm */
    public PublicKeyInfo getHashAlgorithm()
    {
        return hashAlgorithm;
    }

    public boolean hasValueHashes()
    {
        return valueHashes;
    }

    public byte[][] getCertificatesHashIndex()
    {
        // The arrays are returned without copying.
        return certificates;
    }

    public byte[][] getCrlsHashIndex()
    {
        return crls;
    }

    public byte[][] getUnsignedAttrsHashIndex()
    {
        return unsignedAttrs;
    }
}
