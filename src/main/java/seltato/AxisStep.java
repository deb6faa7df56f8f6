/*
 * Evaluates one location step. It collects the axis nodes around the context node, keeps those
 * that pass the node test, and then filters them through each predicate in turn. For
 * descendant-or-self from the document node, a cached depth-first list can stand in for walking
 * the axis.
 */
package seltato;

import java.text.ParseException;

public class AxisStep extends CompositeExpr {

    private AxisSpecifier axis;
    private Step nodeTest;
    private ComparisonExpr[] predicates;

    public AxisStep(AxisSpecifier axis, Step nodeTest, ComparisonExpr[] predicates) {
        this.axis = axis;
        this.nodeTest = nodeTest;
        this.predicates = predicates;
    }

    public int length() {
        int length = 0;
        length += axis.getWidth() + nodeTest.getCost();
        for (int i = 0; i < predicates.length; i++) {
            length += predicates[i].getStepCount();
        }
        return (length);
    }

    public NodeSet evaluate(EvalContext context, NodeCache cache) throws ParseException {

        // get a nodeset
        NodeSet nodeset = null;
        // The cache is used only when it was built for the very node in context, compared by
        // reference, and the axis is descendant-or-self.
        if (cache != null
                && cache.getDocument() == context.getNode()
                && // cache works only for the actual context document
                axis.getAxisType() == AxisName.DESCENDANT_OR_SELF) {
            NodeSet list = cache.getCachedList("DepthFirstList");
            // The cached list lacks the document itself, which descendant-or-self includes.
            if (list != null) {
                nodeset = new NodeSet();
                nodeset.add(context.getNode());
                nodeset.addAll(list);
            }
        }
        // Walks the axis when there is no cache, when the conditions fail, or when the cache holds
        // no such list.
        if (nodeset == null) {
            nodeset = axis.evaluate(context);
        }

        // apply node test
        nodeset = nodeTest.filter(context, axis.getPrincipalNodeType(), nodeset);
        NodeSet new_nodeset;

        // apply each predicates
        for (int i = 0; i < predicates.length; i++) {
            // Feed each node of nodeset into predicate check
            new_nodeset = new NodeSet();
            // Each predicate sees the size of the set left by the previous predicate. For example,
            // [2][1] first keeps the second node and then the first node of that one-node set.
            int size = nodeset.size();
            Node node;
            // Ascending order if axis is forward
            for (int j = 0; j < size; j++) {
                node = nodeset.get(j);
                // On reverse axes, positions count from the far end. With size 3 on ancestor, j =
                // 0 gets position 3 and j = 2 gets position 1.
                int position = (axis.isForward()) ? (j + 1) : (size - j);
                EvalContext new_context;
                // The here node and the environment carry over unchanged; only the node, size and
                // position are new.
                new_context = new EvalContext(node, size, position, context.getHereNode(), context.getEnvironment());
                if (predicates[i].evaluate(new_context)) {
                    new_nodeset.addUnique(node);
                }
            }
            nodeset = new_nodeset;
        }

        return (nodeset);
    }
}
