/*
 * Abstract base for expression nodes; toString() renders the node with dump, using an empty prefix
 * that is not printed.
 */
package seltato;

public abstract class Expression {

   public abstract int size();

   public abstract String dump(String prefix, boolean addPrefix);
   
   @Override
   public String toString() {
      return dump("",false);
   }

}
