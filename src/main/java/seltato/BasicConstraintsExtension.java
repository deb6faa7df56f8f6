/*
 * Decodes a basic constraints SEQUENCE into the cA flag and an optional path length, accepting the
 * elements in any order. A missing cA stays false, as DEFAULT FALSE requires, and a missing path
 * length stays null. It answers BooleanAttribute.getValue with the cA flag, since the value here
 * is a SEQUENCE and not a DerBoolean.
 */
package seltato;

import java.text.ParseException;

/** Basic constraints (2.5.29.19): cA flag and path length. */
public class BasicConstraintsExtension extends BooleanAttribute {

   private boolean ca;
   private Integer pathLenConstraint;

   BasicConstraintsExtension(Oid oid, boolean critical, RevocationInfo value) throws ParseException {
      super(oid, critical, value);
      if (!(value instanceof DerSequence)) {
         throw new ParseException("Basic constraints must be a SEQUENCE", 0);
      }
      DerSequence seq = (DerSequence) value;
      for (int i = 0; i < seq.size(); i++) {
         if (seq.get(i) instanceof DerBoolean) {
            ca = ((DerBoolean) seq.get(i)).getValue();
         } else if (seq.get(i) instanceof DerInteger) {
            pathLenConstraint = ((DerInteger) seq.get(i)).getValue().intValue();
         } else {
            // Any element that is neither BOOLEAN nor INTEGER makes the whole extension invalid.
            throw new ParseException("Invalid basic constraints", i);
         }
      }
   }

   public boolean isCa() {
      return ca;
   }

   /** The cA flag, as read through BooleanAttribute. */
   @Override
   public boolean getValue() {
      return ca;
   }

   /** The path length constraint, or null when none is given. */
   public Integer getPathLenConstraint() {
      return pathLenConstraint;
   }

   @Override
   public String formatValue(String indent, boolean withValueTag) {
      return "cA=" + ca + (null != pathLenConstraint ? ", pathLenConstraint=" + pathLenConstraint : "");
   }
}
