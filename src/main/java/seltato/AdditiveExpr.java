/*
 * Node for addition and subtraction. A chain such as a - b + c nests as ((a - b) + c), because the
 * left operand is another AdditiveExpr and the right is a MultiplicativeExpr.
 */
package seltato;

import java.text.ParseException;

public class AdditiveExpr extends CompositeExpr {

    private AdditiveExpr left;
    private MultiplicativeExpr right;
    private boolean add;

    public AdditiveExpr(AdditiveExpr left, MultiplicativeExpr right, boolean add) {
        this.left = left;
        this.right = right;
        this.add = add;

        add(left);
        add(right);
    }

    public AdditiveExpr(MultiplicativeExpr right) {
        this.right = right;
        add(this.right);
    }

    public int length() {
        int length = right.getSize();
        if (null != left) {
            // Adds one for the operator sign between the two operands.
            length += left.length() + 1;
        }
        return (length);
    }

    public Value evaluate(EvalContext context) throws ParseException {
        // The single-operand form returns its operand's value unconverted.
        if (null == left) {
            return right.evaluate(context);
        }
        // Both operands are converted to numbers first, so a node set or string operand goes
        // through asNumber before the arithmetic.
        NumberValue one = left.evaluate(context).asNumber();
        NumberValue other = right.evaluate(context).asNumber();
        return add ? one.add(other) : one.subtract(other);
    }
}
