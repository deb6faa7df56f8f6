/*
 * Decodes certificate extensions and picks the subclass for each type OID. fromSequence checks the
 * Extension SEQUENCE, reads the critical flag and tries to parse the OCTET STRING content as
 * ASN.1. It then hands the result to create, which tests the OID against a fixed list in order and
 * otherwise falls back to OcspExtensionValue. Subclass constructors set oid, critical and value.
 * getDerEncoded returns a kept encoding when there is one, and otherwise rebuilds the Extension
 * from those three fields.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * An extension or attribute: type OID, critical flag and decoded value. The factories return the
 * subclass that belongs to the OID.
 */
public abstract class Attribute extends RevocationInfo {

   /**
    * Raw content octets of an OID, tested with Oid.matches like the named constants.
    */
   private static final byte[] ARCHIVE_CUTOFF = { 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01, 0x06 };

   protected Oid oid;
   protected boolean critical;
   protected RevocationInfo value;

   public Oid getOid() {
      return oid;
   }

   /** Decodes an Extension {extnID, critical DEFAULT FALSE, extnValue OCTET STRING}. */
   public static Attribute fromSequence(DerSequence ext) throws IOException, ParseException {
      if (ext.size() < 2 || !(ext.get(0) instanceof Oid) || !(ext.get(ext.size() - 1) instanceof DerOctetString)) {
         throw new ParseException("Invalid extension " + ext, 0);
      }
      // The value is always the last element, so a two-element sequence is not critical. A middle
      // element that is not a BOOLEAN also counts as not critical.
      boolean critical = ext.size() > 2 && (ext.get(1) instanceof DerBoolean) && ((DerBoolean) ext.get(1)).getValue();
      DerOctetString octets = (DerOctetString) ext.get(ext.size() - 1);
      RevocationInfo value;
      try {
         // Content that is not valid ASN.1 is kept as the DerOctetString itself, so the factory
         // still receives a value.
         value = Asn1Parser.parse(octets.getOctets());
      } catch (IOException | ParseException e) {
         value = octets;
      }
      Attribute a = create(value, (Oid) ext.get(0), critical, true);
      // Keeping the decoded bytes makes getDerEncoded return the original encoding instead of
      // rebuilding it.
      a.encoded = ext.encoded;
      return a;
   }

   public static Attribute fromExtension(DerSequence ext) throws IOException, ParseException {
      return fromSequence(ext);
   }

   public static Attribute parse(DerSequence ext) throws IOException, ParseException {
      return fromSequence(ext);
   }

   /**
    * Builds the attribute for an already decoded value.
    * @param isExtension true for a certificate extension, false for an attribute value
    */
   public static Attribute create(RevocationInfo value, Oid type, boolean critical, boolean isExtension)
         throws IOException, ParseException {
      // The first matching OID wins, and an OID matching none of them becomes an
      // OcspExtensionValue.
      if (type.matches(Oid.BASIC_CONSTRAINTS)) {
         return new BasicConstraintsExtension(type, critical, value);
      } else if (type.matches(Oid.KEY_USAGE)) {
         return new KeyUsageExtension(type, critical, value);
      } else if (type.matches(Oid.SUBJECT_KEY_IDENTIFIER)) {
         return new SubjectKeyIdExtension(type, critical, value);
      } else if (type.matches(Oid.AUTHORITY_KEY_IDENTIFIER)) {
         return new AuthorityKeyIdExtension(type, critical, value);
      } else if (type.matches(Oid.SUBJECT_ALT_NAME)) {
         return new SubjectAltNameExtension(type, critical, value);
      } else if (type.matches(Oid.CERTIFICATE_POLICIES)) {
         return new CertificatePoliciesExtension(type, critical, value);
      } else if (type.matches(Oid.PERSONAL_INFO)) {
         return new PersonalInfoExtension(type, critical, value);
      } else if (type.matches(Oid.DATE_OF_CERT_GEN)) {
         return new GenerationDate(type, critical, value);
      } else if (type.matches(Oid.RETRIEVE_IF_ALLOWED)) {
         return new RetrieveIfAllowedExtension(type, critical, value);
      } else if (type.matches(ARCHIVE_CUTOFF)) {
         return new OcspArchiveCutoffExtension(type, critical, value);
      }
      return new OcspExtensionValue(type, critical, value);
   }

   /** The value, printed by the subclass. */
   @Override
   public String formatValue(String indent, boolean withValueTag) throws ParseException {
      return value.formatValue(indent, withValueTag);
   }

   @Override
   public byte[] getDerEncoded() {
      if (null != encoded) {
         return encoded;
      }
      DerSequence seq = new DerSequence(true);
      seq.add(oid);
      // The flag is written only when true, because DER leaves out a DEFAULT FALSE value.
      if (critical) {
         seq.add(new DerBoolean(true));
      }
      // The extnValue is an OCTET STRING holding the value's full encoding.
      seq.add(new DerOctetString(value.getEncoded()));
      return seq.getDerEncoded();
   }

   @Override
   public String toString() {
      try {
         return formatValue("", false);
      } catch (ParseException e) {
         // A failed format shows the exception text instead of throwing.
         return e.toString();
      }
   }
}
