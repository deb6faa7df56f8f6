/*
 * An ordered list of child nodes written as a SEQUENCE or a SET. Adding or replacing a child drops
 * any stored encoding, so the next getDerEncoded rebuilds it from the children. For a SET, the
 * children's encodings are sorted before they are joined.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/** SEQUENCE or SET of nodes. */
public class DerSequence extends RevocationInfo {

   private final boolean isSequence;
   private final Vector<RevocationInfo> items = new Vector<RevocationInfo>();

   /** @param isSequence true for a SEQUENCE, false for a SET */
   public DerSequence(boolean isSequence) {
      this.isSequence = isSequence;
   }

   public RevocationInfo get(int index) {
      return items.get(index);
   }

   public int size() {
      return items.size();
   }

   public void add(RevocationInfo item) {
      items.add(item);
      encoded = null;
   }

   public void set(RevocationInfo item, int index) {
      items.set(index, item);
      encoded = null;
   }

   /** A SET built in code is written with its elements in DER order. */
   @Override
   public byte[] getDerEncoded() {
      if (null != encoded) {
         return encoded;
      }
      ArrayList<byte[]> parts = new ArrayList<byte[]>();
      for (RevocationInfo item : items) {
         // Each child gives its full encoding with tag and length, so SET ordering compares whole
         // TLVs.
         parts.add(item.getEncoded());
      }
      if (!isSequence) {
         // The comparison is unsigned and bytewise, so a byte 0x80 sorts after 0x7F, where a
         // signed comparison would reverse them.
         parts.sort(DerSequence::compareEncodings);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (byte[] p : parts) {
         out.write(p, 0, p.length);
      }
      return tlv(isSequence ? 0x30 : 0x31, out.toByteArray());
   }

   private static int compareEncodings(byte[] a, byte[] b) {
      return Arrays.compareUnsigned(a, b);
   }

   @Override
   public String formatValue(String indent, boolean withValueTag) throws ParseException {
      StringBuffer sb = new StringBuffer("{\n");
      for (RevocationInfo item : items) {
         // Each child prints on its own line inside the braces, four spaces deeper than this node.
         sb.append(item.toPrettyString(indent + "    ", true)).append('\n');
      }
      return sb.append(indent).append('}').toString();
   }

   @Override
   public String toString() {
      try {
         // formatValue can only fail through a child's toPrettyString, and toString returns that
         // exception's text instead of throwing.
         return formatValue("", false);
      } catch (ParseException e) {
         return e.toString();
      }
   }
}
