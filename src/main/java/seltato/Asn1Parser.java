/*
 * Decodes one BER or DER value into a tree of RevocationInfo nodes. Stream input is first copied
 * one TLV at a time into a buffer by readTlv, which follows indefinite lengths down to their
 * end-of-contents markers. The buffer is then decoded by next, which moves a single cursor pos
 * forward recursively, and each child is bounded by its parent's end. Universal SEQUENCE and SET
 * become DerSequence, a constructed OCTET STRING is joined into one DerOctetString, and other tags
 * are kept as TaggedObject. Every node's encoded field gets exactly the bytes it spanned.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Reads DER (and BER with indefinite lengths) into nodes. Every node keeps the bytes it was
 * read from.
 */
public final class Asn1Parser {

   private final byte[] buf;
   /**
    * The cursor shared by all recursive calls; each call of next leaves it just past the value it
    * read.
    */
   private int pos;

   private Asn1Parser(byte[] buf) {
      this.buf = buf;
   }

   /** Reads one value from the stream. */
   public static RevocationInfo parse(InputStream in) throws IOException, ParseException {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      // Copying exactly one value leaves any following bytes unread in the stream.
      readTlv(in, raw);
      return parse(raw.toByteArray());
   }

   /** Reads the value at the start of the bytes. */
   public static RevocationInfo parse(byte[] data) throws IOException, ParseException {
      // Two bytes, a tag and a zero length, make the smallest possible value.
      if (null == data || data.length < 2) {
         throw new EOFException("No ASN.1 data");
      }
      // Only the first value is decoded; any trailing bytes are ignored.
      return new Asn1Parser(data).next(data.length);
   }

   public static Asn1Object parseObject(byte[] data) throws IOException, ParseException {
      return parse(data);
   }

   /** Copies one TLV from the stream to out; false at a BER end-of-contents marker. */
   private static boolean readTlv(InputStream in, ByteArrayOutputStream out) throws IOException {
      int tag = read(in, out);
      // A low-five-bit tag of 31 means the tag number follows in base-128 octets, each with bit 8
      // set except the last.
      if ((tag & 0x1F) == 0x1F) {
         while ((read(in, out) & 0x80) != 0) {
         }
      }
      int len = read(in, out);
      // 0x80 marks an indefinite length. Nested TLVs are copied until one returns false at the 00
      // 00 marker, and no content of its own follows.
      if (len == 0x80) {
         while (readTlv(in, out)) {
         }
         return true;
      }
      if (len > 0x80) {
         int n = len & 0x7F;
         // More than four length octets could not fit the int length.
         if (n > 4) {
            throw new IOException("ASN.1 length too long");
         }
         len = 0;
         for (int i = 0; i < n; i++) {
            // For example, 0x82 0x01 0x00 gives n = 2 and len = 256.
            len = (len << 8) | read(in, out);
         }
      }
      byte[] content = in.readNBytes(len);
      if (content.length != len) {
         throw new EOFException("ASN.1 data truncated");
      }
      out.write(content);
      // Tag 0 with length 0 is the 00 00 end-of-contents marker, and returning false stops the
      // caller's indefinite loop.
      return !(tag == 0 && len == 0);
   }

   private static int read(InputStream in, ByteArrayOutputStream out) throws IOException {
      int b = in.read();
      if (b < 0) {
         throw new EOFException("ASN.1 data truncated");
      }
      out.write(b);
      return b;
   }

   /**
    * Reads the next byte unsigned and refuses to pass end, so a child can never read beyond its
    * parent.
    */
   private int octet(int end) throws IOException {
      if (pos >= end) {
         throw new EOFException("ASN.1 data truncated");
      }
      return buf[pos++] & 0xFF;
   }

