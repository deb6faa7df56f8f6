package seltato;

public class OperatorToken extends CompositeExpr {

    private int code;

    public OperatorToken(int code, String name) {
        this.code = code;
        add(new StringToken(name));
    }

    /**
     * Matches only when the operator starts the text at index 0; indexOf with a start index i is
     * found at position 0 only when i is 0 or less, so any positive i always yields null.
     */
    public static OperatorToken parse(String text, int i) {
        String name;
        int code;
        // "//" must be tested before "/", and "<=" and ">=" before "<" and ">", or the longer
        // operator would be split.
        if (text.indexOf("//", i) == 0) { // Abbreviated path
            name = "//";
            code = 4;
        } else if (text.indexOf("/", i) == 0) { // normal path
            name = "/";
            code = 5;
        } else if (text.indexOf("|", i) == 0) { // union
            name = "|";
            code = 6;
        } else if (text.indexOf("+", i) == 0) { // plus
            name = "+";
            code = 7;
        } else if (text.indexOf("-", i) == 0) { // minus
            name = "-";
            code = 8;
        } else if (text.indexOf("=", i) == 0) { // equals 
            name = "=";
            code = 9;
        } else if (text.indexOf("!=", i) == 0) { // ne
            name = "!=";
            code = 10;
        } else if (text.indexOf("<=", i) == 0) { // LE
            name = "<=";
            // Relational codes 0 to 3 and equality codes 9 and 10 are the values passed to
            // Value.compare.
            code = 2;
        } else if (text.indexOf("<", i) == 0) { // LT
            name = "<";
            code = 0;
        } else if (text.indexOf(">=", i) == 0) { // GE
            name = ">=";
            code = 3;
        } else if (text.indexOf(">", i) == 0) { // GT
            name = ">";
            code = 1;
        } else if (text.indexOf("*", i) == 0) { // mult
            name = "*";
            code = 11;
        } else if (text.indexOf("and", i) == 0) { // AND
            name = "and";
            code = 12;
        } else if (text.indexOf("or", i) == 0) { // or
            name = "or";
            code = 13;
        } else if (text.indexOf("mod", i) == 0) { // mod
            name = "mod";
            code = 14;
        } else if (text.indexOf("div", i) == 0) { // DIV
            name = "div";
            code = 15;
        } else {
            // Null means no operator starts at the given position.
            return null;
        }
        return new OperatorToken(code, name);
    }

    public int getCode() {
        return code;
    }
}
