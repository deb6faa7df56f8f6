/*
 * Holds an algorithm OID with optional parameters. It is either decoded from a SEQUENCE, whose
 * encoding is kept and returned as is, or built from parts, in which case getDerEncoded encodes a
 * new SEQUENCE. Equality compares the OIDs and the parameters' encodings. The hash uses the OID
 * alone, which stays consistent with equals.
 */
package seltato;

import java.text.ParseException;

/** AlgorithmIdentifier: an algorithm OID with optional parameters. */
public class AlgorithmIdentifier extends RevocationInfo {

   private final Oid algorithm;
   private final RevocationInfo parameters;
   private final int size;

   public AlgorithmIdentifier(DerSequence seq) throws ParseException {
      if (seq.size() < 1 || !(seq.get(0) instanceof Oid)) {
         throw new ParseException("Invalid AlgorithmIdentifier", 0);
      }
      this.algorithm = (Oid) seq.get(0);
      // Only the second element becomes the parameters; any further elements count only in size.
      this.parameters = seq.size() > 1 ? seq.get(1) : null;
      this.size = seq.size();
      // A kept encoding makes getDerEncoded return the decoded bytes unchanged.
      this.encoded = seq.encoded;
   }

   public AlgorithmIdentifier(Oid algorithm, RevocationInfo parameters) {
      this.algorithm = algorithm;
      this.parameters = parameters;
      this.size = null == parameters ? 1 : 2;
   }

   public Oid getAlgorithm() {
      return algorithm;
   }

   public RevocationInfo getParameters() {
      return parameters;
   }

   /** The number of components: 1 without parameters, 2 with. */
   public int size() {
      return size;
   }

   public int getComponentCount() {
      return size;
   }

   @Override
   public byte[] getDerEncoded() {
      if (null != encoded) {
         return encoded;
      }
      DerSequence seq = new DerSequence(true);
      seq.add(algorithm);
      if (null != parameters) {
         seq.add(parameters);
      }
      return seq.getDerEncoded();
   }

   @Override
   public boolean equals(Object o) {
      // Two absent parameters compare equal, because Arrays.equals treats two null arrays as
      // equal. Absent parameters and explicit NULL parameters differ.
      return (o instanceof AlgorithmIdentifier) && algorithm.equals(((AlgorithmIdentifier) o).algorithm)
            && java.util.Arrays.equals(null == parameters ? null : parameters.getEncoded(),
                  null == ((AlgorithmIdentifier) o).parameters ? null : ((AlgorithmIdentifier) o).parameters.getEncoded());
   }

   @Override
   public int hashCode() {
      return algorithm.hashCode();
   }

   @Override
   public String toString() {
      // NULL parameters are left out of the text, just as absent ones are.
      return algorithm.toString() + (null == parameters || parameters instanceof DerNull ? "" : " " + parameters);
   }
}
