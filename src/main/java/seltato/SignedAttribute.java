package seltato;

/**
 * A CMS Attribute: SEQUENCE { attrType OID, attrValues SET OF value }.
 */
public class SignedAttribute extends DerSequence {

    public SignedAttribute(Oid type, DerSequence valueSet)
    {
        super(true);
        // The order is fixed: get(0) is read back as the type and get(1) as the values.
        add(type);
        add(valueSet);
    }

    public Oid getOid()
    {
        return (Oid) get(0);
    }

    /**
     * @return the SET of attribute values
     */
    public RevocationInfo getValue()
    {
        return get(1);
    }

    /**
     * @return per value the encoding of the type followed by the encoding of the value
     * (the input of an ATSHashIndexV3 value hash)
     */
    public byte[][] getEncodedValues()
    {
        DerSequence values = (DerSequence) getValue();
        byte[] type = getOid().getEncoded();
        // There is one entry per value, and the array is empty for an empty set. For example, a
        // 10-byte type encoding and a 30-byte value give a 40-byte entry.
        byte[][] result = new byte[values.size()][];
        for (int i = 0; i < result.length; i++) {
            byte[] value = values.get(i).getEncoded();
            result[i] = new byte[type.length + value.length];
            System.arraycopy(type, 0, result[i], 0, type.length);
            System.arraycopy(value, 0, result[i], type.length, value.length);
        }
        return result;
    }
}
