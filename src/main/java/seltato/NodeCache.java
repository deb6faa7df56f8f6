package seltato;

import java.util.HashMap;

/**
 * Node lists of one document kept for reuse, such as "DepthFirstList" (all nodes of the
 * document in document order, without the document itself). Users must not change the lists.
 */
public class NodeCache
{
   private Document root;
   private final HashMap<String, NodeSet> lists = new HashMap<String, NodeSet>();

   public void setRoot( Document root )
   {
      this.root = root;
   }

   public Document getRoot()
   {
      return root;
   }

   /** Same as {@link #getRoot()}. */
   public Document getDocument()
   {
      return root;
   }

   /**
    * Null for a key never put.
    */
   public NodeSet get( String key )
   {
      return lists.get( key );
   }

   /** Same as {@link #get(String)}. */
   public NodeSet getCachedList( String key )
   {
      return lists.get( key );
   }

   public void put( String key, NodeSet list )
   {
      // Replaces any list stored under the same key.
      lists.put( key, list );
   }
}
