/*
 * Node for relational comparisons. It is a left-nested chain with AdditiveExpr operands, and each
 * comparison goes through Value.compare with the stored operator code.
 */
package seltato;

import java.text.ParseException;

public class RelationalExpr extends CompositeExpr {

    private RelationalExpr left;
    private AdditiveExpr right;
    /**
     * Operator code handed to compare unchanged; it is package-visible.
     */
    int operator;

    public RelationalExpr(RelationalExpr left, AdditiveExpr right, int operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;

        add(left);
        add(right);
    }

    public RelationalExpr(AdditiveExpr right) {
        this.right = right;
        add(this.right);
    }

    public int length() {
        int length = right.length();
        if (left != null) {
            // Adds one for the operator between the operands.
            length += left.length() + 1;
        }
        return (length);
    }

    public Value evaluate(EvalContext context) throws ParseException {
        // The single-operand form returns the additive value as it is.
        if (null == left) {
            return right.evaluate(context);
        }
        return left.evaluate(context).compare(right.evaluate(context), operator);
    }
}
