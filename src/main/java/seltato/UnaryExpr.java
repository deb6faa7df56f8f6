/*
 * Node for unary minus. Each minus sign nests one more UnaryExpr, so --x negates twice, and the
 * innermost form wraps a union expression.
 */
package seltato;

import java.text.ParseException;

public class UnaryExpr extends CompositeExpr {

    private UnaryExpr operand;
    private UnionExpr value;

    public UnaryExpr(UnaryExpr operand) {
        this.operand = operand;
        add(operand);
    }

    public UnaryExpr(UnionExpr value) {
        this.value = value;
        add(value);
    }

    public int length() {
        // Each minus sign adds one to the inner length.
        return null == value ? 1 + operand.length() : value.getSize();
    }

    public Value evaluate(EvalContext context) throws ParseException {
        if (null != value) {
            return value.evaluate(context);
        }
        NumberValue number = operand.evaluate(context).asNumber();
        // Negation is computed as zero minus the number; for example, an operand of 3 gives 0 - 3
        // = -3.
        return new NumberValue(0L).subtract(number);
    }
}
