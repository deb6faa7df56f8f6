package seltato;

import java.util.Arrays;

/**
 * A specialized stack for XML elements.
 */
public class ElementStack
{
   /** The storage of the stack. */
   Element[] elements;

   /** The current number of elements within the stack. */
   int count = 0;

   /**
    * Creates a new stack for XML elements.
    */
   public ElementStack()
   {
      // Starts with room for 16 elements and doubles when needed.
      elements = new Element[16];
   }

   public void push( Element e )
   {
      // Grows one slot early, so the array always has at least one free slot after a push; with 16
      // slots it doubles at the 15th push.
      if( count + 1 >= elements.length )
         elements = Arrays.copyOf( elements, elements.length * 2 );
      elements[count++] = e;
   }

   /**
    * Removes the element on the top of the stack and returns this
    * element (the same object) back.
    */
   public Element pop()
   {
      // Popping or peeking an empty stack throws ArrayIndexOutOfBoundsException.
      return elements[--count];
   }

   /**
    * Returns the top element and does not remove it. This is be the same
    * object that is returned by {@link #pop()}.
    */
   public Element peek()
   {
      return elements[count - 1];
   }

   public int size()
   {
      return count;
   }

   /**
    * Clears the stack and allows to be garbage collected.
    */
   public void dispose()
   {
      // Remove the objects from the stack
      for( int i = 0;i < elements.length;i++ )
         elements[i] = null;
      elements = null;
      // After dispose the count is -1 and the array is null, so the stack cannot be used again.
      count = -1;
   }

}
