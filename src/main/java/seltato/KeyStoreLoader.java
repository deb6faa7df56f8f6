/*
 * Turns a key file into a JDK PrivateKey. PEM armour is stripped and its Base64 decoded when
 * present. Encrypted PKCS#8 is decrypted with the password; otherwise the bytes are read as plain
 * PKCS#8. RSA is tried first, then EC, and any failure, runtime ones included, becomes a
 * CardException that keeps only the message.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Reads a PKCS#8 private key (DER or PEM, plain or encrypted with the password).
 */
public final class KeyStoreLoader {

    public static PrivateKey load(InputStream in, String password) throws CardException {
        try {
            byte[] der = in.readAllBytes();
            // ISO-8859-1 maps each byte to exactly one char, so binary DER passes through the
            // marker search unchanged.
            String text = new String(der, StandardCharsets.ISO_8859_1);
            int begin = text.indexOf("-----BEGIN ");
            if (begin >= 0) {
                int start = text.indexOf('\n', begin) + 1;
                // The body is taken from after the BEGIN line up to the END marker, and the MIME
                // decoder tolerates its line breaks.
                der = java.util.Base64.getMimeDecoder().decode(text.substring(start, text.indexOf("-----END", start)));
            }
            PKCS8EncodedKeySpec spec;
            try {
                // If the data is not an encrypted key, this constructor throws IOException, which
                // selects the plain PKCS#8 path below.
                EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(der);
                // for PBES2 the parameters name the scheme, e.g. PBEWithHmacSHA256AndAES_256
                String alg = "PBES2".equals(epki.getAlgName()) ? epki.getAlgParameters().toString() : epki.getAlgName();
                // A null password is treated as an empty one.
                Key pbeKey = SecretKeyFactory.getInstance(alg)
                        .generateSecret(new PBEKeySpec(null == password ? new char[0] : password.toCharArray()));
                Cipher cipher = Cipher.getInstance(alg);
                cipher.init(Cipher.DECRYPT_MODE, pbeKey, epki.getAlgParameters());
                spec = epki.getKeySpec(cipher);
            } catch (IOException notEncrypted) {
                spec = new PKCS8EncodedKeySpec(der);
            }
            try {
                // If the key is not RSA, a GeneralSecurityException sends it on to the EC attempt.
                return KeyFactory.getInstance("RSA").generatePrivate(spec);
            } catch (GeneralSecurityException notRsa) {
                return KeyFactory.getInstance("EC").generatePrivate(spec);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new CardException("Cannot read the private key: " + e.getMessage());
        }
    }
}
