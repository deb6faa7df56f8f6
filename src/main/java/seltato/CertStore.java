/*
 * Keeps CA certificates keyed by issuer request, together with optional issuer version numbers and
 * a map of CRLs, and answers lookups on them. addCaCerts writes into the same map the constructor
 * was given, so callers holding that map see the additions. It also checks revocation reason codes
 * against fixed sets.
 */
package seltato;

import java.util.Iterator;
import java.util.Map;

public class CertStore {

    private Map<CertRequest, X509Cert[]> caCertsByIssuer;
    private MapWrapper<CertRequest, X509Cert[]> caCertsIndex;
    private Map<CertRequest, Integer> issuerVersions;
    private Map<Long, Crl> crlMap;

    public CertStore(Map<CertRequest, X509Cert[]> caCertsOfIssuer, Map<CertRequest, Integer> issuerVersions,
                           Map<Long, Crl> crlMap) {
        // Only the certificate map is required; the version map and CRL map may be null.
        if (null == caCertsOfIssuer) {
            throw new NullPointerException("CaCertsAndInfo constructor caCertsOfIssuer is null.");
        }

        this.caCertsByIssuer = caCertsOfIssuer;
        this.caCertsIndex = new MapWrapper<CertRequest, X509Cert[]>(caCertsOfIssuer);
        this.issuerVersions = issuerVersions;
        this.crlMap = crlMap;
    }

    /**
     * Adds CA certificates that are not self-signed and whose subject has no entry yet.
     * @param newCaCerts - CA certificates to add for the verification.
     */
    public void addCaCerts(X509Cert[] newCaCerts) {
        if (newCaCerts != null) {
            for (int i = 0; i < newCaCerts.length; i++) {
                X509Cert thisCaCert = newCaCerts[i];
                // Self-issued certificates, whose subject equals their issuer, are skipped. Only
                // the first certificate for a subject is stored, as a one-element array keyed by
                // the subject with a null second part.
                if ((!thisCaCert.getSubject().equals(thisCaCert.getIssuerName()))
                      && (this.caCertsByIssuer.get(new CertRequest(thisCaCert.getSubject(), null)) == null)) {
                    this.caCertsByIssuer.put(new CertRequest(thisCaCert.getSubject(), null), new X509Cert[]{thisCaCert});
                }
            }
        }
    }

    public X509Cert[] getCaCerts(CertRequest issuerReq) {
        return this.caCertsByIssuer.get(issuerReq);
    }

    public Integer getIssuerInfo(CertRequest issuerReq) {
        // A missing version map gives null, the same as an unknown issuer.
        return this.issuerVersions == null ? null : this.issuerVersions.get(issuerReq);
    }

    public static boolean isValidReason(int reason) {
        // Accepts 0, 1, 3, 6, 7 and 9 through 25; 2, 4, 5, 8, negatives and anything above 25 give
        // false.
        if ((reason == 0) || (reason == 1) || (reason == 3) || (reason == 6) || (reason == 7) || (reason == 12)
              || (reason == 9) || (reason == 10) || (reason == 11) || (reason == 13) || (reason == 14) || (reason == 15)
              || (reason == 16) || (reason == 17) || (reason == 18) || (reason == 19) || (reason == 20) || (reason == 21)
              || (reason == 22) || (reason == 23) || (reason == 24) || (reason == 25)) {
            return true;
        }
        return false;
    }

    public static boolean isOtherReason(int reason) {
        // Every value except 0 and 1 counts, including negatives and codes that isValidReason
        // rejects.
        if ((reason == 0) || (reason == 1)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints one CRLF-terminated line per stored certificate across all map entries.
        Iterator certsIt = this.caCertsByIssuer.entrySet().iterator();
        StringBuffer text = new StringBuffer();
        while (certsIt.hasNext()) {
            X509Cert[] certs = (X509Cert[]) ((Map.Entry) certsIt.next()).getValue();
            for (int j = 0; j < certs.length; j++) {
                X509Cert cert = certs[j];
                text.append(cert.getSubject().toDisplayString() + " with serialnumber " + cert.getSerialNumber()
                      + " issued by " + cert.getIssuerName().toDisplayString() + ", valid not before " + cert.getNotBefore()
                      + " and not after " + cert.getNotAfter() + "\r\n");
            }
        }
        return text.toString();
    }

}
