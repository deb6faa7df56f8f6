/*
 * Wraps a certificate attribute whose value must be a DER time, and keeps its date for getDate and
 * for display.
 */
package seltato;

import java.text.ParseException;
import java.util.Date;

/** Common PKI dateOfCertGen (1.3.36.8.3.1). */
public class GenerationDate extends Attribute {

   private final Date date;

   GenerationDate(Oid oid, boolean critical, RevocationInfo value) throws ParseException {
      this.oid = oid;
      this.critical = critical;
      this.value = value;
      // Other value types are refused here with a ParseException at offset 0, so the cast below
      // cannot fail.
      if (!(value instanceof DerTime)) {
         throw new ParseException("dateOfCertGen must be a time", 0);
      }
      date = ((DerTime) value).getDate();
   }

   public Date getDate() {
      return date;
   }

   @Override
   public String formatValue(String indent, boolean withValueTag) {
      return date.toString();
   }
}
