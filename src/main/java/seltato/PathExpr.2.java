package seltato;

import java.text.ParseException;

public class PathExpr extends NodeSetExpression {

    private StepExpr path;
    private boolean includeParent;

    public PathExpr(StepExpr path, boolean includeParent) {
        this.path = path;
        this.includeParent = includeParent;
    }

    @Override
    public int getPriority() {
        // A bare root path counts 1; otherwise the leading slash adds 1 to the step length.
        return (path == null) ? 1 : (path.getPriority() + 1);
    }

    @Override
    public NodeSet evaluate(EvalContext context, NodeCache cache) throws ParseException {
        NodeSet nodeset;
        if (null == path) {
            Document document = context.getNode().getDocument();
            nodeset = new NodeSet();
            nodeset.addUnique(document);
            // includeParent adds every descendant of the document after the document itself.
            if (includeParent) {
                nodeset.addAll(document.getAllDescendants());
            }
        } else {
            // Mutates the caller's context: node, size and position are overwritten before the
            // relative steps run from the document root.
            context.setNode(context.getNode().getDocument());
            // The root node is the only node in the node set for
            // interpretation starting at the path step.
            context.setSize(1);
            context.setPosition(1);
            nodeset = path.evaluate(context, cache);
        }
        return nodeset;
    }
}
