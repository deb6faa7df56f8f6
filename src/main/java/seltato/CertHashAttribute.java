/*
 * Holds an attribute's OID, criticality and value, and reads the value as a PolicyInformation on
 * request.
 */
package seltato;

import java.text.ParseException;

/**
 * An attribute whose value is a PolicyInformation.
 */
public class CertHashAttribute extends Attribute {

    public CertHashAttribute(Oid oid, boolean critical, RevocationInfo value)
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    public PolicyInformation getPolicyInfo()
        throws ParseException
    {
        // The value must be a DerSequence, or the cast throws ClassCastException.
        return new PolicyInformation((DerSequence) value);
    }
}
