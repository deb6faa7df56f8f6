/*
 * Builds an axis step from an abbreviated token: "." maps to the self axis and any other text to
 * parent, with a node() test and no predicates.
 */
package seltato;

import java.text.ParseException;

public class AbbreviatedStep extends AxisStep {

    private StringToken abbrev;

    public AbbreviatedStep(StringToken abbrev) throws ParseException {
        super(new AxisSpecifier(new AxisName(abbrev.getText().equals(".") ? "self" : "parent")),
               new Step(new NodeTypeTest("node"), null),
               new ComparisonExpr[0]);
        this.abbrev = abbrev;
    }

    @Override
    public int length() {
        return 1;
    }
}
