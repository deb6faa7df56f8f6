/*
 * Serializable record of a named set operation with child name and value pairs. The kind field
 * indexes NAMES, so 0 is intersect, 1 subtract and 2 union.
 */
package seltato;

import java.io.Serializable;

public class SetOperation implements Serializable {
    private static final long serialVersionUID = 100016L;

    private static final String[] NAMES = {"intersect", "subtract", "union"};

    private int kind;
    private String name;
    private NameValue[] children;

    /**
     * set operation
     *
     * @return intersect, subtract or union
     */
    public String getOperationName() {
        // A kind outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return NAMES[this.kind];
    }

    public String getName() {
        return name;
    }

    /**
     * Child set names and values
     *
     * @return NameValue[]
     */
    public NameValue[] getChildren() {
        return children;
    }

    @Override
    public String toString() {
        // Yields, for example, "union : x" for a union named x.
        return getOperationName() + " : " + getName();
    }
}
