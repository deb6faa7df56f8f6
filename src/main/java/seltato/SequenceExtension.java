package seltato;

import java.text.ParseException;

/**
 * Extension whose value is a SEQUENCE containing a name.
 */
public class SequenceExtension extends Attribute {
  
  /** Name contained in the sequence */
  private Name name;

  /** Create a new sequence extension */
  public SequenceExtension(Name name) throws ParseException  {
    this.name = name;
    super.oid = new Oid(Oid.OCSP_SERVICE_LOCATOR);
    critical = false;
    // Create the DER sequence
    DerSequence contents = new DerSequence(true);
    // The name is wrapped as the only element of a new DER sequence, which becomes the extension
    // value.
    contents.add(name);
    value = contents;
  }

  /** Format value */
  @Override
  public String formatValue(String indent, boolean withValueTag)
          throws ParseException {
    // The sequence formats itself, including the contained name.
    return value.formatValue(indent, withValueTag);
  }
}
