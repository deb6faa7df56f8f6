package seltato;

/**
 * The context of an XPath evaluation: context node, size and position, the node here()
 * returns and the namespace bindings.
 */
public class EvalContext
{
   private final Node node;
   private final int size;
   private final int position;
   private final Node hereNode;
   private final NamespaceBindings namespaces;

   public EvalContext( Node node, int size, int position, Node hereNode,
      NamespaceBindings namespaces )
   {
      this.node = node;
      this.size = size;
      this.position = position;
      this.hereNode = hereNode;
      this.namespaces = namespaces;
   }

   public Node getNode()
   {
      return node;
   }

   /**
    * Returns the same node as getNode.
    */
   public Node getContextNode()
   {
      return node;
   }

   public int getPosition()
   {
      return position;
   }

   public int getContextSize()
   {
      return size;
   }

   public Node getHereNode()
   {
      // Null when the caller gave no here node.
      return hereNode;
   }

   public NamespaceBindings getEnvironment()
   {
      return namespaces;
   }

   /**
    * Gets the namespace URI bound to a prefix, or null.
    */
   public String lookupNamespace( String prefix )
   {
      // Without bindings every prefix resolves to null instead of failing.
      return null == namespaces ? null : namespaces.getNamespace( prefix );
   }
}
