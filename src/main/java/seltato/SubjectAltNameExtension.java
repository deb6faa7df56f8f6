/*
 * Parses the subject alternative name value, which must be a SEQUENCE whose items are all tagged
 * general names. Each item is turned into text through X500NameEntry when the object is built, so
 * one bad item fails the whole extension.
 */
package seltato;

import java.text.ParseException;

/** Subject alternative names (2.5.29.17). */
public class SubjectAltNameExtension extends Attribute {

   private final String[] names;

   SubjectAltNameExtension(Oid oid, boolean critical, RevocationInfo value) throws ParseException {
      this.oid = oid;
      this.critical = critical;
      this.value = value;
      if (!(value instanceof DerSequence)) {
         throw new ParseException("Subject alternative names must be a SEQUENCE", 0);
      }
      DerSequence seq = (DerSequence) value;
      names = new String[seq.size()];
      for (int i = 0; i < names.length; i++) {
         if (!(seq.get(i) instanceof TaggedObject)) {
            // The error offset is the index of the bad item, for example 2 for the third name.
            throw new ParseException("Invalid general name", i);
         }
         names[i] = new X500NameEntry((TaggedObject) seq.get(i)).toString();
      }
   }

   /** Each name as text: DNS names, e-mail addresses, URIs, IP addresses, directory names. */
   public String[] getNames() {
      // Returns a copy, so callers cannot change the stored names.
      return names.clone();
   }

   @Override
   public String formatValue(String indent, boolean withValueTag) {
      return String.join(", ", names);
   }
}
