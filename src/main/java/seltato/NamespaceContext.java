package seltato;

/**
 * Represents namespace context for an XML node.
 */
public interface NamespaceContext
{
   /**
    * Gets the prefix of a node.
    */
   public String getPrefix();

   /**
    * The simple node name without the prefix.
    */
   public String getLocalName();

   /**
    * Resolves the prefix to a namespace URI.
    * @param prefix is a namespace prefix.
    */
   public String getNamespaceUri( String prefix );
}
