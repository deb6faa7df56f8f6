/*
 * Builds a signed attribute from a dotted OID string and a text value, which becomes the single
 * element of the attribute's value set. The OID content bytes are encoded here from the dotted
 * form.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * An attribute whose type is given in dotted form and whose value is a UTF8String.
 */
public class NameValueAttribute extends SignedAttribute {

    public NameValueAttribute(String name, String value)
    {
        super(oid(name), valueSet(value));
    }

    private static DerSequence valueSet(String value)
    {
        DerSequence set = new DerSequence(false);
        set.add(new DerString(value));
        return set;
    }

    private static Oid oid(String dotted)
    {
        // The first two arcs merge into one value, 40 × first + second, and every arc is then
        // written in base 128 with the high bit set on all but its last byte. For example,
        // "1.2.840" gives 0x2A and then 0x86 0x48, while an arc of 0 still takes one byte.
        String[] arcs = dotted.trim().split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            BigInteger v = new BigInteger(arcs[i]);
            if (1 == i)
                v = v.add(BigInteger.valueOf(40L * Integer.parseInt(arcs[0])));
            for (int k = Math.max(1, (v.bitLength() + 6) / 7) - 1; k >= 0; k--)
                out.write(v.shiftRight(7 * k).intValue() & 0x7F | (k > 0 ? 0x80 : 0));
        }
        return new Oid(out.toByteArray());
    }
}
