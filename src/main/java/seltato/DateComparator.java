package seltato;

import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator {
    /**
     * comparer
     *
     * @param a my object a
     * @param b my object b
     * @return the order of the signing times; -1 if a has no signing time or the objects are no signatures,
     *         1 if only b has no signing time
     */
    public int compare(Object a, Object b) {
        // The ordering is not symmetric: two signatures without signing times both compare as -1,
        // and non-signatures always give -1, so sorting with this comparator may break the
        // Comparator contract.
        if (a instanceof XmlSignature && b instanceof XmlSignature) {
            XmlSignature sigA = (XmlSignature) a;
            XmlSignature sigB = (XmlSignature) b;
            Date timeA = sigA.getSigningTime();
            Date timeB = sigB.getSigningTime();
            if (timeA == null) {
                return -1;
            }
            if (timeB == null) {
                return 1;
            }
            return timeA.compareTo(timeB);
        }
        return -1;
    }

    /**
     * equality test
     *
     * @param obj a object to compare with
     * @return true if equal
     */
    @Override
    public boolean equals(Object obj) {
        // Equality is identity only.
        return obj == this;
    }
}
