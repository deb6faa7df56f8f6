package seltato;

import java.util.Arrays;

/** Key of the trust store: a name with a key identifier or serial number (or none). */
public class CertRequest {

   private final Name name;
   private final byte[] id;

   public CertRequest(Name name, byte[] keyIdOrSerial) {
      this.name = name;
      // Copied, so later changes to the caller's array cannot change equals or hashCode of a
      // stored key.
      this.id = null == keyIdOrSerial ? null : keyIdOrSerial.clone();
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof CertRequest)) {
         return false;
      }
      CertRequest r = (CertRequest) o;
      return (null == name ? null == r.name : name.equals(r.name)) && Arrays.equals(id, r.id);
   }

   @Override
   public int hashCode() {
      // Consistent with equals: a null name and a null id both hash as 0.
      return (null == name ? 0 : name.hashCode()) * 31 + Arrays.hashCode(id);
   }

   @Override
   public String toString() {
      return name + (null == id ? "" : " " + HexUtil.toHex(id));
   }
}
