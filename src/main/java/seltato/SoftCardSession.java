/*
 * Presents a private key held in memory as a signing card. Each signing, authentication and
 * decryption call gets the key through requireKey and passes it to the static signHash or
 * decryptWith helpers, which use JCA services with an optional provider. Both certificate getters
 * return the same certificate bytes. PIN and reader queries report no PIN and no reader, and the
 * PIN and lock calls do nothing. After close, every call that needs the key fails with code 613,
 * and getName returns null.
 */
package seltato;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

/**
 * A card made of a soft key: signs, authenticates and decrypts with the JDK. The password was
 * given when the key was opened, so no PIN is asked.
 */
public class SoftCardSession implements MultiSignCard {

    private SoftKeyData key;

    public SoftCardSession(SoftKeyData key) {
        this.key = key;
    }

    /**
     * RSA signs the DigestInfo (PKCS#1 v1.5), ECDSA the plain hash (r and s, as cards give them).
     */
    static byte[] signHash(PrivateKey key, Provider provider, byte[] hash, byte[] digestInfo) throws CardException {
        // The key type comes from the algorithm name alone; any key that is not RSA is signed as
        // ECDSA.
        boolean rsa = "RSA".equals(key.getAlgorithm());
        try {
            // The NONEwith algorithms sign their input as given, without hashing it, so the caller
            // supplies the hash or the DigestInfo; the P1363 form returns r followed by s rather
            // than a DER sequence.
            String alg = rsa ? "NONEwithRSA" : "NONEwithECDSAinP1363Format";
            java.security.Signature sig = (null == provider ? java.security.Signature.getInstance(alg) : java.security.Signature.getInstance(alg, provider));
            sig.initSign(key);
            sig.update(rsa ? digestInfo : hash);
            return sig.sign();
        } catch (Exception e) {
            // Any failure, such as an unknown algorithm or the wrong key type, becomes
            // CardException code 614.
            throw new CardException(614, "Signing failed: " + e);
        }
    }

    /**
     * RSA decrypts PKCS#1 v1.5; EC agrees a secret (ECDH) with the given public key (encoded
     * point or SubjectPublicKeyInfo).
     */
    static byte[] decryptWith(PrivateKey key, Provider provider, byte[] data) throws CardException {
        try {
            if ("RSA".equals(key.getAlgorithm())) {
                Cipher c = (null == provider ? Cipher.getInstance("RSA/ECB/PKCS1Padding") : Cipher.getInstance("RSA/ECB/PKCS1Padding", provider));
                c.init(Cipher.DECRYPT_MODE, key);
                return c.doFinal(data);
            }
            PublicKey peer;
            // A leading 0x30 byte, the DER SEQUENCE tag, marks a SubjectPublicKeyInfo; any other
            // input is read as a raw point.
            if (data.length > 0 && data[0] == 0x30) {
                peer = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(data));
            } else {
                // After one leading format byte, the rest is split evenly into x and y. Example:
                // 65 bytes give n = 32, with x from bytes 1 to 32 and y from 33 to 64. The curve
                // parameters come from the private key.
                int n = (data.length - 1) / 2;
                ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 1, 1 + n)), new BigInteger(1, Arrays.copyOfRange(data, 1 + n, data.length)));
                peer = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, ((ECKey) key).getParams()));
            }
            // The raw ECDH shared secret is returned without any key derivation.
            KeyAgreement ka = (null == provider ? KeyAgreement.getInstance("ECDH") : KeyAgreement.getInstance("ECDH", provider));
            ka.init(key);
            ka.doPhase(peer, true);
            return ka.generateSecret();
        } catch (Exception e) {
            throw new CardException(614, "Decryption failed: " + e);
        }
    }

    private SoftKeyData requireKey() throws CardException {
        if (null == key)
            throw new CardException(613, "The soft key is closed.");
        return key;
    }

    @Override
    public byte[] getSigningCertificate() throws CardException {
        return requireKey().getCertificateBytes();
    }

    @Override
    public byte[][] getAttributeCertificates() {
        return null;
    }

    @Override
    public byte[] getAuthCertificate() throws CardException {
        return requireKey().getCertificateBytes();
    }

    @Override
    public byte[] sign(byte[] data, byte[] hashData, PublicKeyInfo algorithm, boolean pss, PinDialog dialog) throws CardException {
        // All three sign overloads ignore the algorithm, the PSS flag, the PIN and the dialog;
        // data is passed as the hash for ECDSA and hashData as the DigestInfo for RSA.
        return signHash(requireKey().getPrivateKey(), null, data, hashData);
    }

    @Override
    public byte[] sign(byte[] data, byte[] hashData, PublicKeyInfo algorithm, boolean pss, byte[] pin) throws CardException {
        return signHash(requireKey().getPrivateKey(), null, data, hashData);
    }

    @Override
    public byte[] sign(byte[] data, byte[] hashData, PublicKeyInfo algorithm, boolean pss, boolean verifyPin, PinDialog dialog) throws CardException {
        return signHash(requireKey().getPrivateKey(), null, data, hashData);
    }

    @Override
    public byte[] signAuthentication(byte[] data) throws CardException {
        // data is passed both as the hash and as the DigestInfo, so RSA and ECDSA sign the same
        // bytes.
        return signHash(requireKey().getPrivateKey(), null, data, data);
    }

    @Override
    public byte[] decrypt(byte[] data) throws CardException {
        return decryptWith(requireKey().getPrivateKey(), null, data);
    }

    @Override
    public String getName() {
        return null == key ? null : key.getCertificate().getSubject().getCommonName();
    }

    @Override
    public String getHashAlgorithm() {
        // Fixed value, whatever the key's type or size.
        return "SHA-256";
    }

    @Override
    public boolean supportsPss() {
        return false;
    }

    @Override
    public int getMinPinLength() {
        return 0;
    }

    @Override
    public int getMaxPinLength() {
        return 0;
    }

    @Override
    public boolean hasSecurePinEntry() {
        return false;
    }

    @Override
    public boolean needsPinDialog() {
        return false;
    }

    @Override
    public boolean hasPinPad() {
        return false;
    }

    /* a soft key sits in no reader */
    @Override
    public String getReaderName() {
        return null;
    }

    @Override
    public String getReaderDescription() {
        return null;
    }

    @Override
    public int getRemainingSignatures() {
        return Integer.MAX_VALUE;
    }

    /* the password was checked when the key was opened */
    @Override
    public void verifySignaturePin(PinDialog dialog) {
    }

    @Override
    public void lock() {
    }

    @Override
    public void close() {
        // Dropping the key makes requireKey fail from now on; calling close again changes nothing.
        key = null;
    }
}
