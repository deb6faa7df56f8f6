package seltato;

import java.awt.Rectangle;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class represents a page within a PDF file.
 */
public class PdfPage extends PdfObjectBase
{
   /** The MediaBox of this PDF page */
   private Rectangle mediaBox;

   /** The CropBox of this PDF page */
   private Rectangle cropBox;

   /** The PDF dictionary of this PDF page */
   private PdfDictionary pageDict;

   /** The PieceInfo block of the PDF dictionary */
   private PdfDictionary pieceInfo;

   /** The Contents stream that draws this PDF page */
   private PdfDictionary contents;

   /** The resources of this PDF page */
   private PdfDictionary resources;

   /** Annotation Objects */
   private ArrayList<FontSource> annotationObjects;

   /** flag indicating if annotations are loaded */
   private boolean annotationsLoaded = false;

   /** The annotation dictionaries of this PDF page */
   private ArrayList<PdfDictionary> annotationDicts;

   /** The Document Object store for this PDF document. */
   private PdfObjectStore reader;

   
   /**
    * Creates a PDFPage object from a PDF Page object that is retrieved via a PDF file reader.
    * @param reader A reader to distinct objects in the PDF file at which this page is located.
    * @param objNr The object number in the PDF file.
    * @param genNr The generation number in the PDF file.
    * @param pageObj The PDF page object, retrieved by a file reader.
    * @throws ParseException if pageObj is not a page type PDF dictionary.
    */
   public PdfPage(PdfObjectStore reader, int objNr, int genNr, PdfDictionary pageObj) throws ParseException
   {
      // The page's own object id is kept in the inherited fields from PdfObjectBase.
      super.objectNumber = objNr;
      super.generationNumber = genNr;
      this.pageDict = pageObj;
      this.reader = reader;
      annotationObjects = new ArrayList<FontSource>();
      annotationDicts = new ArrayList<PdfDictionary>();
      
      // A Type entry that is not a PdfName makes this cast throw ClassCastException rather than
      // ParseException.
      PdfName type = (PdfName)this.pageDict.get("Type");
      if (type == null) {
         throw new ParseException("PDF page object "+objNr+" has no type.", 0);
      }
      if (!type.getValue().equals("Page")) {
         throw new ParseException("PDF page object "+objNr+" is not of type Page, but "+type, 0);
      }
      
      // PieceInfo is resolved eagerly; a non-dictionary value fails the cast here.
      pieceInfo = (PdfDictionary)this.pageDict.resolve("PieceInfo");
      
      PdfObjectBase tmp = this.pageDict.resolve("Contents");
      if (tmp != null) {
         if (tmp instanceof PdfDictionary) {
            contents = (PdfDictionary)tmp;
         } else if (tmp instanceof PdfArray) {
            PdfArray arr = (PdfArray)tmp;
            // An array of content streams is joined into one dictionary, so getContents always
            // yields a single stream.
            mergeContentStreams(arr);
         } else {
            throw new ParseException("Unknwon object for Contents: "+tmp.getClass().getName(), 0);
         }
      }
      
      // Resources: 
      tmp = findInherited("Resources");
      // A page that neither has nor inherits Resources falls back to the store's defaults, then to an empty
      // dictionary, so resources is never null afterwards.
      if (tmp == null) {
         // assume default resources:
         resources = reader.getDefaultResources();
         if (resources == null) {
            resources = new PdfDictionary(reader);
         }
      } else {
         if (tmp instanceof PdfIndirectReference) {
            PdfIndirectReference ref = (PdfIndirectReference)tmp;
            // A reference is resolved one level only; a reference to a reference ends in the
            // ParseException below.
            tmp = reader.getObject(ref.getObjectNumber());
         }
         if (tmp instanceof PdfDictionary) {
            resources = (PdfDictionary)tmp;
         } else {
            throw new ParseException("Unknwon object for Resources: "+tmp.getClass().getName(), 0);
         }
      }
      
      // Annotations:
      tmp = this.pageDict.resolve("Annots");
      if (tmp != null) {
         if (tmp instanceof PdfArray) {
            PdfArray annots = (PdfArray)tmp; 
            for (int i = 0; i < annots.size(); i++) {
               PdfObjectBase annot = annots.get(i);
               if (annot instanceof PdfIndirectReference) {
                  PdfIndirectReference ref = (PdfIndirectReference)annot;
                  // Referenced annotations are cast to PdfDictionary without a type check, so a
                  // non-dictionary target throws here.
                  annot = reader.getObject(ref.getObjectNumber());
                  annotationDicts.add((PdfDictionary)annot);
               } else if (annot instanceof PdfDictionary) {
                  annotationDicts.add((PdfDictionary)annot);
               } else if (annot == null) {
                  // Null and unknown entries are logged and skipped, so one bad annotation does
                  // not stop page loading.
                  Log.warn("null object in annotation array.");
               } else {
                  Log.warn("unknown type of object in annotation array. type is " + annot.getClass().getName());
               }
            }
         } else {
            Log.warn("Unknown object type for Annots: "+tmp.getClass().getName()+". Expected a PDFArray.");
         }
      }
      
      // Now that all needed references are retrieved resolve media box:
      loadMediaBox();
   }

   
   /** Merges the parts of a content stream, separated by spaces, into a new one */
   private final void mergeContentStreams(PdfArray arr) throws ParseException
   {
      // Each stream is preceded by one space, so stream boundaries never join two tokens; for
      // streams of 3 and 4 bytes the result is 9 bytes with spaces at 0 and 4.
      byte[] bytes = new byte[0];
      int pos1 = 0;
      int pos2 = 0;
      for (int i = 0; i < arr.size(); i++) {
         // Every array entry must be an indirect reference; a direct entry throws
         // ClassCastException.
         PdfIndirectReference ref = (PdfIndirectReference)arr.get(i);
         PdfDictionary stream = (PdfDictionary)reader.getObject(ref.getObjectNumber());
         byte[] streamBytes = stream.getStreamBytes();
         pos1 = bytes.length + 1;
         // A stream with no bytes still adds its separating space.
         pos2 = streamBytes == null ? 0 : streamBytes.length;
         byte[] prefix = new byte[pos1];
         System.arraycopy(bytes, 0, prefix, 0, prefix.length-1);
         prefix[prefix.length-1] = 0x20; // " "
         // The buffer is rebuilt for every stream, so total copying grows with the square of the
         // number of streams.
         bytes = new byte[pos1 + pos2];
         System.arraycopy(prefix, 0, bytes, 0, pos1);
         if (streamBytes != null) {
            System.arraycopy(streamBytes, 0, bytes, pos1, pos2);
         }
      }
      
      // The merged bytes are wrapped in a new dictionary that is not part of the file's object
      // table.
      contents = new PdfDictionary(reader, bytes, false);
   }


