/*
 * Builds attribute certificates in DER by hand, signs them with an EC key and checks what
 * AttributeCertificate reads back from them. attributeCertificate puts the holder and issuer
 * fields chosen by each test first, then adds a fixed algorithm, serial 77, a one-day validity,
 * two attributes and one extension, signs that info and wraps info, algorithm and signature in one
 * sequence. The version 2 test uses a base-certificate holder and a tagged issuer. The version 1
 * test uses an entity-name holder and bare general names, then flips a signature bit so that
 * verification must fail.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Date;

import org.junit.jupiter.api.Test;

class AttributeCertificateTest {

   static final byte[] GROUP = { 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x0A, 0x04 };
   static final byte[] ROLE = { 0x55, 0x04, 0x48 };

   /**
    * Wraps one name as a GeneralNames sequence whose single entry has tag 4, the directoryName
    * choice.
    */
   static DerSequence generalNames(DerSequence name) {
      return PkiTestData.seq(new TaggedObject(name, 4, false));
   }

   /**
    * The values go into the container made by new DerSequence(false), which encodes as a SET. The
    * version 2 test therefore reads "admins" before "guests", although they were added in the
    * other order.
    */
   static DerSequence attribute(byte[] type, String... values) {
      DerSequence set = new DerSequence(false);
      for (String v : values) {
         set.add(new DerString(v));
      }
      return PkiTestData.seq(new Oid(type), set);
   }

   /** Signs the AttributeCertificateInfo made of the given holder and issuer fields. */
   static byte[] attributeCertificate(KeyPair signer, RevocationInfo... head) throws Exception {
      // The head fields come first, so the order the caller passes them in decides where the
      // parser finds version, holder and issuer.
      DerSequence info = PkiTestData.seq(head);
      info.add(PkiTestData.sigAlg("SHA256withECDSA"));
      info.add(new DerInteger(BigInteger.valueOf(77)));
      info.add(PkiTestData.seq(new DerTime(PkiTestData.NOW, true), new DerTime(new Date(PkiTestData.NOW.getTime() + PkiTestData.DAY), true)));
      info.add(PkiTestData.seq(attribute(GROUP, "guests", "admins"), attribute(ROLE, "auditor")));
      info.add(PkiTestData.seq(PkiTestData.ext(new byte[] { 0x55, 0x1D, 0x38 }, false, new DerNull())));
      Signature s = Signature.getInstance("SHA256withECDSA");
      s.initSign(signer.getPrivate());
      s.update(info.getEncoded());
      byte[] sig = s.sign();
      // A BIT STRING's content starts with a count of unused bits, so one zero byte is placed
      // before the signature bytes.
      byte[] bits = new byte[sig.length + 1];
      System.arraycopy(sig, 0, bits, 1, sig.length);
      return PkiTestData.seq(info, PkiTestData.sigAlg("SHA256withECDSA"), new DerBitString(bits)).getEncoded();
   }

   @Test
   void readsVersion2AttributeCertificate() throws Exception {
      KeyPair key = PkiTestData.ec("secp256r1");
      DerSequence aaName = PkiTestData.name("Attribute Authority", "Test");
      X509Cert aa = new X509Cert(PkiTestData.ca(5, aaName, aaName, key, key, null));
      DerSequence baseCert = PkiTestData.seq(generalNames(PkiTestData.name("Holder CA", "Test")),
            new DerInteger(BigInteger.valueOf(4242)));
      byte[] der = attributeCertificate(key, new DerInteger(BigInteger.ONE),
            PkiTestData.seq(new TaggedObject(baseCert, 0, true)),
            new TaggedObject(PkiTestData.seq(generalNames(aaName)), 0, true));

      AttributeCertificate ac = new AttributeCertificate(der);
      assertEquals(BigInteger.valueOf(4242), ac.getBaseCertSerial());
      // The serial is shown in hex: 4242 is 0x1092.
      assertEquals("base certificate CN=Holder CA,O=Test, SN=0x1092", ac.getHolderInfo());
      assertEquals(aa.getSubject(), ac.getIssuer());
      assertEquals(BigInteger.valueOf(77), ac.getSerialNumber());
      Attribute[] groups = ac.getAttributesByOid(new Oid(GROUP));
      assertEquals("admins", groups[0].toString());
      assertEquals("guests", groups[1].toString()); // SET OF in DER order
      assertTrue(ac.getAttributesText().contains("2.5.4.72 = auditor\n"), ac.getAttributesText());
      assertNotNull(ac.getAttributes(new Oid(new byte[] { 0x55, 0x1D, 0x38 })));
      // The encoding must come back byte for byte, because the signature covers exactly the info
      // bytes built above.
      assertArrayEquals(der, ac.getEncoded());
      assertTrue(ac.verifySignature(aa));
      assertTrue(ac.toFormattedString("", false).contains("serialNumber base cert = 4242"));
   }

   @Test
   void readsVersion1AttributeCertificate() throws Exception {
      KeyPair key = PkiTestData.ec("secp256r1");
      DerSequence aaName = PkiTestData.name("Attribute Authority", null);
      byte[] der = attributeCertificate(key, new TaggedObject(generalNames(PkiTestData.name("Holder", null)), 1, true),
            generalNames(aaName));

      AttributeCertificate ac = new AttributeCertificate(der);
      assertNull(ac.getBaseCertSerial());
      assertEquals("entity [CN=Holder]", ac.getHolderInfo());
      assertEquals(new Name(aaName), ac.getIssuer());
      assertEquals(2, ac.getAttributesByOid(new Oid(GROUP)).length);
      // The last byte of the encoding is the last signature byte, so flipping its low bit must
      // make verification with the same authority key fail.
      der[der.length - 1] ^= 1;
      X509Cert aa = new X509Cert(PkiTestData.ca(6, aaName, aaName, key, key, null));
      assertFalse(new AttributeCertificate(der).verifySignature(aa));
   }
}
