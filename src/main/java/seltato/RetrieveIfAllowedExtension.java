/*
 * Holds a retrieve-if-allowed attribute as a boolean flag plus its DER value. One constructor
 * builds the value from the flag with a fixed OID and non-critical. The other accepts a parsed
 * value only if it is a DerBoolean. Formatting prints just the flag.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Extension retrieve-if-allowed.
 */
public class RetrieveIfAllowedExtension extends Attribute {
  
  /** Retrieve if allowed value */
  private boolean allowed;

  /** Create a new Retrieve-If-Allowed extension */
  public RetrieveIfAllowedExtension(boolean allowed) throws ParseException {
    this.allowed = allowed;
    super.oid = new Oid(Oid.RETRIEVE_IF_ALLOWED);
    critical = false;
    // Keeps value in step with allowed.
    value = new DerBoolean(allowed);
  }

  /** Create an extension */
  public RetrieveIfAllowedExtension(Oid oid, boolean critical, RevocationInfo value)
          throws ParseException, IOException {
    super.oid = oid;
    this.critical = critical;
    this.value = value;
    // Parse attribute value
    if(!(value instanceof DerBoolean)) {
      throw new ParseException("id-isismtt-at-retrieveIfAllowed must be boolean, not " + value, 0);
    }
    allowed = ((DerBoolean) value).getValue();
  }

   /** Format value */
  @Override
  public String formatValue(String indent, boolean withValueTag)
          throws ParseException {
    StringBuffer buffer = new StringBuffer();
    if(withValueTag) {
      buffer.append(indent);
    }
    // Appends "true" or "false", e.g. an indent of "  " with the tag gives "  true".
    buffer.append(allowed);
    return buffer.toString();
  }
}
