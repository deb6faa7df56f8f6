/*
 * A SET of AlgorithmIdentifier nodes; when parsed, each element is wrapped and the source encoding
 * is kept.
 */
package seltato;

import java.text.ParseException;

/**
 * The digestAlgorithms SET of a SignedData.
 */
public class DigestAlgorithmSet extends DerSequence {

    public DigestAlgorithmSet()
    {
        super(false);
    }

    DigestAlgorithmSet(DerSequence set)
        throws ParseException
    {
        super(false);
        for (int i = 0; i < set.size(); i++)
            add(new AlgorithmIdentifier((DerSequence) set.get(i)));
        // This is set after the loop because add clears encoded, so re-encoding returns the parsed
        // bytes instead of a sorted rebuild.
        encoded = set.getEncoded();
    }

    public AlgorithmIdentifier get(int index)
    {
        return (AlgorithmIdentifier) super.get(index);
    }
}
