/*
 * Evaluates a relative path of steps. The prefix path is evaluated first, the last step is then
 * applied from each node in its result, and the per-node results are merged into one set.
 */
package seltato;

import java.text.ParseException;
import java.util.Iterator;

public class StepExpr extends NodeSetExpression {

    private StepExpr prefix;
    private AxisStep step;

    public StepExpr(StepExpr prefix, AxisStep step) {
        this.prefix = prefix;
        this.step = step;
    }

    public StepExpr(AxisStep step) {
        this.step = step;
    }

    @Override
    public int getPriority() {
        if (null != prefix) {
            // Adds one per step separator. For example, a prefix of priority 3 and a step of
            // length 2 give 6.
            return prefix.getPriority() + step.length() + 1;
        }
        return step.length();
    }

    @Override
    public NodeSet evaluate(EvalContext context, NodeCache cache) throws ParseException {
        if (null == prefix) {
            return step.evaluate(context, cache);
        }
        NodeSet nodeset = new NodeSet();
        // The prefix goes through the one-argument evaluate, so the cache argument reaches only
        // the final step of the path.
        NodeSet context_nodeset = prefix.evaluate(context);
        // Each node of the prefix result becomes a context of size 1 and position 1; results are
        // merged with addAll, which drops duplicates.
        for (Iterator iterator = context_nodeset.iterator(); iterator.hasNext(); ) {
            Node node = (Node) iterator.next();
            EvalContext new_context;
            new_context = new EvalContext(node, 1, 1, context.getHereNode(), context.getEnvironment());
            nodeset.addAll(step.evaluate(new_context, cache));
        }

        return nodeset;
    }
}
