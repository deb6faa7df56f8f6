package seltato;

/**
 * QNameTest
 * Node of a parse tree for an XPath expression representing a qualified name.
 */
public class QNameTest extends CompositeExpr {
    private String prefix;
    private String localName;

    /**
     * Prefixed form: the children are prefix, a ":" token and local name, in that order.
     */
    public QNameTest(NamespacePrefix prefix, NamespacePrefix localName) {
        this.prefix = prefix.getName();
        this.localName = localName.getName();
        add(prefix);
        add(new StringToken(":"));
        add(localName);
    }

    /**
     * Unprefixed form leaves the prefix null, so getPrefix returns null for it.
     */
    public QNameTest(NamespacePrefix localName) {
        this.localName = localName.getName();
        add(localName);
    }

    public String getLocalName() {
        return localName;
    }

    public String getPrefix() {
        return prefix;
    }
}
