/*
 * Represents an ASN.1 tagged value in one of two forms: built around a known inner value, or as
 * read, with raw content octets that are parsed lazily. getObject reads the content as an
 * explicitly tagged value, while getContentAs re-reads it under a given universal tag for implicit
 * tagging. getContentBytes and getDerEncoded rebuild the encoding from whichever form is held.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/** A context-specific (or application) tagged value, explicit or implicit. */
public class TaggedObject extends RevocationInfo {

   private final int tagNo;
   private final boolean constructed;
   private RevocationInfo object;
   private boolean implicit;
   private byte[] content;

   public TaggedObject(RevocationInfo object, int tagNo, boolean implicit) {
      this.object = object;
      this.tagNo = tagNo;
      this.implicit = implicit;
      // With explicit tagging the wrapper is always constructed. With implicit tagging it copies
      // the constructed bit (0x20) of the inner value's first identifier octet.
      this.constructed = !implicit || (object.getEncoded()[0] & 0x20) != 0;
   }

   /** A tagged value as read: tag number, constructed flag and content octets. */
   TaggedObject(int tagNo, boolean constructed, byte[] content) {
      this.tagNo = tagNo;
      this.constructed = constructed;
      this.content = content;
   }

   public int getTag() {
      return tagNo;
   }

   public int getTagNo() {
      return tagNo;
   }

   /** The explicitly tagged inner value; for primitive content an OCTET STRING of it. */
   public RevocationInfo getObject() {
      if (null == object) {
         try {
            // The parsed value is cached in object, so parsing happens once. Parse failures become
            // an unchecked IllegalArgumentException.
            object = constructed ? Asn1Parser.parse(content) : new DerOctetString(content);
         } catch (IOException | ParseException e) {
            throw new IllegalArgumentException("Tagged object [" + tagNo + "]: " + e.getMessage(), e);
         }
      }
      return object;
   }

   public RevocationInfo getContent() {
      return getObject();
   }

   /** Reads the content as if it carried the given universal tag (implicit tagging). */
   public RevocationInfo getContentAs(int universalTag) {
      // A value built around an inner object, or marked implicit, is returned as it is, and
      // universalTag is ignored.
      if (null != object && (implicit || null == content)) {
         return object;
      }
      // SEQUENCE (16) and SET (17) are always given the constructed bit. For example, universalTag
      // 16 gives identifier 0x30, while 4 with primitive content gives 0x04.
      int tag = universalTag | ((constructed || universalTag == 16 || universalTag == 17) ? 0x20 : 0);
      try {
         return Asn1Parser.parse(tlv(tag, content));
      } catch (IOException | ParseException e) {
         throw new IllegalArgumentException("Tagged object [" + tagNo + "] as " + universalTag + ": " + e.getMessage(), e);
      }
   }

   public RevocationInfo getObject(int universalTag) {
      return getContentAs(universalTag);
   }

   /** The content octets. */
   byte[] getContentBytes() {
      if (null == content) {
         byte[] enc = object.getEncoded();
         if (implicit) {
            // Implicit tagging drops the inner header because the outer tag replaces it. Explicit
            // tagging keeps the whole inner encoding as the content.
            return java.util.Arrays.copyOfRange(enc, headerLength(enc), enc.length);
         }
         return enc;
      }
      return content;
   }

   @Override
   public byte[] getDerEncoded() {
      if (null != encoded) {
         return encoded;
      }
      // The identifier is 0x80 plus 0x20 when constructed plus tagNo. For example, a constructed
      // [0] gives 0xA0. It is rebuilt only when no encoding is cached.
      return tlv(0x80 | (constructed ? 0x20 : 0) | tagNo, getContentBytes());
   }

   @Override
   public String formatValue(String indent, boolean withValueTag) throws ParseException {
      // Constructed content is shown through the inner value's own formatting, and primitive
      // content as hex.
      return "[" + tagNo + "] " + (constructed ? getObject().formatValue(indent, withValueTag) : HexUtil.toHex(getContentBytes()));
   }

   @Override
   public String toString() {
      try {
         return formatValue("", false);
      } catch (ParseException e) {
         return e.toString();
      }
   }
}
