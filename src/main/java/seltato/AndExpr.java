/*
 * Node for logical and. Chains nest to the left, so a and b and c becomes ((a and b) and c), with
 * EqualityExpr operands on the right.
 */
package seltato;

import java.text.ParseException;

public class AndExpr extends CompositeExpr {

    private AndExpr left;
    private EqualityExpr right;

    public AndExpr(AndExpr left, EqualityExpr right) {
        this.left = left;
        this.right = right;

        add(left);
        add(right);
    }

    public AndExpr(EqualityExpr right) {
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
        if (null == left) {
            return right.evaluate(context);
        }
        // Both sides are always evaluated, with no short-circuit. A right side that throws
        // therefore fails the whole expression even when the left side is false.
        boolean one = left.evaluate(context).asBoolean().booleanValue();
        boolean other = right.evaluate(context).asBoolean().booleanValue();

        return new BooleanValue(one && other);
    }
}
