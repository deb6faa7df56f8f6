package seltato;

import java.text.ParseException;
import java.util.Iterator;

/**
 * A path expression that may contain only a step or a path and an additional
 * composite expression.
 */
public class PathExpr extends CompositeExpr
{
   /** The left and maybe single part of that path expression. */
   private FilterExpr left;

   /** The right hand side within a path. */
   private StepExpr right;

   /**
    * Whether the left nodes already contain their descendants; if not, they
    * are added before the right part is evaluated.
    */
   private boolean withDescendants;

   /** Null when not set. */
   private NodeSetExpression single;

   /** The relative path of an absolute location path, or null for "/". */
   private StepExpr path;

   /** Whether a leading "//" makes the path start at the document and each descendant. */
   private boolean includeParent;

   /** Whether this is an absolute location path. */
   private boolean absolute;

   /**
    * Creates a path with a left and a right part.
    * @param left is the left part.
    * @param right is the right part that is evaluated for the left nodes.
    * @param withDescendants is false when the descendants of the left nodes
    *           should be added to the left nodes.
    */
   public PathExpr( FilterExpr left, StepExpr right, boolean withDescendants )
   {
      this.left = left;
      this.right = right;
      this.withDescendants = withDescendants;
      add( left );
      add( right );
   }

   /**
    * Constructs a node set expression with no right side.
    */
   public PathExpr( FilterExpr left )
   {
      this.left = left;
      add( left );
   }

   /**
    * Creates a simple path with a single expression.
    */
   public PathExpr( NodeSetExpression single )
   {
      this.single = single;
      add( single );
   }

   /**
    * Creates an absolute location path: "/" followed by path, or "//" followed by path when
    * includeParent is set.
    */
   public PathExpr( StepExpr path, boolean includeParent )
   {
      this.path = path;
      this.includeParent = includeParent;
      this.absolute = true;
      if( null != path )
         add( path );
   }

   public int getPriority()
   {
      // A bare root path counts 1; otherwise the leading slash adds 1 to the step length.
      return (path == null) ? 1 : (path.getPriority() + 1);
   }

   /**
    * Evaluates an absolute location path. The steps run in a new context at the document (and,
    * after "//", at each of its descendants), so the caller's context stays as it is.
    */
   public NodeSet evaluate( EvalContext context, NodeCache cache ) throws ParseException
   {
      Document document = context.getNode().getDocument();
      NodeSet starts = new NodeSet();
      starts.addUnique( document );
      if( includeParent )
         starts.addAll( document.getAllDescendants() );
      if( null == path )
         return starts;
      NodeSet nodeset = new NodeSet();
      for( Iterator nodes = starts.iterator();nodes.hasNext(); )
      {
         EvalContext start = new EvalContext( (Node)nodes.next(), 1, 1,
            context.getHereNode(), context.getEnvironment() );
         nodeset.addAll( path.evaluate( start, cache ) );
      }
      return nodeset;
   }

   /**
    * Gets the step count within the left path and the steps within the right
    * path expression.
    */
   public int getStepCount()
   {
      if( absolute )
         return getPriority();
      // The priority of a single or right expression stands for its step count.
      if( null != single )
         return single.getPriority();
      // There is a right optional part
      if( null != right )
         return right.getPriority() + left.length() + 1;
      else
         // Only left.
         return left.length();
   }

   /**
    * Evaluates a path. The right part is evaluated for each node that the
    * left part returns.
    */
   public Value evaluate( EvalContext context ) throws ParseException
   {
      if( absolute )
         return evaluate( context, null );
      if( null != single )
         return single.evaluate( context );
      // There is no right operand.
      if( null == right )
         return left.evaluate( context );
      Value value = left.evaluate( context );
      // Only node sets can be the left side of a path.
      if( !( value instanceof NodeSet ) )
      {
         String message = "PathExpr operator cannot work, because"
            + " the type of the left operand is no node set," + " but "
            + value.getClass().getName();
         throw new ParseException( message, 0 );
      }
      NodeSet leftNodes = (NodeSet)value;
      // When the left nodes lack their descendants, each element's subtree is added so the right
      // step can match at any depth.
      if( !withDescendants )
      {
         NodeSet allLeftNodes = new NodeSet();
         for( Iterator nodes = leftNodes.iterator();nodes.hasNext(); )
         {
            Node leftNode = (Node)nodes.next();
            allLeftNodes.addUnique( leftNode );
            if( leftNode instanceof Element )
               allLeftNodes.addAll( ((Element)leftNode).getAllDescendants() );
         }
         leftNodes = allLeftNodes;
      }
      NodeSet result = new NodeSet();
      for( Iterator nodes = leftNodes.iterator();nodes.hasNext(); )
      {
         // Evaluate the right part for each left node.
         Node leftNode = (Node)nodes.next();
         // The new context for leftNode within left side
         EvalContext range = new EvalContext( leftNode, 1, 1,
            context.getHereNode(), context.getEnvironment() );
         // Results from all left nodes are merged into one set.
         result.addAll( right.evaluate( range ) );
      }
      return result;
   }
}
