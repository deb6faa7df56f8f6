/*
 * A time node that parses UTCTime or GeneralizedTime text into a Date. It writes the Date back in
 * UTC with a trailing Z, in the year form that the generalized flag selects.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** UTCTime or GeneralizedTime. */
public class DerTime extends RevocationInfo {

   private final Date date;
   private final boolean generalized;

   public DerTime(Date date, boolean generalized) {
      this.date = date;
      this.generalized = generalized;
   }

   DerTime(int tag, byte[] content) throws ParseException {
      this.generalized = (tag == 0x18);
      String s = new String(content, StandardCharsets.US_ASCII);
      String zone = "+0000";
      // The last of Z, + or - marks the zone: Z becomes +0000, an offset is kept for the Z pattern
      // letter, and text with no marker is read as UTC.
      int z = Math.max(s.indexOf('Z'), Math.max(s.indexOf('+'), s.indexOf('-')));
      if (z >= 0) {
         zone = s.charAt(z) == 'Z' ? "+0000" : s.substring(z);
         s = s.substring(0, z);
      }
      String frac = "";
      int dot = Math.max(s.indexOf('.'), s.indexOf(','));
      if (dot >= 0) {
         // The fraction is cut or padded to three digits, so .5 gives 500 ms and .1234 gives 123
         // ms.
         frac = (s.substring(dot + 1) + "000").substring(0, 3);
         s = s.substring(0, dot);
      }
      if (!generalized) {
         // A two-digit year below 50 gets the prefix 20 and any other gets 19.
         s = (Integer.parseInt(s.substring(0, 2)) < 50 ? "20" : "19") + s;
      }
      // Twelve digits mean the seconds were left out, so 00 is added; any length other than
      // fourteen then fails.
      if (s.length() == 12) {
         s += "00";
      }
      if (s.length() != 14) {
         throw new ParseException("Invalid time: " + new String(content, StandardCharsets.US_ASCII), 0);
      }
      SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSSZ");
      f.setLenient(false);
      this.date = f.parse(s + (frac.isEmpty() ? "000" : frac) + zone);
   }

   public Date getDate() {
      return date;
   }

   public Date getTime() {
      return date;
   }

   @Override
   public byte[] getDerEncoded() {
      if (null != encoded) {
         return encoded;
      }
      // Milliseconds are not written.
      SimpleDateFormat f = new SimpleDateFormat(generalized ? "yyyyMMddHHmmss'Z'" : "yyMMddHHmmss'Z'");
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      return tlv(generalized ? 0x18 : 0x17, f.format(date).getBytes(StandardCharsets.US_ASCII));
   }

   @Override
   public String toString() {
      return date.toString();
   }
}
