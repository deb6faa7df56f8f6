package seltato;

import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator {
    /**
     * comparer
     *
     * @param a my object a
     * @param b my object b
     * @return the order of the signing times, signatures without signing time first; 0 for two
     *         signatures without signing time or for objects that are no signatures
     */
    public int compare(Object a, Object b) {
        if (a instanceof XmlSignature && b instanceof XmlSignature) {
            XmlSignature sigA = (XmlSignature) a;
            XmlSignature sigB = (XmlSignature) b;
            Date timeA = sigA.getSigningTime();
            Date timeB = sigB.getSigningTime();
            if (timeA == null) {
                return timeB == null ? 0 : -1;
            }
            if (timeB == null) {
                return 1;
            }
            return timeA.compareTo(timeB);
        }
        return 0;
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
