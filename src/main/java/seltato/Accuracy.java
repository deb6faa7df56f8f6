/*
 * Decodes a timestamp Accuracy SEQUENCE into seconds, millis and micros, and keeps the sequence's
 * own encoding as the value's DER form. Any field missing from the sequence stays 0, and
 * formatValue prints it that way.
 */
package seltato;

/**
 * The Accuracy of a TSTInfo: seconds, [0] millis and [1] micros, each optional.
 */
public class Accuracy extends RevocationInfo {
    private int seconds;
    private int millis;
    private int micros;

    public Accuracy(DerSequence seq)
    {
        for (int i = 0; i < seq.size(); i++) {
            // The only untagged element is the INTEGER of seconds.
            if (seq.get(i) instanceof DerInteger)
                seconds = ((DerInteger) seq.get(i)).getValue().intValue();
            else {
                TaggedObject t = (TaggedObject) seq.get(i);
                // getContentAs(2) reads the implicitly tagged content as an INTEGER. Tag 0 is
                // millis, and any other tag number is taken as micros.
                int value = ((DerInteger) t.getContentAs(2)).getValue().intValue();
                if (0 == t.getTagNo())
                    millis = value;
                else
                    micros = value;
            }
        }
        encoded = seq.getEncoded();
    }

    @Override
    public byte[] getDerEncoded()
    {
        return encoded;
    }

    @Override
    public String formatValue(String indent, boolean withValueTag)
    {
        return seconds + " s " + millis + " ms " + micros + " us";
    }
}
