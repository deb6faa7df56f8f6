/*
 * Maps an XPath axis name to an integer code and keeps the name's length as its size. The
 * constants run consecutively from ANCESTOR = 1 to SELF = 13 in alphabetical order of the names.
 * AxisSpecifier and its subclasses switch on these codes to choose axis direction and principal
 * node type.
 */
package seltato;

import java.text.ParseException;

public class AxisName extends CompositeExpr {
    public static final int ANCESTOR = 1;
    public static final int ANCESTOR_OR_SELF = ANCESTOR + 1;
    public static final int ATTRIBUTE = ANCESTOR + 2;
    public static final int CHILD = ANCESTOR + 3;
    public static final int DESCENDANT = ANCESTOR + 4;
    public static final int DESCENDANT_OR_SELF = ANCESTOR + 5;
    public static final int FOLLOWING = ANCESTOR + 6;
    public static final int FOLLOWING_SIBLING = ANCESTOR + 7;
    public static final int NAMESPACE = ANCESTOR + 8;
    public static final int PARENT = ANCESTOR + 9;
    public static final int PRECEDING = ANCESTOR + 10;
    public static final int PRECEDING_SIBLING = ANCESTOR + 11;
    public static final int SELF = ANCESTOR + 12;

    private int code;
    /**
     * Length of the axis name text, for example 16 for "ancestor-or-self". size returns it.
     */
    private int nameLength;

    /**
     * Matching is exact and case-sensitive, so "Child" or " child" reaches the exception.
     */
    public AxisName(String name) throws ParseException {
        nameLength = name.length();
        if (name.equals("ancestor")) {
            code = ANCESTOR;
        } else if (name.equals("ancestor-or-self")) {
            code = ANCESTOR_OR_SELF;
        } else if (name.equals("attribute")) {
            code = ATTRIBUTE;
        } else if (name.equals("child")) {
            code = CHILD;
        } else if (name.equals("descendant")) {
            code = DESCENDANT;
        } else if (name.equals("descendant-or-self")) {
            code = DESCENDANT_OR_SELF;
        } else if (name.equals("following")) {
            code = FOLLOWING;
        } else if (name.equals("following-sibling")) {
            code = FOLLOWING_SIBLING;
        } else if (name.equals("namespace")) {
            code = NAMESPACE;
        } else if (name.equals("parent")) {
            code = PARENT;
        } else if (name.equals("preceding")) {
            code = PRECEDING;
        } else if (name.equals("preceding-sibling")) {
            code = PRECEDING_SIBLING;
        } else if (name.equals("self")) {
            code = SELF;
        } else {
            // The error offset is always 0, so the exception does not locate the name within the
            // expression.
            throw new ParseException("Unknown axis name " + name, 0);
        }
    }

    public int getCode() {
        return code;
    }

    @Override
    public int size() {
        return nameLength;
    }
}
