/*
 * Encrypts the message once under a fresh AES key and IV. For each recipient certificate, it makes
 * an ephemeral key on that certificate's curve, agrees an ECDH secret, derives a key-encryption
 * key and wraps the content key with it. The recipient entries form a SET, and the encrypted
 * content follows them in an EnvelopedData of version 2, which CmsBaseData wraps as a ContentInfo.
 * Every recipient shares the one content key.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a message for the EC keys of certificates into a CMS EnvelopedData (RFC 5753):
 * AES-CBC content, one ephemeral-static ECDH key agreement per recipient with the
 * SHA-256 X9.63 KDF and AES key wrap.
 */
public class EcdhCipher {
    private static final byte[] STD_DH_SHA256_KDF = { 0x2B, (byte) 0x81, 0x04, 0x01, 0x0B, 0x01 };
    private static final byte[] AES = { 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x01 };

    /**
     * @param message the data to encrypt
     * @param recipients the DER encoded certificates of the recipients
     * @param random the source of the content key and IV
     * @param keySize the AES key size in bits
     * @return the DER encoded ContentInfo
     * @exception CardException if a certificate holds no usable EC key
     */
    public static byte[] encrypt(byte[] message, byte[][] recipients, Random random, int keySize)
        throws CardException
    {
        try {
            // The content key has keySize / 8 bytes, for example 16 for a keySize of 128.
            byte[] cek = new byte[keySize / 8];
            random.nextBytes(cek);
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = aes.doFinal(message);
            // This maps 128, 192 and 256 to 0, 1 and 2. The last OID arc then steps by 20, giving
            // wrap arcs 5, 25 and 45 and content arcs 2, 22 and 42.
            int sizeIndex = keySize / 64 - 2;
            Oid wrapOid = new Oid(arc(AES, 5 + 20 * sizeIndex));

            DerSequence infos = new DerSequence(false);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (byte[] der : recipients) {
                X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
                if (!(cert.getPublicKey() instanceof ECPublicKey))
                    throw new CardException("The certificate of " + cert.getSubjectX500Principal() + " holds no EC key.");
                ECPublicKey recipientKey = (ECPublicKey) cert.getPublicKey();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // Using the recipient's own parameters puts the ephemeral key on the same curve,
                // which the ECDH phase requires.
                generator.initialize(recipientKey.getParams(), new java.security.SecureRandom());
                KeyPair ephemeral = generator.generateKeyPair();
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(ephemeral.getPrivate());
                agreement.doPhase(recipientKey, true);
                // The raw ECDH secret is not used directly; EnvelopedData.deriveKey derives the
                // key-encryption key from it, given the KDF digest and the wrap OID.
                byte[] kek = EnvelopedData.deriveKey(EnvelopedData.kdfDigest(new Oid(STD_DH_SHA256_KDF)), agreement.generateSecret(), wrapOid, null);
                Cipher wrap = Cipher.getInstance("AESWrap");
                wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));

                DerSequence originatorKey = new DerSequence(true);
                originatorKey.add(new AlgorithmIdentifier(new Oid(Oid.EC_PUBLIC_KEY), null));
                // The ephemeral public point is carried in the message so the recipient can redo
                // the agreement with its private key.
                originatorKey.add(new DerBitString(point((ECPublicKey) ephemeral.getPublic())));
                DerSequence recipientKeys = new DerSequence(true);
                DerSequence recipientKeyItem = new DerSequence(true);
                // The recipient is named by its certificate's issuer, reparsed from the issuer
                // principal's DER, together with the serial number.
                recipientKeyItem.add(new X500Name(new Name((DerSequence) Asn1Parser.parse(cert.getIssuerX500Principal().getEncoded())), cert.getSerialNumber()));
                recipientKeyItem.add(new DerOctetString(wrap.wrap(new SecretKeySpec(cek, "AES"))));
                recipientKeys.add(recipientKeyItem);
                DerSequence kari = new DerSequence(true);
                // Version 3, then the originator key tagged [1] inside [0], the key-encryption
                // algorithm with the wrap algorithm as its parameter, and the recipient keys.
                kari.add(new DerInteger(BigInteger.valueOf(3)));
                kari.add(new TaggedObject(new TaggedObject(originatorKey, 1, true), 0, false));
                kari.add(new AlgorithmIdentifier(new Oid(STD_DH_SHA256_KDF), new AlgorithmIdentifier(wrapOid, null)));
                kari.add(recipientKeys);
                infos.add(new TaggedObject(kari, 1, true));
            }

            DerSequence content = new DerSequence(true);
            content.add(new Oid(Oid.DATA));
            content.add(new AlgorithmIdentifier(new Oid(arc(AES, 2 + 20 * sizeIndex)), new DerOctetString(iv)));
            content.add(new TaggedObject(new DerOctetString(encrypted), 0, true));
            DerSequence enveloped = new DerSequence(true);
            enveloped.add(new DerInteger(BigInteger.valueOf(2)));
            enveloped.add(infos);
            enveloped.add(content);
            return new CmsBaseData(new Oid(CmsBaseData.ENVELOPED_DATA), enveloped).getEncoded();
        } catch (GeneralSecurityException | java.io.IOException | java.text.ParseException e) {
            // Only the message of the underlying failure is kept.
            throw new CardException("Cannot encrypt the message: " + e.getMessage());
        }
    }

    private static byte[] arc(byte[] prefix, int last)
    {
        byte[] oid = java.util.Arrays.copyOf(prefix, prefix.length + 1);
        // A single byte holds the last arc, which suffices because every value used here is below
        // 128.
        oid[prefix.length] = (byte) last;
        return oid;
    }

    /** @return the BIT STRING content of the uncompressed point: 0x00 unused bits, 0x04, x, y */
    private static byte[] point(ECPublicKey key)
    {
        // This is the coordinate length in bytes, 32 for a 256-bit field; result[0] stays 0 as the
        // unused-bits count.
        int n = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        byte[] result = new byte[2 + 2 * n];
        result[1] = 0x04;
        byte[] x = key.getW().getAffineX().toByteArray();
        byte[] y = key.getW().getAffineY().toByteArray();
        // toByteArray may add a sign byte or give fewer than n bytes: a 33-byte x copies from
        // offset 1, and a 31-byte x lands at offset 3 after one zero byte of padding.
        System.arraycopy(x, Math.max(0, x.length - n), result, 2 + n - Math.min(n, x.length), Math.min(n, x.length));
        System.arraycopy(y, Math.max(0, y.length - n), result, 2 + 2 * n - Math.min(n, y.length), Math.min(n, y.length));
        return result;
    }
}
