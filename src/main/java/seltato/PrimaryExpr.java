package seltato;

import java.text.ParseException;

/**
 * PrimaryExpr
 * Inner node of a parse tree for an XPath expression. 
 * A PrimaryExpr node holds exactly one child, which is a UnitExpr leaf, StringLiteral leaf,
 * NumberLiteral leaf, group OrExpr or FunctionCall inner node. 
 */
public class PrimaryExpr extends CompositeExpr {

    private UnitExpr variable;
    private StringLiteral function;
    private NumberLiteral group;
    private OrExpr union;
    private FunctionCall path;

    public PrimaryExpr(UnitExpr variable) {
        this.variable = variable;
        add(variable);
    }

    public PrimaryExpr(StringLiteral function) {
        this.function = function;
        add(function);
    }

    public PrimaryExpr(NumberLiteral group) {
        this.group = group;
        add(group);
    }

    public PrimaryExpr(OrExpr union) {
        this.union = union;
        add(union);
    }

    public PrimaryExpr(FunctionCall path) {
        this.path = path;
        add(path);
    }

    /**
     * Returns one of several unrelated measures depending on which child is set; only one child
     * field is ever non-null, as each constructor sets exactly one.
     */
    public int depth() {
        if (null != variable) {
            return variable.getKind();
        }
        if (null != function) {
            return function.getKind();
        }
        if (null != group) {
            return group.getKind();
        }
        if (null != union) {
            return union.getStepCount() + 2;
        }
        return path.textLength();
    }

    public Value evaluate(EvalContext context) throws ParseException {
        if (null != variable) {
            // Variable references parse but always fail at evaluation, with error offset 0.
            throw new ParseException("No support for variables.", 0);
        }
        if (null != function) {
            return function.getValue();
        }
        if (null != group) {
            return group.getNumber();
        }
        if (null != union) {
            return union.evaluate(context);
        }
        // Falls through to the function call; reaching here with every field null would throw a
        // NullPointerException.
        return path.evaluate(context);
    }
}