   /** Reads the value at pos, which must end before end. */
   private RevocationInfo next(int end) throws IOException, ParseException {
      int start = pos;
      int tag = octet(end);
      int tagNo = tag & 0x1F;
      // For example, 1F 81 01 gives the tag number (1 << 7) | 1 = 129.
      if (tagNo == 0x1F) {
         tagNo = 0;
         int b;
         do {
            b = octet(end);
            tagNo = (tagNo << 7) | (b & 0x7F);
         } while ((b & 0x80) != 0);
      }
      boolean constructed = (tag & 0x20) != 0;
      int len = octet(end);
      int contentEnd;
      boolean indefinite = (len == 0x80);
      if (indefinite) {
         if (!constructed) {
            throw new ParseException("Indefinite length on a primitive value", start);
         }
         // The content end is unknown until the end-of-contents marker is found.
         contentEnd = -1;
      } else {
         if (len > 0x80) {
            int n = len & 0x7F;
            if (n > 4) {
               throw new ParseException("ASN.1 length too long", start);
            }
            len = 0;
            for (int i = 0; i < n; i++) {
               len = (len << 8) | octet(end);
            }
         }
         contentEnd = pos + len;
         // len < 0 catches a four-octet length whose top bit overflowed the int.
         if (len < 0 || contentEnd > end) {
            throw new EOFException("ASN.1 data truncated");
         }
      }
      int contentStart = pos;
      RevocationInfo node;
      // All non-universal classes, and constructed universal types other than SEQUENCE (16), SET
      // (17) and OCTET STRING (4), are kept undecoded as TaggedObject.
      if ((tag & 0xC0) != 0 || (constructed && tagNo != 16 && tagNo != 17 && tagNo != 4)) {
         if (indefinite) {
            // Children are parsed only to find the marker. The content ends before it, and pos
            // then skips the marker's two bytes.
            while (!atEnd(end)) {
               next(end);
            }
            contentEnd = pos;
            pos += 2;
         }
         node = new TaggedObject(tagNo, constructed, Arrays.copyOfRange(buf, contentStart, contentEnd));
         if (!indefinite) {
            // Definite-length content is skipped as a whole without being decoded.
            pos = contentEnd;
         }
      } else if (constructed) {
         // For a constructed OCTET STRING, seq stays null and the parts are concatenated. The flag
         // is true only for a SEQUENCE.
         DerSequence seq = (tagNo == 4) ? null : new DerSequence(tagNo == 16);
         ByteArrayOutputStream octets = new ByteArrayOutputStream();
         while (indefinite ? !atEnd(end) : pos < contentEnd) {
            // A definite value bounds its children by its own content end; an indefinite value
            // bounds them by the parent's end.
            RevocationInfo item = next(indefinite ? end : contentEnd);
            if (null != seq) {
               seq.add(item);
            } else if (item instanceof DerOctetString) {
               octets.write(((DerOctetString) item).getOctets());
            } else {
               throw new ParseException("Invalid part in constructed OCTET STRING", pos);
            }
         }
         if (indefinite) {
            pos += 2;
         }
         node = (null != seq) ? seq : new DerOctetString(octets.toByteArray());
      } else {
         pos = contentEnd;
         node = primitive(tagNo, Arrays.copyOfRange(buf, contentStart, contentEnd), start);
      }
      // For indefinite lengths, the kept bytes include the end-of-contents marker.
      node.encoded = Arrays.copyOfRange(buf, start, pos);
      return node;
   }

   private boolean atEnd(int end) throws IOException {
      // The marker needs two bytes inside the bounds. Running out first means the indefinite value
      // was never closed.
      if (pos + 2 > end) {
         throw new EOFException("ASN.1 end-of-contents missing");
      }
      return buf[pos] == 0 && buf[pos + 1] == 0;
   }

   private static RevocationInfo primitive(int tagNo, byte[] c, int offset) throws ParseException {
      switch (tagNo) {
      case 1:
         if (c.length != 1) {
            throw new ParseException("Invalid BOOLEAN", offset);
         }
         return new DerBoolean(c[0] != 0);
      case 2:
      // ENUMERATED (10) is read the same way as INTEGER.
      case 10:
         if (c.length == 0) {
            throw new ParseException("Empty INTEGER", offset);
         }
         return new DerInteger(c);
      case 3:
         if (c.length == 0) {
            throw new ParseException("Empty BIT STRING", offset);
         }
         return new DerBitString(c);
      case 4:
         return new DerOctetString(c);
      case 5:
         return new DerNull();
      case 6:
         if (c.length == 0) {
            throw new ParseException("Empty OBJECT IDENTIFIER", offset);
         }
         return new Oid(c);
      case 23:
      case 24:
         return new DerTime(tagNo, c);
      case 12:
      case 18:
      case 19:
      case 20:
      case 22:
      case 26:
      case 27:
      case 28:
      case 30:
         return new DerString(tagNo, c);
      default:
         // Any universal primitive this switch does not list keeps its raw content in a
         // TaggedObject.
         return new TaggedObject(tagNo, false, c);
      }
   }
}
