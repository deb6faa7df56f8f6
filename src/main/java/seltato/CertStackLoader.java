/*
 * Reads a packaged archive of trust anchors, from a supplied JAR or else as a classpath resource,
 * and turns its trusted certificates into a CertStore. loadCertStack matches each certificate to
 * its CA by CA id and skips certificates that have no CA or no certificate class. It indexes the
 * rest through addTrustedCertificate and records each one's class and any parsed auth info under a
 * request built from the name getIssuer returns, with no key id. Auth info collects in caInfos
 * across calls and is read through getTrustCenters. A missing or unreadable archive yields an
 * empty store instead of an exception.
 */
package seltato;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class CertStackLoader {

    /**
     * Null means the archive entry is read as a classpath resource instead.
     */
    private JarArchive archive;
    /**
     * Filled by loadCertStack and never cleared, so entries from earlier loads stay;
     * getTrustCenters returns this table itself.
     */
    private Hashtable<CertRequest, TrustCenterAuthInfo> caInfos = new Hashtable<CertRequest, TrustCenterAuthInfo>();
    private Hashtable<CertRequest, CertClassEntry> certClassMap = new Hashtable<CertRequest, CertClassEntry>();
    
    public CertStackLoader(JarArchive archive) {
        this.archive = archive;
    }

    public Hashtable<CertRequest, TrustCenterAuthInfo> getTrustCenters() {
        return caInfos;
    }

    /**
     * Reads the same entry name from the archive or from resources; a missing entry reaches
     * loadCertStack as null and gives an empty store.
     */
    public CertStore loadCertStore() {

        byte[] certStackData;
        if (archive == null) {
            certStackData = FileBytesReader.readResource("certStack.zip");
        } else {
            certStackData = archive.getEntryData("certStack.zip");
        }

        return loadCertStack(certStackData, "in repository");
    }

    /**
     * msg only finishes the log lines, e.g. "Found 3 trustcenters in repository.".
     */
    public CertStore loadCertStack(byte[] certStackData, String msg) {
        Hashtable<CertRequest, X509Cert[]> certTable = new Hashtable<CertRequest, X509Cert[]>();
        Hashtable<CertRequest, Integer> certClasses = new Hashtable<CertRequest, Integer>();

        TrustedCa[] trustedCas = null;
        TrustedCertEntry[] trustedStaticServerCerts = null;

        if (null == certStackData) {
            Log.info("certStack.zip not found in resource JAR.");
            return new CertStore(certTable, certClasses, null);
        } else {
            try {
                CertStackArchive certZip = new CertStackArchive(certStackData);
                trustedCas = certZip.getTrustedCas();
                trustedStaticServerCerts = certZip.getTrustedCerts();
            } catch (Exception e) {
                Log.logException(e);
                Log.info("Error: Cannot read cert stack: " + e);
                return new CertStore(certTable, certClasses, null);
            }
        }

        // Indexing CAs by id lets each certificate's CA id resolve in one lookup; a later CA with
        // the same id replaces the earlier one.
        Map<String, TrustedCa> trustedCaMap = new HashMap<String, TrustedCa>();

        int length = trustedCas == null ? 0 : trustedCas.length;
        Log.info("Found " + length + " trustcenters " + msg + ".");
        for (int i = 0; i < length; ++i) {
            TrustedCa trustCenterInfo = trustedCas[i];
            trustedCaMap.put(trustCenterInfo.getId(), trustCenterInfo);
        }

        length = trustedStaticServerCerts == null ? 0 : trustedStaticServerCerts.length;
        Log.info("Found " + length + " trusted certificates " + msg + ".");

        X509Cert c;
        byte[] derCertData = null;

        for (int i = 0; i < length; ++i) {
            try {
                derCertData = trustedStaticServerCerts[i].getCertData();
                // The true flag marks trusted input, which X509Cert keeps only if the certificate
                // passes its CA check.
                c = new X509Cert(derCertData, true); // throws IOException    

                TrustedCa trustCenter = trustedCaMap.get(trustedStaticServerCerts[i].getCaId());
                if (null == trustCenter) {
                    Log.warn("No TrustedCA found for for certificate issuer '" + c.getIssuer().getDisplayName() + "'. Will not trust certificate.");
                    continue;
                }

                Long class_ = trustCenter.getCertificateClass();
                if (null == class_) {
                    Log.warn("No certificate class submitted for certificate issuer '" + c.getIssuer().getDisplayName() + "'. CA-ID= " + trustCenter.getId() + ". Will not trust certificate.");
                    continue;
                }

                // Narrowing from long, so a class outside the int range wraps.
                Integer certClass = new Integer(class_.intValue());

                // Null override, timestamp and minimum key length clear any earlier values on the
                // certificate; a CardException lands in the catch below and skips only this
                // certificate.
                addTrustedCertificate(certTable, c, null, null, null); // throws CardException

                // addTrustedCertificate always files a (getIssuer(), null) entry, so class and
                // auth info are found with the same request.
                CertRequest req = new CertRequest(c.getIssuer(), null);
                certClasses.put(req, certClass);
                String authInfo = trustCenter.getAuthInfo();
                if (authInfo != null) {
                    TrustCenterAuthInfo trustCenterAuthInfo = new TrustCenterAuthInfo();
                    trustCenterAuthInfo.parse(authInfo);
                    caInfos.put(req, trustCenterAuthInfo);
                }

            } catch (Exception e) {
                // Logs the SHA-256 of the bytes in derCertData to identify the entry, then goes on
                // with the next certificate.
                Log.error("Error with trusted certificate " + i + ": " + e.getMessage());
                if (null != derCertData) {
                    Sha256 certDataHasher = new Sha256();
                    certDataHasher.update(derCertData);
                    Log.error("SHA256 of the erroneous certificate: " + HexUtil.toHex(certDataHasher.digest()));
                }
                Log.logException(e);
            }
        }
        return new CertStore(certTable, certClasses, null);
    }

    /**
     * Stamps the three settings on c, then files it under several requests so it can be found by
     * subject key id, by issuer name plus serial number, and by name alone. More than one subject
     * key id extension is rejected, and any failure while building keys is logged and rethrown as
     * CardException.
     */
    public static void addTrustedCertificate(Hashtable<CertRequest, X509Cert[]> certStore, X509Cert c, Integer pathLenOverride, Date certificateClassTimestamp, Integer setMinKeyLen) throws CardException {
        c.setPathLenOverride(pathLenOverride);
        c.setCertificateClassTimestamp(certificateClassTimestamp);
        c.setMinKeyLength(setMinKeyLen);

        Attribute[] attr = c.findExtensions(new Oid(Oid.SUBJECT_KEY_IDENTIFIER));

        if (null != attr && attr.length != 1) {
            throw new CardException("Trusted cert contains several subjectKeyID extensions.");
        }

        try {
            // The key id comes from the single SKI extension; without one it is null, which
            // already makes this the name-only key.
            CertRequest request = new CertRequest(c.getIssuer(), attr != null ? ((SubjectKeyIdExtension) attr[0]).getKeyId() : null);
            addCertificateEntry(certStore, request, c);

            // Here the name comes from getIssuerName, with the serial's two's-complement bytes
            // from BigInteger.toByteArray.
            request = new CertRequest(c.getIssuerName(), c.getSerialNumber().toByteArray());
            addCertificateEntry(certStore, request, c);

            // The name-only entry is added separately only when an SKI exists, because otherwise
            // the first request already is that key and the certificate would be filed twice.
            if (attr != null) {
                addCertificateEntry(certStore, new CertRequest(c.getIssuer(), null), c);
            }
        } catch (Exception e) {
            Log.logException(e);
            throw new CardException("Cannot put trusted certificate into list: " + e.toString());
        }
    }

    /**
     * Prepends c to the array held for request, newest first: [A, B] becomes [c, A, B], and a
     * missing entry gives [c]. Duplicates are not filtered.
     */
    private static void addCertificateEntry(Hashtable<CertRequest, X509Cert[]> certStore, CertRequest request, X509Cert c) {
        X509Cert[] old = certStore.get(request);

        int length = 1;
        if (null != old) {
            length = old.length + 1;
        }

        X509Cert[] trustedCerts = new X509Cert[length];
        if (null != old) {
            System.arraycopy(old, 0, trustedCerts, 1, length - 1);
        }

        trustedCerts[0] = c;
        certStore.put(request, trustedCerts);
    }
}
