/*
 * Syntax-tree node that holds an ordered list of child expressions; size() sums the children's
 * sizes recursively and dump() prints the class name, then each child's dump indented three spaces
 * deeper.
 */
package seltato;

import java.util.Iterator;
import java.util.LinkedList;

public class CompositeExpr extends Expression {

   /**
    * Children keep insertion order, which is the order get() indexes and dump() prints.
    */
   private LinkedList<Expression> children = new LinkedList<Expression>();

   public CompositeExpr() {
      super();
   }

   public void add(Expression expr) {
      children.add(expr);
   }


   @Override
   public int size() {
      int n = 0;
      Iterator<Expression> it = children.iterator();
      while(it.hasNext()) {
         Expression expr = it.next();
         n += expr.size();
      }
      return n;
   }


   /**
    * The index is zero-based; an index outside the list makes LinkedList throw
    * IndexOutOfBoundsException.
    */
   protected Expression get(int index) {
      return children.get(index);
   }

   @Override
   public String dump(String prefix, boolean addPrefix) {
      StringBuilder sb = new StringBuilder();
      if (addPrefix) {
         sb.append(prefix);
      }
      String prefix2 = prefix + "   ";
      sb.append(this.getClass().getName());
      sb.append("\r\n");
      Iterator<Expression> it = children.iterator();
      while(it.hasNext()) {
         Expression expr=it.next();
         sb.append(expr.dump(prefix2,true));
         sb.append("\r\n");
      }
      return sb.toString();
   }

}
