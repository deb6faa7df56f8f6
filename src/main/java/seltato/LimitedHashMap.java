package seltato;

import java.util.HashMap;

/**
 * This is a specialized HashMap with additional limits for the key length
 * and the maximum size of the map.
 */
public class LimitedHashMap<K, V> extends HashMap<K, V>
{
   /** The maximum key length for any HashMap key within this instance. */
   private int maxKeyLength = -1;

   /** The maximum number of elements allowed for this hash map. */
   private int maxSize = -1;

   /**
    * Creates a hashmap with no key length and without a limited size.
    */
   public LimitedHashMap()
   {
      this( -1, -1 );
   }

   /**
    * Creates a hashmap with a specified maximum size and optionally a
    * maximum allowed key length.
    * @param maxSize is the initial and the maximum size of the hash map.
    * @param maxKeyLength is the maximum possible key length that is allowed.
    *           If it is not positive, the key length is not limited.
    */
   public LimitedHashMap( int maxSize, int maxKeyLength )
   {
      // A positive maxSize is also the initial capacity; otherwise the HashMap default of 16 is
      // used.
      super( maxSize > 0 ? maxSize : 16 );
      this.maxSize = maxSize;
      this.maxKeyLength = maxKeyLength;
   }

   /**
    * Puts a key and an object into the map, but throws an
    * IllegalArgumentException when its key or its size exceeds a defined
    * limit. Those limits can be defined within the
    * {@link #LimitedHashMap(int, int)} constructor. When one of those
    * limits has been exceeded, an exception will be thrown and the
    * key/value pair will never be added.
    * @param key is the key that must be a String instance when the key
    *           length is limited.
    * @param value is the content.
    */
   @Override
   public V put( K key, V value )
   {
      // Check the key
      if( maxKeyLength > 0 )
      {
         // With a key length limit only String keys are accepted.
         if( !( key instanceof String ) )
            throw new IllegalArgumentException(
               "The key must be an instance of java.lang.String" );
         String keyText = (String)key;
         if( keyText.length() > maxKeyLength )
            throw new IllegalArgumentException( "The string key exceeds a"
               + " maximal length of " + maxKeyLength + " with an actual"
               + " length of " + keyText.length() + " characters: "
               + keyText.substring( 0, maxKeyLength / 2 ) + "..." );
      }
      // Check the size of the map
      if( maxSize > 0 && maxSize <= size() && !containsKey( key ) )
         throw new IllegalArgumentException(
            "The size of hashmap exceeds the definied maximal allowed size of "
               + maxSize + "." );
      return super.put( key, value );
   }

}
