package seltato;

public class AxisSpecifier extends CompositeExpr {

    private AxisName axis;

    public AxisSpecifier(AxisName axis) {
        this.axis = axis;
    }

    /**
     * Always 2, the width of the "::" separator; AxisTypeSpecifier overrides this.
     */
    public int getWidth() {
        return 2;
    }

    public int getAxisType() {
        return axis.getCode();
    }

    /**
     * The principal node type of the axis: attribute 1, namespace 2, and element 3 for every other axis.
     */
    public int getPrincipalNodeType() {
        switch (getAxisType()) {
            case AxisName.ATTRIBUTE: {
                return 1;
            } // Attributes are first.
            case AxisName.NAMESPACE: {
                return 2;
            } // namespace second
            // elements and text are third. 
            default: {
                return 3;
            }
        }
    }

    public NodeSet evaluate(EvalContext context) {
        return context.getNode().getAxis(getAxisType());
    }

    /**
     * Only ancestor, ancestor-or-self, preceding and preceding-sibling are reverse; every other
     * axis, including parent and self, counts as forward.
     */
    public boolean isForward() {
        switch (getAxisType()) {
            case AxisName.ANCESTOR:
            case AxisName.ANCESTOR_OR_SELF:
            case AxisName.PRECEDING:
            case AxisName.PRECEDING_SIBLING: {
                return false;
            }
            default: {
                return true;
            }
        }
    }
}
