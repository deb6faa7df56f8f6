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
    private StringLiteral literal;
    private NumberLiteral number;
    private OrExpr group;
    private FunctionCall functionCall;

    public PrimaryExpr(UnitExpr variable) {
        this.variable = variable;
        add(variable);
    }

    public PrimaryExpr(StringLiteral literal) {
        this.literal = literal;
        add(literal);
    }

    public PrimaryExpr(NumberLiteral number) {
        this.number = number;
        add(number);
    }

    public PrimaryExpr(OrExpr group) {
        this.group = group;
        add(group);
    }

    public PrimaryExpr(FunctionCall functionCall) {
        this.functionCall = functionCall;
        add(functionCall);
    }

    /**
     * Returns the length of the child that is set; only one child
     * field is ever non-null, as each constructor sets exactly one.
     */
    public int length() {
        if (null != variable) {
            return variable.length();
        }
        if (null != literal) {
            return literal.length();
        }
        if (null != number) {
            return number.length();
        }
        if (null != group) {
            return group.getStepCount() + 2;
        }
        return functionCall.textLength();
    }

    public Value evaluate(EvalContext context) throws ParseException {
        if (null != variable) {
            // Variable references parse but always fail at evaluation, with error offset 0.
            throw new ParseException("No support for variables.", 0);
        }
        if (null != literal) {
            return literal.getValue();
        }
        if (null != number) {
            return number.getNumber();
        }
        if (null != group) {
            return group.evaluate(context);
        }
        // Falls through to the function call; reaching here with every field null would throw a
        // NullPointerException.
        return functionCall.evaluate(context);
    }
}
