package seltato;

import java.math.BigInteger;

/**
 * IssuerAndSerialNumber: the issuer name and serial number that identify a certificate.
 */
public class X500Name extends DerSequence {

    public X500Name(Name issuer, BigInteger serial)
    {
        super(true);
        // Issuer before serial: the order IssuerAndSerialNumber requires.
        add(issuer);
        add(new DerInteger(serial));
    }
}
