/*
 * Holds a reference to the map passed to its constructor and exposes nothing else.
 */
package seltato;

import java.util.Map;

public class MapWrapper<K,V> {
   
   private Map<K,V> map;

   public MapWrapper(Map<K,V> map) {
      super();
      this.map = map;
   }

}
