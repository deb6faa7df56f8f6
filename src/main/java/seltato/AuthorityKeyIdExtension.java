/*
 * Decodes the authority key identifier value, a SEQUENCE of context-tagged elements: [0] key id,
 * [1] issuer GeneralNames and [2] serial. An untagged element or any other tag makes the
 * constructor throw ParseException. Elements absent from the sequence leave their fields null,
 * which is what the getters then return.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/** Authority key identifier (2.5.29.35): key id, issuer name and serial of the issuer's certificate. */
public class AuthorityKeyIdExtension extends Attribute {

   private byte[] keyId;
   private Name issuer;
   private BigInteger serialNumber;

   AuthorityKeyIdExtension(Oid oid, boolean critical, RevocationInfo value) throws ParseException {
      this.oid = oid;
      this.critical = critical;
      this.value = value;
      if (!(value instanceof DerSequence)) {
         throw new ParseException("Authority key identifier must be a SEQUENCE", 0);
      }
      DerSequence seq = (DerSequence) value;
      for (int i = 0; i < seq.size(); i++) {
         if (!(seq.get(i) instanceof TaggedObject)) {
            throw new ParseException("Invalid authority key identifier", i);
         }
         TaggedObject t = (TaggedObject) seq.get(i);
         switch (t.getTag()) {
         case 0:
            keyId = t.getContentBytes();
            break;
         case 1:
            // getContentAs(16) reads [1] as a SEQUENCE of GeneralNames. The loop stops at the
            // first entry that yields a non-null directory name.
            DerSequence names = (DerSequence) t.getContentAs(16);
            for (int j = 0; j < names.size() && null == issuer; j++) {
               issuer = new X500NameEntry((TaggedObject) names.get(j)).getDirectoryName();
            }
            break;
         case 2:
            // The content is read as two's complement, so a leading zero byte keeps a high bit
            // from making it negative. For example, 00 FF gives 255.
            serialNumber = new BigInteger(t.getContentBytes());
            break;
         default:
            throw new ParseException("Invalid authority key identifier tag " + t.getTag(), i);
         }
      }
   }

   /** The key identifier, or null. */
   public byte[] getKeyId() {
      // Returns a copy, so callers cannot alter the stored id.
      return null == keyId ? null : keyId.clone();
   }

   /** The directory name of the issuer's issuer, or null. */
   public Name getIssuer() {
      return issuer;
   }

   /** The serial number of the issuer's certificate, or null. */
   public BigInteger getSerialNumber() {
      return serialNumber;
   }

   @Override
   public String formatValue(String indent, boolean withValueTag) {
      // Absent fields are left out, so an extension with only a key id prints just
      // keyIdentifier=<hex>.
      return (null != keyId ? "keyIdentifier=" + HexUtil.toHex(keyId) : "")
            + (null != issuer ? " issuer=" + issuer : "") + (null != serialNumber ? " serial=" + serialNumber : "");
   }
}
