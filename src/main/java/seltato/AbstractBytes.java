/*
 * Wraps a byte array so that equality, hashing and ordering all go by its content. The constructor
 * and the getter each clone the array, so the caller's array and the stored one stay separate.
 */
package seltato;

import java.io.Serializable;
import java.util.Arrays;

/** A byte array compared and hashed by content. */
public abstract class AbstractBytes implements Serializable, Comparable {

   private static final long serialVersionUID = 1L;

   protected byte[] bytes;

   protected AbstractBytes() {
      this.bytes = new byte[0];
   }

   protected AbstractBytes(byte[] bytes) {
      this.bytes = bytes.clone();
   }

   public byte[] getBytes() {
      return bytes.clone();
   }

   public int compareTo(Object o) {
      // Compares byte by byte as unsigned values, so 0x80 sorts after 0x7F. An argument of another
      // type throws ClassCastException.
      return Arrays.compareUnsigned(bytes, ((AbstractBytes) o).bytes);
   }

   @Override
   public boolean equals(Object o) {
      return (o instanceof AbstractBytes) && Arrays.equals(bytes, ((AbstractBytes) o).bytes);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(bytes);
   }
}
