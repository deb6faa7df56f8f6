/*
 * Leaf token holding literal text. Its size is the text length, and dump prints the text, preceded
 * by the prefix only when indenting.
 */
package seltato;

public class StringToken extends Expression {

    private String string;

    public StringToken(String string) {
        this.string = string;
    }

    @Override
    public int size() {
        return (string.length());
    }

    public String getText() {
        return (string);
    }

    @Override
    public String dump(String prefix, boolean doIndent) {
        StringBuilder b = new StringBuilder();
        if (doIndent) {
            b.append(prefix);
        }
        b.append(string);
        return b.toString();
    }
}
