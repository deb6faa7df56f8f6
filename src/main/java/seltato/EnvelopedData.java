/*
 * Parses a CMS EnvelopedData into parallel lists with one entry per recipient, then recovers the
 * content. For a key agreement recipient, decryptEcdh derives a key-encryption key from the ECDH
 * shared secret with the X9.63 KDF and AES-unwraps the content key. decrypt then uses that key
 * with AES-CBC and the IV taken from the content algorithm's parameters. Key transport recipients
 * are recorded with a null ephemeral key and a null ukm.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A CMS EnvelopedData: content encrypted with AES-CBC under a content key that is given to each
 * recipient by ECDH key agreement (KeyAgreeRecipientInfo) or key transport (KeyTransRecipientInfo).
 */
public class EnvelopedData extends RevocationInfo {
    /**
     * These six lists are parallel: only addRecipient appends to them, and it adds to every one,
     * so index i names the same recipient in each and size() counts them.
     */
    private final ArrayList<Name> issuers = new ArrayList<Name>();
    private final ArrayList<BigInteger> serials = new ArrayList<BigInteger>();
    private final ArrayList<byte[]> ephemeralKeys = new ArrayList<byte[]>();
    private final ArrayList<byte[]> encryptedKeys = new ArrayList<byte[]>();
    private final ArrayList<AlgorithmIdentifier> keyAlgorithms = new ArrayList<AlgorithmIdentifier>();
    private final ArrayList<byte[]> ukms = new ArrayList<byte[]>();
    private final AlgorithmIdentifier contentAlgorithm;
    private final byte[] encryptedContent;

    public EnvelopedData(DerSequence seq)
        throws ParseException
    {
        // Element 0 is skipped, and an optional tagged element at index 1 is skipped too, so the
        // recipient infos sit at index 1 or 2.
        int i = 1;
        if (seq.get(i) instanceof TaggedObject)
            i++;
        DerSequence infos = (DerSequence) seq.get(i++);
        for (int j = 0; j < infos.size(); j++) {
            // An untagged entry is read as a KeyTransRecipientInfo: rid at 1, key encryption
            // algorithm at 2, encrypted key at 3. Tagged entries with a number other than 1 are
            // ignored.
            if (infos.get(j) instanceof DerSequence) {
                DerSequence ktri = (DerSequence) infos.get(j);
                addRecipient(ktri.get(1), null, ((DerOctetString) ktri.get(3)).getOctets(),
                    new AlgorithmIdentifier((DerSequence) ktri.get(2)), null);
            } else if (1 == ((TaggedObject) infos.get(j)).getTagNo()) {
                // Tag 1 marks a KeyAgreeRecipientInfo, whose content is read as a SEQUENCE
                // (universal tag 16).
                DerSequence kari = (DerSequence) ((TaggedObject) infos.get(j)).getContentAs(16);
                // Element 1 is the explicitly tagged originator. Only its [1] choice is accepted,
                // and the BIT STRING at index 1 of that choice is the ephemeral public key used by
                // every recipient key below.
                TaggedObject originator = (TaggedObject) ((TaggedObject) kari.get(1)).getObject();
                if (1 != originator.getTagNo())
                    throw new ParseException("Key agreement without an originator public key", 0);
                byte[] ephemeral = ((DerBitString) ((DerSequence) originator.getContentAs(16)).get(1)).getBytes();
                int k = 2;
                byte[] ukm = null;
                // An optional tagged ukm comes before the key-encryption algorithm, so k moves
                // from 2 to 3 when it is present.
                if (kari.get(k) instanceof TaggedObject)
                    ukm = ((DerOctetString) ((TaggedObject) kari.get(k++)).getObject()).getOctets();
                AlgorithmIdentifier alg = new AlgorithmIdentifier((DerSequence) kari.get(k++));
                DerSequence keys = (DerSequence) kari.get(k);
                // Each recipient encrypted key adds one recipient with the same ephemeral key,
                // algorithm and ukm.
                for (int n = 0; n < keys.size(); n++) {
                    DerSequence key = (DerSequence) keys.get(n);
                    addRecipient(key.get(0), ephemeral, ((DerOctetString) key.get(1)).getOctets(), alg, ukm);
                }
            }
        }
        DerSequence content = (DerSequence) seq.get(i);
        contentAlgorithm = new AlgorithmIdentifier((DerSequence) content.get(1));
        // The encrypted content is optional; it is read from an implicit tag as an OCTET STRING
        // (universal tag 4) and is otherwise null.
        encryptedContent = content.size() > 2 ? ((DerOctetString) ((TaggedObject) content.get(2)).getContentAs(4)).getOctets() : null;
        encoded = seq.getEncoded();
    }

    private void addRecipient(RevocationInfo rid, byte[] ephemeral, byte[] encryptedKey, AlgorithmIdentifier alg, byte[] ukm)
        throws ParseException
    {
        // A SEQUENCE rid is taken as issuer and serial number; any other form records null for
        // both.
        boolean issuerSerial = rid instanceof DerSequence;
        issuers.add(issuerSerial ? new Name((DerSequence) ((DerSequence) rid).get(0)) : null);
        serials.add(issuerSerial ? ((DerInteger) ((DerSequence) rid).get(1)).getValue() : null);
        ephemeralKeys.add(ephemeral);
        encryptedKeys.add(encryptedKey);
        keyAlgorithms.add(alg);
        ukms.add(ukm);
    }

