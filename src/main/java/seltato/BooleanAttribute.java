package seltato;

/**
 * An attribute whose value is a BOOLEAN.
 */
public class BooleanAttribute extends Attribute {

    public BooleanAttribute(Oid oid, boolean critical, RevocationInfo value)
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    public boolean getValue()
    {
        // Throws ClassCastException unless the value is a DerBoolean; subclasses with other values
        // override this.
        return ((DerBoolean) value).getValue();
    }
}
