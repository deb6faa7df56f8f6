package seltato;

import java.text.ParseException;

/** Something that prints itself as indented text. */
public interface PrettyPrintable {

   /**
    * Decoding errors met while printing surface as ParseException.
    */
   String toPrettyString(String indent, boolean newLine) throws ParseException;
}
