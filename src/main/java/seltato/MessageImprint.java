/*
 * Holds the two fields of a parsed MessageImprint sequence, the AlgorithmIdentifier and the hash
 * octets. The sequence's encoding is kept in the inherited encoded field for getDerEncoded.
 */
package seltato;

import java.text.ParseException;

/**
 * The MessageImprint of a TSTInfo: the hash algorithm and the hash of the time-stamped data.
 */
public class MessageImprint extends RevocationInfo {
    private final AlgorithmIdentifier hashAlgorithm;
    private final byte[] hashedMessage;

    public MessageImprint(DerSequence seq)
        throws ParseException
    {
        // Element 0 must be a sequence and element 1 an octet string; otherwise the cast throws
        // ClassCastException.
        hashAlgorithm = new AlgorithmIdentifier((DerSequence) seq.get(0));
        hashedMessage = ((DerOctetString) seq.get(1)).getOctets();
        encoded = seq.getEncoded();
    }

    public AlgorithmIdentifier getHashAlgorithm()
    {
        return hashAlgorithm;
    }

    public byte[] getHashedMessage()
    {
        return hashedMessage;
    }

    @Override
    public byte[] getDerEncoded()
    {
        return encoded;
    }

    @Override
    public String formatValue(String indent, boolean withValueTag)
    {
        return "hashAlgorithm = " + hashAlgorithm + ", hashedMessage = " + HexUtil.toHex(hashedMessage);
    }
}
