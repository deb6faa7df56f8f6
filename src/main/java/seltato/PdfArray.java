/*
 * Holds the items of a PDF array in order, parsed from a tokenizer or added one at a time, and
 * writes them back as bracketed, space-separated PDF syntax. The store passed in resolves indirect
 * references when items are read as numbers, and copies carry it over.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * A PDF array: [ obj obj ... ].
 */
public class PdfArray extends PdfObject
{
   private final ArrayList<PdfObject> items = new ArrayList<PdfObject>();

   /** The store that resolves references in this array; may be null. */
   private PdfObjectStore store;

   /** Reads the array's items after its '[' was read, up to and including the ']'. */
   public PdfArray(StreamTokenizer input, PdfFile file, PdfObjectStore objectStore) throws ParseException
   {
      store = objectStore;
      while (true) {
         try {
            input.nextToken();
         } catch (IOException e) {
            throw new ParseException("Cannot read PDF array: " + e.getMessage(), 0);
         }
         if (input.ttype == ']') {
            return;
         }
         if (input.ttype == StreamTokenizer.TT_EOF) {
            throw new ParseException("PDF array is not closed.", 0);
         }
         // The token goes back so that PdfObject.parse reads the item's first token itself; only
         // ']' ends the loop, and end of input fails.
         input.pushBack();
         items.add(PdfObject.parse(input, file, objectStore, true, false, false));
      }
   }

   /** An empty array. */
   public PdfArray(PdfObjectStore objectStore)
   {
      store = objectStore;
   }

   public int size()
   {
      return items.size();
   }

   public PdfObjectBase get(int index)
   {
      return items.get(index);
   }

   public void add(PdfObject item)
   {
      items.add(item);
   }

   /** @return The items as numbers; references are resolved. */
   public float[] toFloatArray() throws ParseException
   {
      float[] f = new float[items.size()];
      for (int i = 0; i < f.length; i++) {
         PdfObjectBase o = items.get(i);
         // Without a store a reference stays unresolved and then fails the number check below.
         if (o instanceof PdfIndirectReference && store != null) {
            o = ((PdfIndirectReference)o).dereference(store);
         }
         if (!(o instanceof PdfNumber)) {
            throw new ParseException("PDF array item " + i + " is not a number: " + o, 0);
         }
         // Each value passes through double and is narrowed to float.
         f[i] = (float)((PdfNumber)o).doubleValue();
      }
      return f;
   }

   @Override
   public void writeTo(OutputStream os, boolean refs) throws IOException
   {
      os.write('[');
      for (int i = 0; i < items.size(); i++) {
         if (i > 0) {
            os.write(' ');
         }
         // With refs true, an item that has a nonzero object number is written as "n g R" in place
         // of its content.
         PdfDictionary.writeItem(os, items.get(i), refs);
      }
      os.write(']');
   }

   @Override
   public PdfArray copy()
   {
      PdfArray copy = new PdfArray(store);
      for (PdfObject o : items) {
         copy.items.add(o.copy());
      }
      // The items are copied one by one, but the store is shared with the original; the copy keeps
      // this array's object and generation numbers.
      copy.setRef(objectNumber, generationNumber);
      return copy;
   }

   @Override
   public boolean equals(Object o)
   {
      return o instanceof PdfArray && ((PdfArray)o).items.equals(items);
   }

   @Override
   public int hashCode()
   {
      return items.hashCode();
   }

   @Override
   public String toString()
   {
      return items.toString();
   }
}
