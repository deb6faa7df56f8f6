/*
 * Parses a procuration extension from a SEQUENCE of tagged elements. Tag 2 gives the description
 * text. Tag 3 must wrap a further tagged object, whose directory name is read through
 * X500NameEntry. formatValue joins the two results.
 */
package seltato;

import java.text.ParseException;

/**
 * Common PKI procuration (1.3.36.8.3.2): the type of substitution and the third person the holder
 * signs for.
 */
public class PersonalInfoExtension extends Attribute {

   private String description;
   private Name name;

   PersonalInfoExtension(Oid oid, boolean critical, RevocationInfo value) throws ParseException {
      this.oid = oid;
      this.critical = critical;
      this.value = value;
      if (!(value instanceof DerSequence)) {
         throw new ParseException("Procuration must be a SEQUENCE", 0);
      }
      DerSequence seq = (DerSequence) value;
      // Elements with other tags are skipped. If a tag repeats, the later element overwrites the
      // earlier one.
      for (int i = 0; i < seq.size(); i++) {
         // Each element is cast to TaggedObject, so an untagged element throws ClassCastException
         // instead of ParseException.
         TaggedObject t = (TaggedObject) seq.get(i);
         if (t.getTag() == 2) {
            description = t.getObject().toString();
         } else if (t.getTag() == 3 && t.getObject() instanceof TaggedObject) {
            name = new X500NameEntry((TaggedObject) t.getObject()).getDirectoryName();
         }
      }
   }

   public String getDescription() {
      return description;
   }

   /** The third person's directory name, or null. */
   public Name getName() {
      return name;
   }

   @Override
   public String formatValue(String indent, boolean withValueTag) {
      // A part that was never found prints as "null", for example "null, null" for an empty
      // sequence.
      return description + ", " + name;
   }
}
