package seltato;

import java.text.ParseException;

/**
 * The signed or unsigned attributes of a SignerInfo: a SET OF Attribute, written in DER order.
 */
public class SignedAttributes extends DerSequence {

    public SignedAttributes()
    {
        super(false);
    }

    /**
     * Read the attributes of a [0] or [1] IMPLICIT tagged SET; the original encoding is kept.
     * An archive-time-stamp-v3 attribute becomes an ArchiveTimeStampV3 that knows its position.
     */
    SignedAttributes(TaggedObject tagged)
        throws ParseException
    {
        super(false);
        // 17 is the universal ASN.1 SET tag.
        DerSequence set = (DerSequence) tagged.getContentAs(17);
        for (int i = 0; i < set.size(); i++) {
            DerSequence attr = (DerSequence) set.get(i);
            Oid type = (Oid) attr.get(0);
            DerSequence values = (DerSequence) attr.get(1);
            if (type.matches(Oid.ARCHIVE_TIME_STAMP_V3))
                add(new ArchiveTimeStampV3(values, i));
            else
                add(new SignedAttribute(type, values));
        }
        // The bytes are kept as received, so the digest over the signed attributes matches what
        // the signer hashed. A re-encoding could differ.
        encoded = set.getEncoded();
    }

    public SignedAttribute get(int index)
    {
        return (SignedAttribute) super.get(index);
    }

    /**
     * @return the first attribute of the given type; null if there is none
     */
    SignedAttribute find(byte[] type)
    {
        // Only the first match is returned; later attributes of the same type are ignored.
        for (int i = 0; i < size(); i++)
            if (get(i).getOid().matches(type))
                return get(i);
        return null;
    }
}
