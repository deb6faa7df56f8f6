package seltato;

/**
 * Interface for byte transformations, used to generalize some caches. 
 */
public interface ByteTransform
{
  /**
   * transforms a byte array of arbitrary length into  another byte array.
   * @param in The input array to be transformed.
   * 
   * @return A non-null array, if the transformation has been set up for the given input. 
   */
  byte[] transform(byte[] in);
}
