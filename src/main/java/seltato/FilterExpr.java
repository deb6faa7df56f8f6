/*
 * Either wraps a primary expression or applies one predicate to the node set that an inner
 * FilterExpr produces. Several predicates nest, so e[p1][p2] filters by p1 first and then filters
 * that result by p2. Each predicate runs with a fresh context per node.
 */
package seltato;

import java.text.ParseException;
import java.util.Iterator;

public class FilterExpr extends CompositeExpr {

    private FilterExpr expr;
    private ComparisonExpr predicate;
    private PrimaryExpr primary;

    public FilterExpr(FilterExpr expr, ComparisonExpr predicate) {
        this.expr = expr;
        this.predicate = predicate;
        add(expr);
        add(predicate);
    }

    public FilterExpr(PrimaryExpr primary) {
        this.primary = primary;
        add(primary);
    }

    public int length() {
        // Predicate form sums the inner length and the predicate's step count; otherwise the
        // primary's length is used.
        return (null == primary) ? (expr.length() + predicate.getStepCount())
                                 : primary.length();
    }

    public Value evaluate(EvalContext context) throws ParseException {
        // The primary form returns the primary's value as it is, whether or not that value is a
        // node set.
        if (null != primary) {
            return primary.evaluate(context);
        }
        Value left = expr.evaluate(context);
        // A predicate applied to a number, string or boolean fails at evaluation time, not at
        // parse time, and reports offset 0.
        if (!(left instanceof NodeSet)) {
            throw new ParseException("FilterExpr operator cannot work, because the " +
                    "type of the left operand is no node set, but " +
                    left.getClass().getName(), 0);
        }
        NodeSet nodeset = (NodeSet) left;
        NodeSet new_nodeset = new NodeSet();
        // The size is fixed before the loop, so every predicate context reports the whole input
        // set as its size.
        int size = nodeset.size();
        for (int j = 0; j < size; j++) {
            Node node = nodeset.get(j);
            EvalContext new_context;
            // Nodes are numbered in document order, so (//a)[2] is the second a.
            new_context = new EvalContext(node, size, j + 1, context.getHereNode(), context.getEnvironment());
            if (predicate.evaluate(new_context)) {
                // addUnique keeps a node only once, even if the input set repeats it.
                new_nodeset.addUnique(node);
            }
        }
        return new_nodeset;
    }
}
