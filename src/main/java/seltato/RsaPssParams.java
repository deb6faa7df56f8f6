/*
 * Holds the hash and salt length of RSA-PSS, either read from a parsed parameter sequence or given
 * directly. Reading fills in defaults for missing fields and keeps the input's encoding so it is
 * written back unchanged; built values are encoded as a new sequence with the hash, an MGF1
 * identifier over that same hash, and the salt.
 */
package seltato;

import java.text.ParseException;

/** RSASSA-PSS-params (RFC 4055): hash, MGF1 hash, salt length; trailer field 1. */
public class RsaPssParams extends RevocationInfo {

   private final Oid hashAlgorithm;
   private final int saltLength;

   /**
    * @param params the parameters, null or empty for the defaults
    * @param hashOid the hash to assume when the parameters name none (null: SHA-1)
    */
   public RsaPssParams(DerSequence params, Oid hashOid) throws ParseException {
      // Defaults used when the sequence lacks a field: the caller's hash, else SHA-1, and a salt
      // of 20.
      Oid hash = null != hashOid ? hashOid : new Oid(Oid.SHA1);
      int salt = 20;
      for (int i = 0; null != params && i < params.size(); i++) {
         // Every element must be a tagged object; an untagged one fails with its index as the
         // error offset.
         if (!(params.get(i) instanceof TaggedObject)) {
            throw new ParseException("Invalid RSA-PSS parameters", i);
         }
         TaggedObject t = (TaggedObject) params.get(i);
         RevocationInfo v = t.getObject();
         switch (t.getTag()) {
         case 0:
            hash = new AlgorithmIdentifier((DerSequence) v).getAlgorithm();
            break;
         // The MGF field is accepted but not read, so its hash never reaches getHashAlgorithm.
         case 1:
            break;
         case 2:
            salt = ((DerInteger) v).getValue().intValue();
            break;
         case 3:
            // The trailer field is optional, but when present any value other than 1 is rejected.
            if (((DerInteger) v).getValue().intValue() != 1) {
               throw new ParseException("RSA-PSS trailer field must be 1", i);
            }
            break;
         default:
            throw new ParseException("Invalid RSA-PSS parameter [" + t.getTag() + "]", i);
         }
      }
      this.hashAlgorithm = hash;
      this.saltLength = salt;
      // A sequence built in code may have a null encoding, in which case getDerEncoded builds one.
      if (null != params) {
         this.encoded = params.encoded;
      }
   }

   public RsaPssParams(Oid hashAlgorithm, int saltLength) {
      this.hashAlgorithm = hashAlgorithm;
      this.saltLength = saltLength;
   }

   public Oid getHashAlgorithm() {
      return hashAlgorithm;
   }

   public int getSaltLength() {
      return saltLength;
   }

   @Override
   public byte[] getDerEncoded() {
      // The kept encoding wins over the fields, so a parsed value is written exactly as read.
      if (null != encoded) {
         return encoded;
      }
      DerSequence seq = new DerSequence(true);
      AlgorithmIdentifier hash = new AlgorithmIdentifier(hashAlgorithm, new DerNull());
      seq.add(new TaggedObject(hash, 0, false));
      // MGF1 is given the same hash identifier as the signature hash; the trailer field is left
      // out.
      seq.add(new TaggedObject(new AlgorithmIdentifier(new Oid(Oid.MGF1), hash), 1, false));
      seq.add(new TaggedObject(new DerInteger(java.math.BigInteger.valueOf(saltLength)), 2, false));
      return seq.getDerEncoded();
   }

   @Override
   public String toString() {
      return "RSASSA-PSS hash=" + hashAlgorithm + " salt=" + saltLength;
   }
}
