package seltato;

import java.util.ArrayList;

/**
 * The certificates (X.509 and attribute certificates) of a SignedData.
 */
public class CertificateCollection {
    private final ArrayList<Certificate> certificates = new ArrayList<Certificate>();

    /**
     * Package-private, so code outside seltato can only read. Adding order is kept, and duplicates
     * are not removed.
     */
    void add(Certificate cert)
    {
        certificates.add(cert);
    }

    public int size()
    {
        return certificates.size();
    }

    public Certificate get(int index)
    {
        return certificates.get(index);
    }
}