   /**
    * @return The contents stream content in bytes.
    * @throws ParseException If reading fails.
    */
   public byte[] getContentBytes() throws ParseException
   {
      if (contents == null) {
         return null;
      } else {
         return contents.getStreamBytes();
      }
   }


   /**
    * Returns the rotation of this PDF page from the Rotate key of the Page dictionary or, as the key
    * is inheritable, of its nearest ancestor that has it. If none has it then 0 is returned.
    * 
    * @return The rotation of this PDF page in degree.
    */
   public int getRotation() 
   {
      PdfNumber rotate = null;
      try {
         // A non-numeric Rotate value throws ClassCastException, which this catch does not handle.
         PdfObjectBase r = findInherited("Rotate");
         rotate = (PdfNumber)(r instanceof PdfIndirectReference ? ((PdfIndirectReference)r).dereference(reader) : r);
      } catch (ParseException e) {
         Log.error(e, "Cannot access/read rotation of pdf page.");
      }
      return rotate == null ? 0 : rotate.intValue();
   }


   /**
    * @return The crop box width.
    */
   public int getWidth()
   {
      // Throws NullPointerException when no crop box or media box could be loaded, unlike the
      // rotated getters.
      return getCropBox().width;
   }

   
   /**
    * @return The page width in points (1/72 inch) considering the rotation.
    */
   public int getRotatedWidth()
   {
      Rectangle r = getCropBox();
      if (r != null) {
         // Rotation is reduced to 0 or 90 so that 90, 270 and -90 all swap width and height;
         // values not a multiple of 90 keep the unrotated width.
         int rot = Math.abs(getRotation()) % 180;
         return rot == 90 ? r.height : r.width;
      } else {
         return 0;
      }
   }


   /**
    * @return The page height in points (1/72 inch) considering the rotation.
    */
   public int getRotatedHeight()
   {
      Rectangle r = getCropBox();
      if (r != null) {
         int rot = Math.abs(getRotation()) % 180;
         return rot == 90 ? r.width : r.height;
      } else {
         return 0;
      }
   }


   /**
    * @return The MediaBox of this PDF page.
    */
   public Rectangle getMediaBox()
   {
      // Retries loading on each call while the box is missing; failures are logged and null is
      // returned.
      if (mediaBox == null) {
         try {
            loadMediaBox();
         } catch (ParseException e) {
            Log.error(e);
         }
      }
      return mediaBox;
   }


