/*
 * Node for = and != comparisons. It chains to the left, with an EqualityExpr on the left and a
 * RelationalExpr on the right. The comparison itself is delegated to the left value's compare
 * method.
 */
package seltato;

import java.text.ParseException;

public class EqualityExpr extends CompositeExpr {

    private EqualityExpr left;
    private RelationalExpr right;
    /**
     * True selects "=", false selects "!=". It is package-visible, unlike the operand fields.
     */
    boolean equal;

    public EqualityExpr(EqualityExpr left, RelationalExpr right, boolean equal) {
        this.left = left;
        this.right = right;
        this.equal = equal;

        add(left);
        add(right);
    }

    public EqualityExpr(RelationalExpr right) {
        this.right = right;
        add(this.right);
    }

    public int length() {
        int length = right.length();
        if (null != left) {
            // Adds one for the operator between the operands.
            length += left.length() + 1;
        }
        return (length);
    }

    public Value evaluate(EvalContext context) throws ParseException {
        // The single-operand form passes the relational result through unchanged.
        if (null == left) {
            return right.evaluate(context);
        }
        // operator codes: 9 is "=", 10 is "!="
        return left.evaluate(context).compare(right.evaluate(context), 
                                              equal ? 9 : 10);
    }
}