    @Override
    public byte[] getDerEncoded()
    {
        return encoded;
    }

    /** @return the number of recipients */
    public int size()
    {
        return issuers.size();
    }

    /** @return the issuer of the recipient's certificate; null if it is named by key id */
    public Name getIssuer(int index)
    {
        return issuers.get(index);
    }

    public BigInteger getSerial(int index)
    {
        return serials.get(index);
    }

    /** @return the originator's ephemeral EC point for key agreement; null for key transport */
    public byte[] getEphemeralKey(int index)
    {
        return ephemeralKeys.get(index);
    }

    public byte[] getEncryptedKey(int index)
    {
        return encryptedKeys.get(index);
    }

    /**
     * Derive the key-encryption key from the ECDH shared secret and unwrap the content key.
     * @param index the recipient
     * @param sharedSecret the x coordinate of the recipient's private key times the ephemeral point
     * @return the content-encryption key
     */
    public byte[] decryptEcdh(int index, byte[] sharedSecret)
        throws GeneralSecurityException, ParseException
    {
        // The parameters of the key agreement algorithm hold the key wrap AlgorithmIdentifier,
        // whose OID sets both the KEK length and the SharedInfo in deriveKey.
        AlgorithmIdentifier wrap = new AlgorithmIdentifier((DerSequence) keyAlgorithms.get(index).getParameters());
        byte[] kek = deriveKey(kdfDigest(keyAlgorithms.get(index).getAlgorithm()), sharedSecret, wrap.getAlgorithm(), ukms.get(index));
        // AES key wrap checks the integrity of the wrapped key, so a wrong shared secret ends in
        // an exception rather than a wrong content key.
        Cipher unwrap = Cipher.getInstance("AESWrap");
        unwrap.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
        return unwrap.unwrap(encryptedKeys.get(index), "AES", Cipher.SECRET_KEY).getEncoded();
    }

    /** @return the content, decrypted with the content-encryption key */
    public byte[] decrypt(byte[] key)
        throws GeneralSecurityException
    {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The content algorithm's parameters must be an OCTET STRING holding the 16-byte IV;
        // doFinal strips the PKCS#5 padding.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
            new IvParameterSpec(((DerOctetString) contentAlgorithm.getParameters()).getOctets()));
        return aes.doFinal(encryptedContent);
    }

    /** @return the digest of an ECDH key agreement scheme (RFC 5753) */
    static MessageDigest kdfDigest(Oid scheme)
        throws GeneralSecurityException
    {
        String dotted = scheme.toString();
        // This scheme uses SHA-1; the other accepted schemes are matched by prefix below.
        if (dotted.equals("1.3.133.16.840.63.0.2"))
            return MessageDigest.getInstance("SHA-1");
        // For either prefix, the arc after the 13 characters selects the digest: 0 gives SHA-224,
        // 1 SHA-256, 2 SHA-384, 3 SHA-512. An arc outside 0..3 or a non-number throws a runtime
        // exception, not GeneralSecurityException.
        if (dotted.startsWith("1.3.132.1.11.") || dotted.startsWith("1.3.132.1.14."))
            return MessageDigest.getInstance(new String[] { "SHA-224", "SHA-256", "SHA-384", "SHA-512" }[Integer.parseInt(dotted.substring(13))]);
        throw new GeneralSecurityException("Unknown key agreement scheme " + dotted);
    }

    /**
     * The ANSI X9.63 key derivation over the ECC-CMS-SharedInfo of RFC 5753.
     * @param wrap the key wrap algorithm, id-aes128/192/256-wrap
     */
    static byte[] deriveKey(MessageDigest hash, byte[] sharedSecret, Oid wrap, byte[] ukm)
    {
        byte[] w = wrap.getOidBytes();
        // The last byte of the wrap OID picks the KEK length: 0x05 gives 16 bytes, 0x19 gives 24,
        // anything else 32.
        int keyLength = 0x05 == w[w.length - 1] ? 16 : 0x19 == w[w.length - 1] ? 24 : 32;
        DerSequence sharedInfo = new DerSequence(true);
        sharedInfo.add(new AlgorithmIdentifier(wrap, null));
        if (null != ukm)
            sharedInfo.add(new TaggedObject(new DerOctetString(ukm), 0, false));
        // The [2] entry holds the KEK length in bits as a 4-byte big-endian number; 16 bytes gives
        // 128, encoded as 00 00 00 80.
        sharedInfo.add(new TaggedObject(new DerOctetString(new byte[] { 0, 0, (byte) (keyLength * 8 >>> 8), (byte) (keyLength * 8) }), 2, false));
        byte[] info = sharedInfo.getEncoded();
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        // Blocks of Hash(secret, counter, SharedInfo), with a 32-bit big-endian counter starting
        // at 1, are appended until keyLength bytes exist. SHA-256 with a 32-byte key needs one
        // block; SHA-1 with 24 bytes needs two (40 bytes, cut to 24).
        for (int counter = 1; key.size() < keyLength; counter++) {
            hash.reset();
            hash.update(sharedSecret);
            hash.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
            hash.update(info);
            key.write(hash.digest(), 0, hash.getDigestLength());
        }
        return java.util.Arrays.copyOf(key.toByteArray(), keyLength);
    }
}
