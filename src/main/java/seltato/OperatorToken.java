/*
 * Recognises operator text at a given index and wraps it with a numeric code, keeping the text as
 * a StringToken child. The codes match the values EqualityExpr passes to compare: 9 for "=" and 10
 * for "!=".
 */
package seltato;

public class OperatorToken extends CompositeExpr {

    private int code;

    public OperatorToken(int code, String name) {
        this.code = code;
        add(new StringToken(name));
    }

    /**
     * Recognises the operator that starts at index i of the text, or returns null.
     */
    public static OperatorToken parse(String text, int i) {
        String name;
        int code;
        // The order of tests matters. Two-character forms are tried before their one-character
        // prefixes, so "//" wins over "/" and "<=" yields code 2 rather than code 0 for "<".
        if (text.startsWith("//", i)) { // Abbreviated path
            name = "//";
            code = 4;
        } else if (text.startsWith("/", i)) { // normal path
            name = "/";
            code = 5;
        } else if (text.startsWith("|", i)) { // union
            name = "|";
            code = 6;
        } else if (text.startsWith("+", i)) { // plus
            name = "+";
            code = 7;
        } else if (text.startsWith("-", i)) { // minus
            name = "-";
            code = 8;
        } else if (text.startsWith("=", i)) { // equals 
            name = "=";
            code = 9;
        } else if (text.startsWith("!=", i)) { // ne
            name = "!=";
            code = 10;
        } else if (text.startsWith("<=", i)) { // LE
            name = "<=";
            code = 2;
        } else if (text.startsWith("<", i)) { // LT
            name = "<";
            code = 0;
        } else if (text.startsWith(">=", i)) { // GE
            name = ">=";
            code = 3;
        } else if (text.startsWith(">", i)) { // GT
            name = ">";
            code = 1;
        } else if (text.startsWith("*", i)) { // mult
            name = "*";
            code = 11;
        } else if (text.startsWith("and", i)) { // AND
            name = "and";
            code = 12;
        } else if (text.startsWith("or", i)) { // or
            name = "or";
            code = 13;
        } else if (text.startsWith("mod", i)) { // mod
            name = "mod";
            // 14 is div and 15 mod, as MultiplicativeExpr evaluates them.
            code = 15;
        } else if (text.startsWith("div", i)) { // DIV
            name = "div";
            code = 14;
        } else {
            // Any text at i that does not begin with one of these operators, including whitespace
            // or a digit, yields null.
            return null;
        }
        return new OperatorToken(code, name);
    }

    /**
     * Numeric operator id set by parse; for example, "<" gives 0, ">" gives 1 and "*" gives 11.
     */
    public int getCode() {
        return code;
    }
}
