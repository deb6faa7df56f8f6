/*
 * Checks Asn1Parser and the DER types it returns: BER input with indefinite lengths whose original
 * bytes are kept, decoding of primitive values and times, rejection of malformed input, and
 * comparison of names by value. Input and expected encodings are written as spaced hex strings.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class Asn1ParserTest {

   static byte[] hex(String s) {
      // The spaces only aid reading; parseHex rejects an odd digit count.
      return HexFormat.of().parseHex(s.replace(" ", ""));
   }

   static RevocationInfo parse(String s) throws Exception {
      return Asn1Parser.parse(hex(s));
   }

   @Test
   void readsBerAndKeepsOriginalBytes() throws Exception {
      // indefinite-length SEQUENCE { OCTET STRING in two parts (constructed, indefinite), [1] IMPLICIT INTEGER }
      String ber = "30 80 24 80 04 02 01 02 04 01 03 00 00 81 01 07 00 00";
      // The extra bytes after the BER value are left unread; the getEncoded check below shows that
      // only the first element was taken.
      DerSequence seq = (DerSequence) Asn1Parser.parse(new ByteArrayInputStream(hex(ber + "05 00")));
      assertArrayEquals(new byte[] { 1, 2, 3 }, ((DerOctetString) seq.get(0)).getOctets());
      TaggedObject tagged = (TaggedObject) seq.get(1);
      assertEquals(1, tagged.getTagNo());
      assertEquals(BigInteger.valueOf(7), ((DerInteger) tagged.getContentAs(2)).getValue());
      // Unchanged, the sequence re-encodes to its exact input, indefinite lengths included.
      assertArrayEquals(hex(ber), seq.getEncoded());
      // a changed sequence gets a definite length; its parts keep their bytes
      seq.add(new DerNull());
      assertArrayEquals(hex("30 10 24 80 04 02 01 02 04 01 03 00 00 81 01 07 05 00"), seq.getEncoded());
      // explicit tagging wraps, implicit tagging replaces the tag
      assertArrayEquals(hex("A2 03 02 01 05"), new TaggedObject(new DerInteger(BigInteger.valueOf(5)), 2, false).getEncoded());
      // Implicitly tagging a one-element sequence yields the same bytes as explicitly tagging that
      // element.
      assertArrayEquals(hex("A2 03 02 01 05"), new TaggedObject(PkiTestData.seq(new DerInteger(BigInteger.valueOf(5))), 2, true).getEncoded());
      // 300 content bytes need a long-form length of 0x82 plus two bytes, so the header is 1 + 3 =
      // 4 bytes.
      assertEquals(4L, new DerInteger(new byte[300]).getHeaderLength());
      assertEquals(300L, new DerInteger(new byte[300]).getContentLength());
   }

   @Test
   void decodesPrimitiveValues() throws Exception {
      assertEquals("1.2.840.113549.1.1.11", parse("06 09 2A 86 48 86 F7 0D 01 01 0B").toString());
      assertEquals("2.999.3", parse("06 03 88 37 03").toString());
      assertTrue(new Oid(Oid.SHA256_WITH_RSA).matches(((Oid) parse("06 09 2A 86 48 86 F7 0D 01 01 0B")).getOidBytes()));
      assertEquals(BigInteger.valueOf(-129), ((DerInteger) parse("02 02 FF 7F")).getValue());
      assertTrue(((DerBoolean) parse("01 01 FF")).getValue());
      assertEquals("\u00e4b", parse("1E 04 00 E4 00 62").toString());
      assertArrayEquals(new byte[] { (byte) 0xA0 }, ((DerBitString) parse("03 02 05 A0")).getBytes());
      // UTCTime years 50-99 are 19xx, 00-49 are 20xx
      assertEquals(-631152000000L, ((DerTime) parse("17 0D 35 30 30 31 30 31 30 30 30 30 30 30 5A")).getDate().getTime());
      assertEquals(2493072000000L, ((DerTime) parse("17 0D 34 39 30 31 30 31 30 30 30 30 30 30 5A")).getDate().getTime());
      // GeneralizedTime 20240101120000.5+0100
      Date d = ((DerTime) parse("18 15 32 30 32 34 30 31 30 31 31 32 30 30 30 30 2E 35 2B 30 31 30 30")).getTime();
      // The .5 fraction gives the trailing 500 ms, and the +0100 offset is subtracted to reach
      // UTC.
      assertEquals(1704106800500L, d.getTime());
      // Encoding with false gives the UTCTime form of that instant, in whole seconds.
      assertArrayEquals(hex("17 0D 32 34 30 31 30 31 31 31 30 30 30 30 5A"), new DerTime(new Date(1704106800000L), false).getEncoded());
   }

   @Test
   void rejectsBrokenData() {
      // Data that ends before its structure is complete must fail as IOException, while the
      // ParseException cases below are fully framed but invalid in content.
      assertThrows(IOException.class, () -> parse("30 05 02 01 01"));
      assertThrows(IOException.class, () -> parse("30 03 02 05 01"));
      assertThrows(IOException.class, () -> parse("30 80 02 01 01"));
      assertThrows(ParseException.class, () -> parse("04 80 00 00"));
      assertThrows(ParseException.class, () -> parse("17 03 31 32 33"));
      assertThrows(IOException.class, () -> Asn1Parser.parse(new ByteArrayInputStream(hex("30 84 00 00 00"))));
   }

   @Test
   void comparesNamesByValue() throws Exception {
      // PrintableString "Test  Org" and UTF8String "test org", then a CN needing escapes
      Name a = new Name((DerSequence) parse("30 29 31 12 30 10 06 03 55 04 0A 13 09 54 65 73 74 20 20 4F 72 67"
            + " 31 13 30 11 06 03 55 04 03 0C 0A 41 2C 20 42 3D 43 2B 44 20 20"));
      Name b = new Name((DerSequence) parse("30 28 31 11 30 0F 06 03 55 04 0A 0C 08 74 65 73 74 20 6F 72 67"
            + " 31 13 30 11 06 03 55 04 03 0C 0A 41 2C 20 42 3D 43 2B 44 20 20"));
      // Equal names must also hash and compare alike, or sorted and hashed collections would
      // disagree with equals.
      assertEquals(a, b);
      assertEquals(a.hashCode(), b.hashCode());
      assertEquals(0, a.compareTo(b));
      // The DN string escapes the comma, equals sign, plus sign and trailing space of the CN; the
      // display name shows that CN unescaped.
      assertEquals("CN=A\\, B\\=C\\+D \\ ,O=Test  Org", a.toDnString());
      assertEquals("A, B=C+D  ", a.getDisplayName());
      assertNotEquals(a, new Name(PkiTestData.name("A, B=C+D  ", null)));
      // The original encoding is kept, string type and double space included, even though equality
      // ignores them.
      assertArrayEquals(hex("30 29 31 12 30 10 06 03 55 04 0A 13 09 54 65 73 74 20 20 4F 72 67"
            + " 31 13 30 11 06 03 55 04 03 0C 0A 41 2C 20 42 3D 43 2B 44 20 20"), a.getEncoded());
   }
}
