package seltato;

import java.util.HashMap;

/**
 * This class provides an OCSP cache and lookup method for it.
 * There is no cache valid check here.
 * We simply store byte array in a byte-array hashmap that has an additional transform method for easy lookup.
 */
public class OcspCache implements ByteTransform, OcspSource
{
  /**
   * private cache
   */
  private HashMap<BytesKey, byte[]> byteCache = new HashMap<BytesKey, byte[]>();
  /**
   * private cache
   */
  private HashMap<BytesKey, OcspResponseEntry> responseCache = new HashMap<BytesKey, OcspResponseEntry>();
  

  /**
   * Adds an entry to the OCSP cache, without a validity check.
   * @param key A reference value to check later on.
   * @param ocsp The OCSP value itself.
   */
  public void put(byte[] key, byte[] ocsp)
  {      
    // A later put with the same key bytes replaces the earlier response; keys compare by content
    // through BytesKey.
    byteCache.put(new BytesKey(key), ocsp); 
    responseCache.put(new BytesKey(key), new OcspResponseEntry(ocsp));
  }
  
  /* (non-Javadoc)
   * @see seltato.ByteTransform#transform(byte[])
   */
  public byte[] transform(byte[] in)
  {
    // Returns null when no entry exists for the given bytes, which callers use to fall back to
    // other sources.
    return byteCache.get(new BytesKey(in));
  }

  
  /**
   * get response
   * @param in the entry for which to get the response
   * @return the response associated with an entry or null
   */
  public OcspResponseEntry getResponse(byte[] in)
  {
    // Returns null when put was never called with these key bytes.
    return responseCache.get(new BytesKey(in));
  }
  
  
}