   /**
    * @return The CropBox of this PDF page.
    */
   public Rectangle getCropBox()
   {
      // Falls back to the MediaBox when no CropBox exists in the page or its ancestors.
      if (cropBox == null) {
         try {
            loadCropBox();
         } catch (ParseException e) {
            Log.error(e);
         }
      }
      return cropBox;
   }
   
   
   /**
    * @return The annotations of this page.
    */
   public Iterator<PdfDictionary> getAnnotations()
   {
      return annotationDicts.iterator();
   }

   
   /**
    * @return True if this page has annotations, otherwise false
    */
   public boolean hasAnnotations()
   {
      return annotationDicts.size() > 0;
   }
   
   
   /**
    * Dereferences the given PDF object if it is a {@link PdfIndirectReference} and
    * returns a rectangle from the dereferenced PDF object.
    * It is expected that the dereferenced PDF object is an array of four numbers.
    * 
    * @param pdfObj The PDF object to be dereferenced.
    * @param refName The name of the reference, which used by calling method to obtain the given PDF object.
    * @return The {@link Rectangle} represented by the given PDF object.
    * @throws ParseException If the given PDF object cannot be dereferenced or cannot be resolved into a Rectangle.
    */
   private final Rectangle resolveRectangle(PdfObjectBase pdfObj, String refName) throws ParseException
   {
      if (pdfObj instanceof PdfIndirectReference) {
         PdfIndirectReference ref = (PdfIndirectReference)pdfObj;
         pdfObj = reader.getObject(ref.getObjectNumber());
      }
      if (!(pdfObj instanceof PdfArray)) {
         throw new ParseException("Cannot extract "+refName+" from page dictionary", -1);
      } else {
         return toRectangle((PdfArray)pdfObj);
      }
   }
   
   
   /**
    * Convert four Numbers in the given PDF array into a Rectangle.
    * @param ary The PDF array that must contain four numbers to be converted to a Rectangle
    * @return The Rectangle represented by the given PDF array.
    * @throws ParseException If number of coordinates in the PDF array is not four.
    */
   public static final Rectangle toRectangle (PdfArray ary) throws ParseException
   {
      // Four numbers are required; x1,y1,x2,y2 may be in any corner order.
      float[] coords = ary.toFloatArray();
      if(coords.length != 4)
         throw new ParseException("PDF rectangle has " + coords.length + " coordinates instead of 4.", 0);
      //Change to int to round values:
      int x1 = Math.round(coords[0]);
      int y1 = Math.round(coords[1]);
      int x2 = Math.round(coords[2]);
      int y2 = Math.round(coords[3]);
      
      
      //Convert to never negative values:
      int minx = Math.min(x1, x2);
      int miny = Math.min(y1, y2);
      int width = Math.abs(x1-x2);
      int height = Math.abs(y1-y2);

      return new Rectangle(minx, miny, width, height);
   }


   /**
    * Resolves the media box rectangle for this page.
    * @throws ParseException
    */
   private final void loadMediaBox() throws ParseException
   {
      PdfObjectBase value = findInherited("MediaBox");
      mediaBox = resolveRectangle(value, "MediaBox");
   }
   

   /**
    * Resolves the crop box rectangle for this page.
    * @throws ParseException
    */
   private final void loadCropBox() throws ParseException
   {
      PdfObjectBase value = findInherited("CropBox");
      if (value == null) {
         cropBox = getMediaBox();
      } else {
         cropBox  = resolveRectangle(value, "CropBox");
      }
   }
   
   
   /**
    * Searches for an inherited attributed from hierarchy PDF dictionary of this PDF page object.
    * @param key The name of the inherited and searched PDF attribute.
    * @return The PDF object that represents the attribute value.
    */
   private final PdfObjectBase findInherited(String key) throws ParseException
   {
      // Inheritable keys are looked up first in the page, then up the Parent chain until found or
      // no parent remains.
      PdfObjectBase res = this.pageDict.get(key);
      if (res == null) {
         boolean more = true;
         PdfDictionary parent = pageDict;
         while (res == null && more) {
            // The loop has no cycle guard, so a Parent chain that loops without the key never
            // ends.
            PdfObjectBase tmp = parent.resolve("Parent");
            if (tmp == null) {
               more = false;
            } else {
               parent = (PdfDictionary)tmp;
               res = parent.get(key);
            }
         }
      }
      return res;
   }

   
   /** Releases all loaded annotation objects of this page */
   final void clearAnnotations()
   {
      // Releases every loaded annotation source before clearing the list; nulling the loop
      // variable has no effect.
      for (FontSource source : annotationObjects) {
         source.release();
         source = null;
      }
      annotationObjects.clear();
      annotationsLoaded = false;
   }
   
   

   /**
    * @return The contents stream of the page.
    */
   public PdfDictionary getContents()
   {
      return contents;
   }
   
   
   /**
    * @return The resources dictionary of the PDF page.
    */
   public PdfDictionary getResources()
   {
      return resources;
   }

   
   /**
    * @return The PdfDictionary of this PDF Page
    */
   public PdfDictionary getPageDict() 
   {
      return pageDict;
   }
   
   
   @Override
   public PdfObjectBase copy()
   {
      // Pages are not copyable; callers receive null.
      return null;
   }
   
   
   @Override
   public boolean equals(Object o)
   {
      // Pages compare by identity only.
      return this == o;
   }
   
   
   /** Frees all references from this object */
   final void release()
   {
      // Annotations are cleared first because clearAnnotations iterates annotationObjects, which
      // is nulled just after.
      this.clearAnnotations();
      this.annotationObjects = null;
      reader = null;
      pageDict = null;
      pieceInfo = null;
      contents = null;
      resources = null;
      this.annotationDicts.clear();
      // After release the page holds no reader or dictionaries, so most getters return null or
      // throw.
      annotationDicts = null;
   }
   
   
   
}
