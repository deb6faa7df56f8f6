/*
 * Parses a PolicyQualifierInfo, keeping only its DER encoding and, for a user notice, its explicit
 * texts. Other qualifier kinds, such as a CPS URI, yield no texts.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;

/** PolicyQualifierInfo: a CPS URI or a user notice. */
public class PolicyQualifier extends RevocationInfo {

   private static final byte[] USER_NOTICE = { 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x02, 0x02 };

   private final String[] noticeTexts;

   PolicyQualifier(DerSequence seq) throws ParseException {
      // Both the qualifier id and a qualifier value are required, even though only user notices
      // read the value.
      if (seq.size() < 2 || !(seq.get(0) instanceof Oid)) {
         throw new ParseException("Invalid policy qualifier", 0);
      }
      ArrayList<String> texts = new ArrayList<String>();
      // The id is matched against the USER_NOTICE byte table, and the value must be a sequence for
      // texts to be collected.
      if (((Oid) seq.get(0)).matches(USER_NOTICE) && seq.get(1) instanceof DerSequence) {
         DerSequence notice = (DerSequence) seq.get(1);
         for (int i = 0; i < notice.size(); i++) {
            // Only DerString elements are taken, so a noticeRef, which is itself a sequence, is
            // skipped.
            if (notice.get(i) instanceof DerString) {
               texts.add(notice.get(i).toString());
            }
         }
      }
      noticeTexts = texts.toArray(new String[0]);
      encoded = seq.getDerEncoded();
   }

   /** The explicit texts of a user notice, or null when there are none. */
   public String[] getNoticeTexts() {
      return noticeTexts.length == 0 ? null : noticeTexts.clone();
   }

   @Override
   public byte[] getDerEncoded() {
      return encoded;
   }
}
