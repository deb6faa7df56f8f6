package seltato;

import java.util.Iterator;

/**
 * Represents an XML node that is an XML document, element, attribute or
 * text within an element.
 */
public abstract class Node
{
   /**
    * Gets all children of this node.
    */
   public abstract NodeSet getChildren();

   /**
    * Gets all descendant nodes for this node.
    */
   public NodeSet getAllDescendants()
   {
      // Descendants are collected depth-first in document order: each child comes before its own
      // children.
      NodeSet descendants = new NodeSet();
      collectDescendants( descendants );
      return descendants;
   }

   /**
    * Gets the attributes of this node.
    */
   public abstract NodeSet getAttributeNodes();

   /**
    * Collects all descendants from all the children of this node.
    */
   protected void collectDescendants( NodeSet result )
   {
      // The null test on the iterator is redundant after calling iterator(); a null child set from
      // getChildren would already have failed.
      for( Iterator children = getChildren().iterator();children != null
         && children.hasNext(); )
      {
         Node child = (Node)children.next();
         result.add( child );
         child.collectDescendants( result );
      }
   }

   /** The parent node or null if this node has no parent. */
   private XmlNode parent;

   /**
    * Gets a nodes parent or null.
    */
   public XmlNode getParent()
   {
      return parent;
   }

   /**
    * Assigns a parent to a node.
    */
   public void setParent( XmlNode parent )
   {
      this.parent = parent;
   }

   /**
    * Gets the nodes of an axis of this node.
    */
   public NodeSet getAxis( int axis )
   {
      NodeSet result;
      switch( axis )
      {
         case AxisName.ANCESTOR:
            // Ancestors are returned outermost first, ending with the parent, and include the
            // document when there is one.
            result = getAncestors();
            break;
         case AxisName.ATTRIBUTE:
            result = getAttributeNodes();
            break;
         case AxisName.DESCENDANT:
            result = getAllDescendants();
            break;
         case AxisName.DESCENDANT_OR_SELF:
            result = getAllDescendants();
            result.prepend( this );
            break;
         case AxisName.SELF:
            result = new NodeSet();
            result.addUnique( this );
            break;
         case AxisName.ANCESTOR_OR_SELF:
            // In document order the node itself comes after its ancestors.
            result = getAncestors();
            result.add( this );
            break;
         case AxisName.CHILD:
            // This is the live child set of an element, not a copy, so changing the result changes
            // the tree.
            result = getChildren();
            break;
         case AxisName.FOLLOWING:
            result = collectAxis( true, true );
            break;
         case AxisName.FOLLOWING_SIBLING:
            result = collectAxis( true, false );
            break;
         case AxisName.PRECEDING:
            result = collectAxis( false, true );
            break;
         case AxisName.PRECEDING_SIBLING:
            result = collectAxis( false, false );
            break;
         case AxisName.PARENT:
         {
            result = new NodeSet();
            // A root without a parent has an empty parent axis.
            if( null != getParent() )
               result.addUnique( getParent() );
            break;
         }
         case AxisName.NAMESPACE:
            throw new IllegalArgumentException(
               "Namespace axis not supported." );
         default:
         {
            throw new IllegalArgumentException(
               "Unsupported axis name type " + axis );
         }
      }
      return result;
   }

   /**
    * The XML document that contains a node.
    */
   public Document getDocument()
   {
      // Walks to the topmost node; the result is null if the tree was never placed in a document.
      Node n = this;
      while( true )
      {
         XmlNode nextNode = n.getParent();
         if( null == nextNode )
            break;
         n = nextNode;
      }
      if( n instanceof Document )
         return (Document)n;
      else
         return null;
   }

   /**
    * Collects all ancestors of this node, the outermost first.
    */
   private final NodeSet getAncestors()
   {
      Node n = this;
      NodeSet ancestors = new NodeSet();
      while( true )
      {
         XmlNode nextNode = n.getParent();
         if( null == nextNode )
            break;
         ancestors.prepend( nextNode );
         n = nextNode;
      }
      return ancestors;
   }

   /**
    * Collects a simple axis like following, following-sibling,
    * preceding or preceding-sibling.
    * @param following says whether all following siblings should be
    *           returned or all preceding siblings should be returned.
    * @param withDescendants says whether the descendants of siblings should be
    *           collected also or not.
    */
   protected NodeSet collectAxis( boolean following, boolean withDescendants )
   {
      // Nodes without siblings, like attributes and text, have empty sibling axes; Element
      // overrides this.
      NodeSet result = new NodeSet();
      return result;
   }

   /**
    * Gets the namespace of a specified prefix by asking the parent.
    * @see Element#getNamespaceUri(String)
    */
   public String getNamespaceUri( String prefix )
   {
      // A node without a parent fails here with a NullPointerException.
      return getParent().getNamespaceUri( prefix );
   }

   /**
    * Detaches this node and all descendants from their parents.
    */
   public void detach()
   {
      // Detach all the children if there are any
      if( children != null )
      {
         // Detaches the whole subtree recursively and drops the child set, so this node has no
         // children afterwards.
         for( Iterator c = children.iterator();c.hasNext(); )
         {
            Node child = (Node)c.next();
            child.setParent( null );
            child.detach();
         }
         children.clear();
         children = null;
      }
      // Detach this node from the parent and from the parent's child set
      if( null != parent && null != parent.children )
         parent.children.remove( this );
      parent = null;
   }

   /** A set of child nodes or null if this XML element has no children. */
   protected NodeSet children;

}
