package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * An ASN.1 node that encodes without checked exceptions. A node read by Asn1Parser keeps its
 * original encoding in {@code encoded}, so writing it again gives the same bytes.
 */
public abstract class RevocationInfo extends Asn1Object implements DerEncodable {

   /** The encoding as read, or null for a node built in code (or changed after reading). */
   protected byte[] encoded;

   public abstract byte[] getDerEncoded() throws IOException;

   @Override
   public byte[] getEncoded() {
      // An IOException from encoding surfaces as an unchecked IllegalStateException with the same
      // message.
      try {
         return getDerEncoded();
      } catch (IOException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   @Override
   public void writeEncoded(OutputStream out) throws IOException {
      out.write(getDerEncoded());
   }

   public void writeTo(OutputStream out) throws IOException {
      writeEncoded(out);
   }

   /**
    * Each length call encodes again; no length is cached.
    */
   public long getTotalLength() {
      return getEncoded().length;
   }

   @Override
   public long getHeaderLength() {
      return headerLength(getEncoded());
   }

   @Override
   public long getContentLength() {
      byte[] enc = getEncoded();
      return enc.length - headerLength(enc);
   }

   /** The value alone; subclasses print their parts. */
   public String formatValue(String indent, boolean withValueTag) throws ParseException {
      return String.valueOf(this);
   }

   public String toPrettyString(String indent, boolean newLine) throws ParseException {
      return (newLine ? indent : "") + formatValue(indent, newLine);
   }

   public String toFormattedString(String indent, boolean newLine) throws ParseException {
      return toPrettyString(indent, newLine);
   }

   /** Appends the bytes as hex, 16 per line, each line starting with indent. */
   public void appendBytes(byte[] data, StringBuffer sb, String indent, boolean newLine) {
      if (null == data) {
         sb.append(" null");
         return;
      }
      for (int i = 0; i < data.length; i++) {
         // A line break comes before every 16th byte, and before the first only when newLine is
         // set.
         if (i % 16 == 0 && (i > 0 || newLine)) {
            sb.append('\n').append(indent);
         }
         sb.append(' ').append(Character.forDigit((data[i] >> 4) & 0xF, 16)).append(Character.forDigit(data[i] & 0xF, 16));
      }
   }

   /**
    * Example: 30 82 01 00 gives 4 (the tag, 0x82 and two length bytes). A high tag number (low
    * five bits set) adds bytes up to the first one without 0x80. The indefinite form 0x80 counts
    * as a single length byte.
    */
   static int headerLength(byte[] enc) {
      int i = 1;
      if ((enc[0] & 0x1F) == 0x1F) {
         while ((enc[i] & 0x80) != 0) {
            i++;
         }
         i++;
      }
      return ((enc[i] & 0x80) == 0 || enc[i] == (byte) 0x80) ? i + 1 : i + 1 + (enc[i] & 0x7F);
   }

   /** Encodes tag, definite length and content. */
   static byte[] tlv(int tag, byte[] content) {
      // The tag must fit in one byte; only its low eight bits are written.
      ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
      out.write(tag);
      int len = content.length;
      if (len < 0x80) {
         out.write(len);
      } else {
         // Uses the fewest bytes for len, e.g. 300 needs 9 bits and so 2 bytes: 82 01 2C.
         int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
         out.write(0x80 | n);
         for (int i = n - 1; i >= 0; i--) {
            out.write(len >>> (8 * i));
         }
      }
      out.write(content, 0, len);
      return out.toByteArray();
   }
}
