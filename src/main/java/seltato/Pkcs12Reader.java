/*
 * Loads a PKCS#12 store through the JDK KeyStore and keeps the first alias that is a key entry. It
 * stores that entry's private key and converts its chain into X509Cert objects. The constructor
 * either fills both fields or throws CardException, and the getters only return those fields.
 */
package seltato;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

/**
 * Reads the first private key and its certificate chain from a PKCS#12 file.
 */
public class Pkcs12Reader {

    private PrivateKey privateKey;
    private X509Cert[] certificates;

    public Pkcs12Reader(InputStream in, String password) throws CardException {
        // A null password becomes an empty char array. The same array opens the store and the key.
        char[] pw = (null == password ? new char[0] : password.toCharArray());
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pw);
            // What counts as first depends on the keystore's alias enumeration order.
            for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (ks.isKeyEntry(alias)) {
                    privateKey = (PrivateKey) ks.getKey(alias, pw);
                    java.security.cert.Certificate[] chain = ks.getCertificateChain(alias);
                    // A missing chain gives an empty array, not null.
                    certificates = new X509Cert[null == chain ? 0 : chain.length];
                    for (int i = 0; i < certificates.length; i++)
                        certificates[i] = new X509Cert(chain[i].getEncoded());
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure from loading, key recovery or certificate encoding is rewrapped with its
            // message, including a wrong password.
            throw new CardException("Cannot read the PKCS#12 key: " + e.getMessage());
        }
        // Reached only when no alias holds a key entry.
        throw new CardException("The PKCS#12 file holds no private key.");
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Cert[] getCertificates() {
        return certificates;
    }
}
