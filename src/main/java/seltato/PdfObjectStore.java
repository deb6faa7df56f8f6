/*
 * Loads a PDF from its bytes and serves object lookups, PDF/A checks and signature queries, and it
 * can append one signature as an incremental update. The constructor follows the cross-reference
 * sections from startxref along /Prev and /XRefStm into the xref map, keeping the newest entry for
 * each number. getObject then parses objects lazily from those offsets or from decoded object
 * streams, and caches them. prepareSignature writes the update into a new array, replaces data
 * with it and records the /Contents placeholder, which insertSignature fills later; the calls must
 * come in that order, once per store.
 */
package seltato;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.Date;
import java.util.Vector;

/**
 * A PDF document: reads its cross-reference data (tables and streams, with /Prev chains and
 * object streams) and its objects, checks it for PDF/A, finds its signatures and adds a signature
 * to it as an incremental update.
 */
public class PdfObjectStore
{
   /** The file's bytes; after prepareSignature they include the update. */
   private byte[] data;

   /** Per object number: {1, offset, generation} or {2, object stream number, index} */
   private final HashMap<Integer, int[]> xref = new HashMap<Integer, int[]>();

   /**
    * Holds parsed objects by object number and is filled by getObject; prepareSignature clears it
    * because data changes there.
    */
   private final HashMap<Integer, PdfObject> cache = new HashMap<Integer, PdfObject>();

   /** The decoded data of the object streams read */
   private final HashMap<Integer, byte[]> objectStreams = new HashMap<Integer, byte[]>();

   /** The newest trailer (or cross-reference stream dictionary) */
   private PdfDictionary trailer;

   /** Offset of the newest cross-reference section and whether it is a stream */
   private int startXref;
   private boolean xrefStream;

   /**
    * Set by setContentType; checkPdfA reports the value when it is present and is not
    * application/pdf.
    */
   private String contentType;
   /**
    * Supplies the appearance image and the icon for a visible signature; when null,
    * prepareSignature writes an invisible one.
    */
   private PdfSignatureOptions options;

   /** Offsets of the signature's /Contents placeholder, set by prepareSignature: '<' and after '>' */
   private int contentsStart = -1, contentsEnd = -1;

   /**
    * Sections are read from newest to oldest, so the first trailer read is the one kept. Because
    * readXrefSection keeps entries that are already known, newer entries win over older ones. The
    * seen set stops a /Prev chain that loops back to an offset it has already read.
    */
   public PdfObjectStore(byte[] pdf) throws ParseException
   {
      if (!PdfDetector.isPdf(pdf)) {
         throw new ParseException("No PDF header found.", 0);
      }
      data = pdf;
      int sx = lastIndexOf("startxref", data.length - 1);
      if (sx < 0) {
         throw new ParseException("PDF has no startxref.", data.length);
      }
      // The offset follows the nine characters of the keyword.
      StreamTokenizer t = new PdfFile(data, sx + 9).tokenizer();
      startXref = intToken(t);
      HashSet<Integer> seen = new HashSet<Integer>();
      int off = startXref;
      while (off >= 0 && seen.add(off)) {
         PdfDictionary tr = readXrefSection(off, false);
         if (trailer == null) {
            trailer = tr;
            // A /W key means the newest section is a cross-reference stream, and writeXref then
            // writes the update in the same form.
            xrefStream = tr.containsKey("W");
         }
         PdfObjectBase stm = tr.get("XRefStm");
         // A hybrid file's stream is read right after its table, so its entries replace only the
         // entries that the table marks free.
         if (stm instanceof PdfNumber && seen.add(((PdfNumber)stm).intValue())) {
            readXrefSection(((PdfNumber)stm).intValue(), true);
         }
         PdfObjectBase prev = tr.get("Prev");
         off = prev instanceof PdfNumber ? ((PdfNumber)prev).intValue() : -1;
      }
      // Only the newest trailer is checked, after all sections are read.
      if (trailer.containsKey("Encrypt")) {
         throw new ParseException("Encrypted PDF documents are not supported.", 0);
      }
   }

   /**
    * Scans backwards byte by byte, starting from the smaller of from and the last start where s
    * still fits. For example, with a 1000-byte file and "startxref" (9 bytes), the first index
    * tried is 991. Bytes are compared with chars, so only ASCII patterns match.
    */
   private int lastIndexOf(String s, int from)
   {
      outer: for (int i = Math.min(from, data.length - s.length()); i >= 0; i--) {
         for (int j = 0; j < s.length(); j++) {
            if (data[i+j] != s.charAt(j)) continue outer;
         }
         return i;
      }
      return -1;
   }

   /**
    * A token that is not a word, a read error or a word that is not a number all end in a
    * ParseException naming what was found.
    */
   private static int intToken(StreamTokenizer t) throws ParseException
   {
      try {
         if (t.nextToken() == StreamTokenizer.TT_WORD) {
            return Integer.parseInt(t.sval);
         }
      } catch (IOException | NumberFormatException e) {
         // reported below
      }
      throw new ParseException("PDF: number expected but found " + (t.ttype == StreamTokenizer.TT_WORD ? t.sval : "type " + t.ttype), 0);
   }

   /**
    * Reads one cross-reference section at the offset; entries already known (newer) are kept.
    * @param overFree True for the stream of a hybrid file, whose entries replace the ones its
    * table marks free.
    */
   private PdfDictionary readXrefSection(int off, boolean overFree) throws ParseException
   {
      // If the first token is not the keyword xref, the try block ends without returning, and the
      // offset is read as a cross-reference stream object below.
      PdfFile f = new PdfFile(data, off);
      StreamTokenizer t = f.tokenizer();
      try {
         t.nextToken();
         if (t.ttype == StreamTokenizer.TT_WORD && t.sval.equals("xref")) {
            // Each subsection header gives "first count", followed by count entries of offset,
            // generation and n or f. This repeats until the keyword trailer.
            while (t.nextToken() == StreamTokenizer.TT_WORD && !t.sval.equals("trailer")) {
               int first = Integer.parseInt(t.sval);
               int count = intToken(t);
               for (int i = 0; i < count; i++) {
                  int o = intToken(t), g = intToken(t);
                  t.nextToken();
                  // An entry is stored only if its number is not yet known, so entries from the
                  // newer sections read earlier are kept. A free entry becomes {0, 0, 0}, which
                  // getObject treats as absent.
                  if ("n".equals(t.sval) && !xref.containsKey(first + i)) {
                     xref.put(first + i, new int[] {1, o, g});
                  } else if ("f".equals(t.sval) && !xref.containsKey(first + i)) {
                     xref.put(first + i, new int[] {0, 0, 0});
                  }
               }
            }
            // The tokenizer now stands after "trailer", so this parses the trailer dictionary.
            PdfObject tr = PdfObject.parse(t, f, this, true, false, false);
            if (!(tr instanceof PdfDictionary)) {
               throw new ParseException("PDF trailer is no dictionary.", off);
            }
            return (PdfDictionary)tr;
         }
      } catch (IOException | NumberFormatException e) {
         throw new ParseException("Bad PDF cross-reference table at " + off + ": " + e.getMessage(), off);
      }
      PdfObject o = readObjectAt(off);
      if (!(o instanceof PdfDictionary) || !"XRef".equals(nameOf(((PdfDictionary)o).get("Type")))) {
         throw new ParseException("No PDF cross-reference section at offset " + off, off);
      }
      PdfDictionary x = (PdfDictionary)o;
      // W gives the byte width of each of a row's three fields; for example, W [1 4 2] makes rows
      // of 7 bytes.
      float[] w = ((PdfArray)x.get("W")).toFloatArray();
      PdfObjectBase idx = x.get("Index");
      // Without /Index, the stream covers objects 0 to Size - 1.
      float[] index = idx instanceof PdfArray ? ((PdfArray)idx).toFloatArray() : new float[] {0, ((PdfNumber)x.get("Size")).intValue()};
      byte[] b = x.getStreamBytes();
      int p = 0, rowLen = (int)(w[0] + w[1] + w[2]);
      for (int s = 0; s + 1 < index.length; s += 2) {
         // Index holds pairs of first number and count. Rows are consumed in order, and reading
         // stops once fewer than rowLen bytes remain.
         for (int n = (int)index[s], end = n + (int)index[s+1]; n < end && p + rowLen <= b.length; n++) {
            int[] e = new int[3];
            for (int k = 0; k < 3; k++) {
               int v = 0;
               for (int j = 0; j < (int)w[k]; j++) {
                  // Fields are big-endian: a field of width 2 with bytes 01 2C gives 300.
                  v = v << 8 | (b[p++] & 0xff);
               }
               // A type field of width 0 defaults to type 1, an object at an offset.
               e[k] = (k == 0 && w[0] == 0) ? 1 : v;
            }
            // Known entries stay, except for a free entry when overFree is set.
            if (!xref.containsKey(n) || overFree && xref.get(n)[0] == 0) {
               xref.put(n, e);
            }
         }
      }
      return x;
   }

   /**
    * Returns null for anything that is not a direct PdfName, so a comparison such as
    * "XRef".equals(nameOf(x)) is false when the key is missing.
    */
   static String nameOf(PdfObjectBase o)
   {
      return o instanceof PdfName ? ((PdfName)o).getValue() : null;
   }

   /** Reads "n g obj" and the object after it at the offset. */
   private PdfObject readObjectAt(int off) throws ParseException
   {
      // The number and generation before "obj" become the object's reference, which copies and
      // writeObject reuse later.
      PdfFile f = new PdfFile(data, off);
      StreamTokenizer t = f.tokenizer();
      int num = intToken(t), gen = intToken(t);
      try {
         if (t.nextToken() != StreamTokenizer.TT_WORD || !"obj".equals(t.sval)) {
            throw new ParseException("PDF object " + num + " at " + off + " lacks 'obj'.", off);
         }
      } catch (IOException e) {
         throw new ParseException(e.getMessage(), off);
      }
      PdfObject o = PdfObject.parse(t, f, this, false, false, false);
      o.setRef(num, gen);
      return o;
   }

   /**
    * @return The object with the given number (the generation is not looked at), or null if the
    * document has no such object.
    */
   public PdfObjectBase getObject(int objectNumber) throws ParseException
   {
      // The cache and xref are keyed by number only, so a cached object is returned without
      // looking at its entry again.
      PdfObject o = cache.get(objectNumber);
      if (o != null) {
         return o;
      }
      int[] e = xref.get(objectNumber);
      // A missing entry and a free one (type 0) both mean there is no object.
      if (e == null || e[0] == 0) {
         return null;
      }
      if (e[0] == 1) {
         o = readObjectAt(e[1]);
      } else {
         // For type 2, the object stream is itself fetched through getObject and cached. Its
         // decoded bytes are kept in objectStreams for the other objects it holds.
         PdfObjectBase s = getObject(e[1]);
         if (!(s instanceof PdfDictionary)) {
            throw new ParseException("PDF object stream " + e[1] + " not found.", 0);
         }
         PdfDictionary stm = (PdfDictionary)s;
         byte[] b = objectStreams.get(e[1]);
         if (b == null) {
            b = stm.getStreamBytes();
            objectStreams.put(e[1], b);
         }
         // The stream starts with N pairs of object number and offset relative to First. For
         // example, First 40 and the pair "12 17" put object 12 at byte 57.
         int n = ((PdfNumber)stm.resolve("N")).intValue(), first = ((PdfNumber)stm.resolve("First")).intValue();
         StreamTokenizer t = new PdfFile(b, 0).tokenizer();
         int offset = -1;
         for (int i = 0; i < n; i++) {
            int num = intToken(t), rel = intToken(t);
            if (num == objectNumber) {
               offset = first + rel;
               break;
            }
         }
         if (offset < 0) {
            throw new ParseException("PDF object " + objectNumber + " is not in object stream " + e[1], 0);
         }
         PdfFile f = new PdfFile(b, offset);
         o = PdfObject.parse(f.tokenizer(), f, this, true, false, false);
         // Objects inside object streams always get generation 0.
         o.setRef(objectNumber, 0);
      }
      cache.put(objectNumber, o);
      return o;
   }

   private PdfDictionary getRoot() throws ParseException
   {
      PdfObjectBase r = trailer.resolve("Root");
      if (!(r instanceof PdfDictionary)) {
         throw new ParseException("PDF has no document catalog.", 0);
      }
      return (PdfDictionary)r;
   }

   /** @return The resources of the root page tree node, or null. */
   public PdfDictionary getDefaultResources() throws ParseException
   {
      PdfObjectBase pages = getRoot().resolve("Pages");
      PdfObjectBase res = pages instanceof PdfDictionary ? ((PdfDictionary)pages).resolve("Resources") : null;
      return res instanceof PdfDictionary ? (PdfDictionary)res : null;
   }

   /** @return The page with the given index (from 0), or null if there is none. */
   public PdfPage getPage(int index) throws ParseException
   {
      // Descends the page tree without recursion. At each node it walks the kids, subtracting each
      // kid's page count (1 for a page, otherwise its /Count) from skip until it reaches the kid
      // that holds the wanted page. For example, index 4 with kids of Count 3 and 5 leaves skip at
      // 1 and descends into the second kid.
      PdfObjectBase node = getRoot().resolve("Pages");
      int skip = index;
      HashSet<Integer> seen = new HashSet<Integer>();
      // A node whose object number was already seen ends the walk, which stops cycles.
      while (node instanceof PdfDictionary && seen.add(node.getObjectNumber())) {
         PdfDictionary d = (PdfDictionary)node;
         if ("Page".equals(nameOf(d.get("Type")))) {
            // Reaching a page while skip is still above zero means the counts overstate the pages,
            // so null is returned.
            return skip == 0 ? new PdfPage(this, d.getObjectNumber(), d.getGenerationNumber(), d) : null;
         }
         PdfObjectBase kids = d.resolve("Kids");
         node = null;
         for (int i = 0; kids instanceof PdfArray && i < ((PdfArray)kids).size(); i++) {
            PdfObjectBase k = ((PdfArray)kids).get(i);
            PdfDictionary kid = (PdfDictionary)(k instanceof PdfIndirectReference ? ((PdfIndirectReference)k).dereference(this) : k);
            PdfObjectBase c = kid.get("Count");
            int count = "Page".equals(nameOf(kid.get("Type"))) ? 1 : (c instanceof PdfNumber ? ((PdfNumber)c).intValue() : 0);
            if (skip < count) {
               node = kid;
               break;
            }
            skip -= count;
         }
      }
      return null;
   }

   public void setContentType(String contentType)
   {
      this.contentType = contentType;
   }

   public void setOptions(PdfSignatureOptions options)
   {
      this.options = options;
   }

   /**
    * Checks the document against the main rules of PDF/A (parts 1 to 3, level B) that can be seen
    * in its structure: header, file ID, XMP metadata naming the PDF/A part, output intent, no
    * JavaScript or external actions, embedded fonts and printable annotations with appearances.
    * @param findings Gets a {@link PdfFinding} for each rule that is broken.
    * @return True if no rule is broken.
    */
   public boolean checkPdfA(Vector findings) throws ParseException
   {
      // Findings are counted from the vector's size on entry, so findings already in it do not
      // make the result false.
      int before = findings.size();
      if (contentType != null && !contentType.equalsIgnoreCase("application/pdf")) {
         findings.add(new PdfFinding("The content type is " + contentType + ", not application/pdf. "));
      }
      // Skips the header line and its line-end bytes; for example, "%PDF-1.7\r\n%" leaves eol on
      // the second "%".
      int eol = 0;
      while (eol < data.length && data[eol] != '\n' && data[eol] != '\r') eol++;
      while (eol < data.length && (data[eol] == '\n' || data[eol] == '\r')) eol++;
      int high = 0;
      // Counts the bytes above 127 among the four bytes after "%". The loop runs only when the
      // second line starts with "%" and four more bytes exist; otherwise high stays 0.
      for (int i = eol + 1; eol + 4 < data.length && data[eol] == '%' && i <= eol + 4; i++) {
         if ((data[i] & 0xff) > 127) high++;
      }
      if (high < 4) {
         findings.add(new PdfFinding("The header is not followed by a comment with four binary bytes. "));
      }
      if (!(trailer.get("ID") instanceof PdfArray)) {
         findings.add(new PdfFinding("The trailer has no file identifier (ID). "));
      }
      PdfDictionary root = getRoot();
      PdfObjectBase meta = root.resolve("Metadata");
      String part = null;
      if (meta instanceof PdfDictionary && ((PdfDictionary)meta).getStreamBytes() != null) {
         // The metadata stream is decoded as UTF-8 and searched for pdfaid properties, whether
         // written as elements or as attributes.
         Element xmp = XmpParser.parseXmp(new String(((PdfDictionary)meta).getStreamBytes(), java.nio.charset.StandardCharsets.UTF_8));
         part = findXmp(xmp, "part");
         if (part == null) {
            findings.add(new PdfFinding("The XMP metadata do not name a PDF/A part (pdfaid:part). "));
         } else if (findXmp(xmp, "conformance") == null && !part.trim().equals("4")) {
            findings.add(new PdfFinding("The XMP metadata do not name a PDF/A conformance level (pdfaid:conformance). "));
         }
      } else {
         findings.add(new PdfFinding("The document catalog has no XMP metadata stream. "));
      }
      PdfObjectBase intents = root.resolve("OutputIntents");
      boolean intent = false;
      for (int i = 0; intents instanceof PdfArray && i < ((PdfArray)intents).size(); i++) {
         PdfObjectBase oi = ((PdfArray)intents).get(i);
         oi = oi instanceof PdfIndirectReference ? ((PdfIndirectReference)oi).dereference(this) : oi;
         // An intent counts only if it has subtype GTS_PDFA1 and a DestOutputProfile entry. One
         // such entry in the array is enough.
         intent |= oi instanceof PdfDictionary && "GTS_PDFA1".equals(nameOf(((PdfDictionary)oi).get("S")))
               && ((PdfDictionary)oi).containsKey("DestOutputProfile");
      }
      if (!intent) {
         findings.add(new PdfFinding("The document has no PDF/A output intent with an ICC profile. "));
      }
      PdfObjectBase names = root.resolve("Names");
      if (names instanceof PdfDictionary && ((PdfDictionary)names).containsKey("JavaScript")) {
         findings.add(new PdfFinding("The document contains JavaScript. "));
      }
      // Any catalog /AA counts, as does an OpenAction whose type is forbidden.
      if (root.containsKey("AA") || isForbiddenAction(root.resolve("OpenAction"))) {
         findings.add(new PdfFinding("The document catalog has actions that PDF/A forbids. "));
      }
      // Holds the keys of findings already made, so each unembedded font and each annotation
      // subtype lacking print or an appearance is reported once per document, naming the first
      // page where it was seen.
      HashSet<String> reported = new HashSet<String>();
      for (int p = 0; ; p++) {
         PdfPage page = getPage(p);
         if (page == null) break;
         // A fresh seen set is used for each page, so shared resources are walked again, but
         // reported suppresses their repeated findings.
         checkFonts(page.getResources(), findings, reported, new HashSet<Integer>());
         for (java.util.Iterator<PdfDictionary> it = page.getAnnotations(); it.hasNext(); ) {
            PdfDictionary a = it.next();
            String sub = nameOf(a.get("Subtype"));
            PdfObjectBase f = a.resolve("F");
            int flags = f instanceof PdfNumber ? ((PdfNumber)f).intValue() : 0;
            // Bit value 4 of /F is the print flag, and popups are exempt.
            if (!"Popup".equals(sub) && (flags & 4) == 0 && reported.add("print " + sub)) {
               findings.add(new PdfFinding("A " + sub + " annotation on page " + (p+1) + " is not set to print. "));
            }
            // Links and popups are exempt, as are annotations whose Rect has zero width or height.
            if (!"Popup".equals(sub) && !"Link".equals(sub) && !a.containsKey("AP") && isVisible(a) && reported.add("AP " + sub)) {
               findings.add(new PdfFinding("A " + sub + " annotation on page " + (p+1) + " has no appearance stream. "));
            }
            // Action findings are not deduplicated: each offending annotation adds one.
            if (isForbiddenAction(a.resolve("A")) || a.containsKey("AA")) {
               findings.add(new PdfFinding("An annotation on page " + (p+1) + " has an action that PDF/A forbids. "));
            }
         }
      }
      return findings.size() == before;
   }

   private static boolean isVisible(PdfDictionary annot) throws ParseException
   {
      // A missing or malformed Rect counts as visible. A Rect of four numbers is invisible if its
      // two x or its two y coordinates are equal, for example [10 10 10 50].
      PdfObjectBase r = annot.resolve("Rect");
      if (!(r instanceof PdfArray)) return true;
      float[] f = ((PdfArray)r).toFloatArray();
      return f.length != 4 || f[0] != f[2] && f[1] != f[3];
   }

   private boolean isForbiddenAction(PdfObjectBase action) throws ParseException
   {
      // Only a dictionary whose /S is one of the six listed action types counts.
      if (!(action instanceof PdfDictionary)) return false;
      String s = nameOf(((PdfDictionary)action).get("S"));
      return "JavaScript".equals(s) || "Launch".equals(s) || "Sound".equals(s) || "Movie".equals(s)
            || "ResetForm".equals(s) || "ImportData".equals(s);
   }

   /** @return The value of the pdfaid property with the given local name, as element or attribute, or null. */
   private static String findXmp(Element e, String name)
   {
      // Searches depth first: the element itself, then its pdfaid attribute, then its children in
      // order. The first hit wins.
      if ("pdfaid".equals(e.getPrefix()) && name.equals(e.getLocalName())) {
         return e.getText();
      }
      if (e.getAttribute("pdfaid:" + name) != null) {
         return e.getAttribute("pdfaid:" + name);
      }
      for (java.util.Iterator<Node> it = e.childIterator(); it.hasNext(); ) {
         Node n = it.next();
         String v = n instanceof Element ? findXmp((Element)n, name) : null;
         if (v != null) return v;
      }
      return null;
   }

   /** Adds a finding for each font in the resources (and their forms) that is not embedded. */
   private void checkFonts(PdfDictionary res, Vector findings, HashSet<String> reported, HashSet<Integer> seen) throws ParseException
   {
      // A resource dictionary with a nonzero object number is walked only once, which ends forms
      // whose resources lead back to themselves. Dictionaries with number 0 are always walked.
      if (res == null || (res.getObjectNumber() != 0 && !seen.add(res.getObjectNumber()))) return;
      PdfObjectBase fonts = res.resolve("Font");
      if (fonts instanceof PdfDictionary) {
         PdfDictionary fd = (PdfDictionary)fonts;
         for (String k : fd.keySet()) {
            PdfObjectBase f = fd.resolve(k);
            if (!(f instanceof PdfDictionary)) continue;
            PdfDictionary font = (PdfDictionary)f;
            // For a Type0 font, the first descendant font is checked instead, when it resolves to
            // a dictionary.
            if ("Type0".equals(nameOf(font.get("Subtype")))) {
               PdfObjectBase desc = font.resolve("DescendantFonts");
               PdfObjectBase d0 = desc instanceof PdfArray && ((PdfArray)desc).size() > 0 ? ((PdfArray)desc).get(0) : null;
               d0 = d0 instanceof PdfIndirectReference ? ((PdfIndirectReference)d0).dereference(this) : d0;
               font = d0 instanceof PdfDictionary ? (PdfDictionary)d0 : font;
            }
            if ("Type3".equals(nameOf(font.get("Subtype")))) continue;
            PdfObjectBase d = font.resolve("FontDescriptor");
            // A font counts as embedded if its descriptor has FontFile, FontFile2 or FontFile3.
            boolean embedded = d instanceof PdfDictionary && (((PdfDictionary)d).containsKey("FontFile")
                  || ((PdfDictionary)d).containsKey("FontFile2") || ((PdfDictionary)d).containsKey("FontFile3"));
            String base = nameOf(font.get("BaseFont"));
            if (!embedded && reported.add("font " + base)) {
               findings.add(new PdfFinding("The font " + base + " is not embedded. "));
            }
         }
      }
      // Form XObjects are walked recursively with their own resources, sharing reported and seen.
      PdfObjectBase xo = res.resolve("XObject");
      if (xo instanceof PdfDictionary) {
         for (String k : ((PdfDictionary)xo).keySet()) {
            PdfObjectBase x = ((PdfDictionary)xo).resolve(k);
            if (x instanceof PdfDictionary && "Form".equals(nameOf(((PdfDictionary)x).get("Subtype")))) {
               PdfObjectBase r = ((PdfDictionary)x).resolve("Resources");
               checkFonts(r instanceof PdfDictionary ? (PdfDictionary)r : null, findings, reported, seen);
            }
         }
      }
   }

   /**
    * Adds an empty signature to the document as an incremental update: a signature dictionary
    * with a /Contents placeholder for reservedLength bytes, its field and widget on the first page
    * (visible if the options give an appearance image), and a new cross-reference section.
    * @return The bytes the signature's byte range covers: the new file without the placeholder.
    */
   public byte[] prepareSignature(int reservedLength, String signerName, Date signingTime) throws ParseException
   {
      // Only one signature is allowed per store, since a second one would overwrite the
      // placeholder offsets.
      if (contentsStart >= 0) {
         throw new ParseException("A signature was already prepared in this PDF.", 0);
      }
      PdfDictionary root = getRoot();
      PdfPage page = getPage(0);
      if (page == null) {
         throw new ParseException("The PDF has no page for the signature field.", 0);
      }
      // New objects take numbers from the trailer's Size: first the signature, field and
      // appearance, then any images, the font and the cross-reference stream, numbered on from
      // next.
      int next = ((PdfNumber)trailer.get("Size")).intValue();
      int sigNum = next++, fieldNum = next++, apNum = next++;
      TreeMap<Integer, int[]> offsets = new TreeMap<Integer, int[]>();
      // Reserves room for the old file, the placeholder (two hex digits per byte) and the new
      // objects.
      ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 2 * reservedLength + 16384);
      int byteRangePos, cs, ce;
      try {
         out.write(data);
         // The update has to start on a new line after the old end of file.
         if (data[data.length-1] != '\n' && data[data.length-1] != '\r') {
            out.write('\n');
         }
         java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("'D:'yyyyMMddHHmmss'Z'");
         df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
         offsets.put(sigNum, new int[] {out.size(), 0});
         // The ByteRange starts with "0 " followed by 32 spaces, which are filled in at the end
         // once the offsets are known.
         write(out, sigNum + " 0 obj\n<</Type/Sig/Filter/Adobe.PPKLite/SubFilter/adbe.pkcs7.detached/ByteRange[0 ");
         byteRangePos = out.size();
         write(out, String.format("%32s]/Contents", ""));
         cs = out.size();
         out.write('<');
         // The placeholder holds 2 * reservedLength hex zeros. cs is the offset of "<" and ce the
         // offset just after ">".
         byte[] zeros = new byte[2 * reservedLength];
         java.util.Arrays.fill(zeros, (byte)'0');
         out.write(zeros);
         out.write('>');
         ce = out.size();
         write(out, "/M");
         // The signing time is written in UTC as a PDF date, and null means now.
         new PdfStringLiteral(df.format(signingTime == null ? new Date() : signingTime).getBytes("US-ASCII")).writeTo(out);
         if (signerName != null) {
            write(out, "/Name");
            textString(signerName).writeTo(out);
         }
         write(out, ">>\nendobj\n");

         // The field, merged with its widget annotation
         PdfObject af = (PdfObject)root.get("AcroForm");
         PdfDictionary form = (PdfDictionary)(af instanceof PdfIndirectReference ? ((PdfIndirectReference)af).dereference(this) : af);
         PdfObject fields = form == null ? null : (PdfObject)form.get("Fields");
         PdfArray fieldArr = (PdfArray)(fields instanceof PdfIndirectReference ? ((PdfIndirectReference)fields).dereference(this) : fields);
         // Collects the names of existing fields so the first free SignatureN can be picked; for
         // example, with Signature1 and Signature2 taken, k becomes 3.
         HashSet<String> names = new HashSet<String>();
         for (int i = 0; fieldArr != null && i < fieldArr.size(); i++) {
            PdfObjectBase f = fieldArr.get(i);
            f = f instanceof PdfIndirectReference ? ((PdfIndirectReference)f).dereference(this) : f;
            PdfObjectBase t = f instanceof PdfDictionary ? ((PdfDictionary)f).resolve("T") : null;
            if (t instanceof PdfTextObject) names.add(t.toString());
         }
         int k = 1;
         while (names.contains("Signature" + k)) k++;
         // Normalises the rotation into 0 to 359, so -90 becomes 270.
         int rot = (page.getRotation() % 360 + 360) % 360;
         Rectangle box = page.getCropBox();
         byte[] appearance = options == null ? null : options.getAppearance();
         float w = appearance == null ? 0 : 180, h = appearance == null ? 0 : 60;
         // Places the box 36 units from the crop box's lower-left corner, swapping width and
         // height for 90 and 270 degrees. Without an image, the rectangle is reset to zero size.
         float[] rect = {box.x + 36, box.y + 36, box.x + 36 + (rot % 180 == 0 ? w : h), box.y + 36 + (rot % 180 == 0 ? h : w)};
         if (appearance == null) {
            rect = new float[] {0, 0, 0, 0};
         }
         offsets.put(fieldNum, new int[] {out.size(), 0});
         // /F 132 includes bit value 4, the print flag that checkPdfA tests. /P points to the
         // first page.
         write(out, fieldNum + " 0 obj\n<</Type/Annot/Subtype/Widget/FT/Sig/T");
         textString("Signature" + k).writeTo(out);
         write(out, "/V " + sigNum + " 0 R/F 132/P " + page.getObjectNumber() + " " + page.getGenerationNumber() + " R/Rect["
               + fmt(rect[0]) + " " + fmt(rect[1]) + " " + fmt(rect[2]) + " " + fmt(rect[3]) + "]/AP<</N " + apNum + " 0 R>>>>\nendobj\n");
         // Returns next advanced past any numbers the appearance used.
         next = writeAppearance(out, offsets, apNum, next, w, h, rot, appearance, signerName, signingTime);

         // The page's annotations and the form's fields get the new field.
         PdfIndirectReference fieldRef = new PdfIndirectReference(fieldNum, 0);
         PdfDictionary pageDict = page.getPageDict();
         PdfObject annots = (PdfObject)pageDict.get("Annots");
         // An indirect Annots array is rewritten as its own object. A direct array, or none, means
         // the page dictionary itself is rewritten with a new array.
         if (annots instanceof PdfIndirectReference) {
            PdfArray a = (PdfArray)((PdfIndirectReference)annots).dereference(this).copy();
            a.add(fieldRef);
            writeObject(out, offsets, a);
         } else {
            PdfDictionary p = pageDict.copy();
            PdfArray a = annots instanceof PdfArray ? (PdfArray)annots.copy() : new PdfArray(this);
            a.add(fieldRef);
            p.put("Annots", a);
            writeObject(out, offsets, p);
         }
         // Copies the existing AcroForm or creates one. Direct fields go into it, while an
         // indirect Fields array is rewritten as its own object.
         PdfDictionary newForm = form == null ? new PdfDictionary(this) : form.copy();
         newForm.put("SigFlags", new PdfInteger(BigInteger.valueOf(3)));
         if (fields instanceof PdfIndirectReference) {
            PdfArray a = fieldArr.copy();
            a.add(fieldRef);
            writeObject(out, offsets, a);
         } else {
            PdfArray a = fieldArr == null ? new PdfArray(this) : fieldArr.copy();
            a.add(fieldRef);
            newForm.put("Fields", a);
         }
         // A direct AcroForm can only change by rewriting the catalog.
         if (af instanceof PdfIndirectReference) {
            writeObject(out, offsets, newForm);
         } else {
            PdfDictionary r = root.copy();
            r.put("AcroForm", newForm);
            writeObject(out, offsets, r);
         }
         writeXref(out, offsets, next);
      } catch (IOException e) {
         throw new ParseException("Cannot write the PDF update: " + e.getMessage(), 0);
      }
      // The ByteRange is "0 cs ce rest": the signed part runs up to "<" and resumes after ">". For
      // example, cs 5000 and ce 21386 in a 22000-byte file give "0 5000 21386 614".
      byte[] b = out.toByteArray();
      byte[] range = ("0 " + cs + " " + ce + " " + (b.length - ce)).getBytes();
      // The leading "0 " is already written, so the rest overwrites the spaces from byteRangePos,
      // and the leftover spaces stay before "]".
      System.arraycopy(range, 2, b, byteRangePos, range.length - 2);
      data = b;
      contentsStart = cs;
      contentsEnd = ce;
      // Cached objects were parsed from the old bytes, so they are dropped.
      cache.clear();
      // The signed bytes are the new file without the placeholder, brackets included.
      byte[] signed = new byte[b.length - (contentsEnd - contentsStart)];
      System.arraycopy(b, 0, signed, 0, contentsStart);
      System.arraycopy(b, contentsEnd, signed, contentsStart, b.length - contentsEnd);
      return signed;
   }

   private static void write(ByteArrayOutputStream out, String s) throws IOException
   {
      out.write(s.getBytes("ISO-8859-1"));
   }

   private static String fmt(float f)
   {
      // Writes whole numbers without a point and others rounded to two places: 180 gives "180" and
      // 1.5 gives "1.50".
      return f == (int)f ? Integer.toString((int)f) : new java.math.BigDecimal(f).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
   }

   /** @return A PDF text string: PDFDocEncoding if all characters allow it, else UTF-16BE with a byte order mark. */
   private static PdfStringLiteral textString(String s) throws IOException
   {
      // Printable ASCII and 0xA0 to 0xFF are written as single bytes. Any other character makes
      // the whole string UTF-16BE, preceded by the bytes FE FF.
      if (s.matches("[\\x20-\\x7e\\xa0-\\xff]*")) {
         return new PdfStringLiteral(s.getBytes("ISO-8859-1"));
      }
      byte[] u = s.getBytes("UTF-16BE");
      byte[] b = new byte[u.length + 2];
      b[0] = (byte)0xfe;
      b[1] = (byte)0xff;
      System.arraycopy(u, 0, b, 2, u.length);
      return new PdfStringLiteral(b);
   }

   /** Writes an existing object anew, with its own number. */
   private static void writeObject(ByteArrayOutputStream out, TreeMap<Integer, int[]> offsets, PdfObject o) throws IOException
   {
      // Keeps the object's own number and generation, so the new entry replaces the old one for
      // the same object.
      offsets.put(o.getObjectNumber(), new int[] {out.size(), o.getGenerationNumber()});
      write(out, o.getObjectNumber() + " " + o.getGenerationNumber() + " obj\n");
      o.writeTo(out, true);
      write(out, "\nendobj\n");
   }

   /**
    * Writes the appearance form of the signature field: empty for an invisible signature, else the
    * appearance image with the signer icon, the signer's name and the time over it.
    * @return The next free object number.
    */
   private int writeAppearance(ByteArrayOutputStream out, TreeMap<Integer, int[]> offsets, int apNum, int next, float w, float h, int rot,
         byte[] appearance, String signerName, Date signingTime) throws IOException, ParseException
   {
      // The form's Matrix turns it by the page's rotation, and 0 degrees needs none.
      String matrix = rot == 90 ? "/Matrix[0 1 -1 0 0 0]" : rot == 180 ? "/Matrix[-1 0 0 -1 0 0]" : rot == 270 ? "/Matrix[0 -1 1 0 0 0]" : "";
      StringBuilder content = new StringBuilder();
      StringBuilder res = new StringBuilder();
      if (appearance != null) {
         int img = next++;
         writeImage(out, offsets, img, appearance);
         // Scales the image to fill the w by h box.
         content.append("q " + fmt(w) + " 0 0 " + fmt(h) + " 0 0 cm /Img Do Q\n");
         res.append("/XObject<</Img " + img + " 0 R");
         float tx = 6;
         byte[] icon = options.getLayout();
         if (icon != null) {
            int ic = next++;
            writeImage(out, offsets, ic, icon);
            // The icon is a square of side h - 12, placed 6 units in from the lower-left corner.
            // The text then starts at x = h, so with h 60 the icon is 48 units and the text starts
            // at 60.
            content.append("q " + fmt(h - 12) + " 0 0 " + fmt(h - 12) + " 6 6 cm /Icon Do Q\n");
            res.append("/Icon " + ic + " 0 R");
            tx = h;
         }
         res.append(">>");
         int font = next++;
         offsets.put(font, new int[] {out.size(), 0});
         // Uses Helvetica with WinAnsiEncoding, matching the windows-1252 bytes of the text below.
         write(out, font + " 0 obj\n<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>\nendobj\n");
         res.append("/Font<</Helv " + font + " 0 R>>");
         // The shown time uses the default time zone, unlike the UTC /M date.
         java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
         ByteArrayOutputStream text = new ByteArrayOutputStream();
         // Writes two lines of 9-point text: the first baseline at h/2 + 3 and the second 12 units
         // lower, which for h 60 are 33 and 21.
         write(text, "BT /Helv 9 Tf " + fmt(tx) + " " + fmt(h / 2 + 3) + " Td ");
         new PdfStringLiteral((signerName == null ? "Signed" : "Signed by " + signerName).getBytes("windows-1252")).writeTo(text);
         write(text, " Tj 0 -12 Td ");
         new PdfStringLiteral(df.format(signingTime == null ? new Date() : signingTime).getBytes("windows-1252")).writeTo(text);
         write(text, " Tj ET\n");
         content.append(new String(text.toByteArray(), "ISO-8859-1"));
      }
      // Empty for an invisible signature, which gives a form with BBox [0 0 0 0].
      byte[] c = content.toString().getBytes("ISO-8859-1");
      offsets.put(apNum, new int[] {out.size(), 0});
      write(out, apNum + " 0 obj\n<</Type/XObject/Subtype/Form/BBox[0 0 " + fmt(w) + " " + fmt(h) + "]" + matrix
            + "/Resources<<" + res + ">>/Length " + c.length + ">>stream\n");
      out.write(c);
      write(out, "\nendstream\nendobj\n");
      return next;
   }

   /** Writes a PNG or JPEG picture as an RGB image XObject. */
   private static void writeImage(ByteArrayOutputStream out, TreeMap<Integer, int[]> offsets, int num, byte[] picture) throws IOException, ParseException
   {
      // ImageIO chooses the decoder, and null means it could read no image from the bytes.
      java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(picture));
      if (img == null) {
         throw new ParseException("The signature image is neither PNG nor JPEG.", 0);
      }
      ByteArrayOutputStream rgb = new ByteArrayOutputStream();
      java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(rgb);
      for (int y = 0; y < img.getHeight(); y++) {
         for (int x = 0; x < img.getWidth(); x++) {
            int p = img.getRGB(x, y);
            // Transparent pixels become white.
            int a = p >>> 24;
            for (int sh = 16; sh >= 0; sh -= 8) {
               // Blends each channel, red first, over white by alpha: red 200 at alpha 128 gives
               // (200*128 + 255*127) / 255 = 227.
               z.write(((p >> sh & 0xff) * a + 255 * (255 - a)) / 255);
            }
         }
      }
      // Closing finishes the deflate data, so rgb.size() is the final Length.
      z.close();
      offsets.put(num, new int[] {out.size(), 0});
      write(out, num + " 0 obj\n<</Type/XObject/Subtype/Image/Width " + img.getWidth() + "/Height " + img.getHeight()
            + "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/FlateDecode/Length " + rgb.size() + ">>stream\n");
      rgb.writeTo(out);
      write(out, "\nendstream\nendobj\n");
   }

   /** Writes the cross-reference section of the update, as a table or a stream like the newest section before. */
   private void writeXref(ByteArrayOutputStream out, TreeMap<Integer, int[]> offsets, int next) throws IOException
   {
      // A stream needs an object number of its own, taken from next; a table needs none.
      int xrefNum = xrefStream ? next++ : 0;
      int xrefPos = out.size();
      if (xrefStream) {
         offsets.put(xrefNum, new int[] {xrefPos, 0});
      }
      // Size is one past the highest number in use.
      int size = Math.max(next, offsets.lastKey() + 1);
      StringBuilder index = new StringBuilder();
      ByteArrayOutputStream entries = new ByteArrayOutputStream();
      // The TreeMap yields ascending numbers, and each object becomes its own one-entry
      // subsection.
      for (java.util.Map.Entry<Integer, int[]> e : offsets.entrySet()) {
         int off = e.getValue()[0], gen = e.getValue()[1];
         if (xrefStream) {
            index.append(e.getKey()).append(" 1 ");
            // Writes one row for W [1 4 2]: type 1, four big-endian bytes of offset and two of
            // generation.
            entries.write(new byte[] {1, (byte)(off >> 24), (byte)(off >> 16), (byte)(off >> 8), (byte)off, (byte)(gen >> 8), (byte)gen});
         } else {
            // Each table entry is exactly 20 bytes: a ten-digit offset, a five-digit generation,
            // "n" and CR LF.
            write(entries, e.getKey() + " 1\n" + String.format("%010d %05d n\r\n", off, gen));
         }
      }
      ByteArrayOutputStream tr = new ByteArrayOutputStream();
      // The new trailer carries over Root, Info and ID, and links to the previous section through
      // /Prev.
      write(tr, "/Size " + size + "/Root ");
      ((PdfObject)trailer.get("Root")).writeTo(tr);
      for (String key : new String[] {"Info", "ID"}) {
         if (trailer.get(key) != null) {
            write(tr, "/" + key + " ");
            ((PdfObject)trailer.get(key)).writeTo(tr, true);
         }
      }
      write(tr, "/Prev " + startXref);
      if (xrefStream) {
         write(out, xrefNum + " 0 obj\n<</Type/XRef/W[1 4 2]/Index[" + index.toString().trim() + "]");
         tr.writeTo(out);
         write(out, "/Length " + entries.size() + ">>stream\n");
         entries.writeTo(out);
         write(out, "\nendstream\nendobj\n");
      } else {
         write(out, "xref\n");
         entries.writeTo(out);
         write(out, "trailer\n<<");
         tr.writeTo(out);
         write(out, ">>\n");
      }
      write(out, "startxref\n" + xrefPos + "\n%%EOF\n");
   }

   /** Puts the DER-encoded CMS signature into the placeholder that prepareSignature made. */
   public void insertSignature(byte[] cms) throws ParseException
   {
      // prepareSignature must have run first.
      if (contentsStart < 0) {
         throw new ParseException("No signature was prepared in this PDF.", 0);
      }
      String hex = HexUtil.toHex(cms);
      // The hex has to fit between "<" and ">". For example, reservedLength 8192 leaves 16384
      // digits, enough for up to 8192 CMS bytes, and unused digits stay "0".
      if (hex.length() > contentsEnd - contentsStart - 2) {
         throw new ParseException("The signature (" + cms.length + " bytes) does not fit in the room reserved for it ("
               + (contentsEnd - contentsStart - 2) / 2 + " bytes).", contentsStart);
      }
      for (int i = 0; i < hex.length(); i++) {
         // Writes in place. Lengths and offsets do not change, so the bytes that prepareSignature
         // returned still match the signed content.
         data[contentsStart + 1 + i] = (byte)hex.charAt(i);
      }
   }

   /** @return The whole document, with a signature if one was inserted. */
   public byte[] getBytes()
   {
      // Before prepareSignature, this is the array given to the constructor.
      return data;
   }

   /**
    * Finds the signed signature fields of the document, with the OCSP responses of its document
    * security store (DSS).
    * @return Their signatures, in the order of the form's fields.
    */
   public PdfSignature[] getSignatures() throws ParseException
   {
      // Signatures from the form's fields come first, in field order; page widgets then add those
      // not already listed.
      Vector<PdfDictionary> sigs = new Vector<PdfDictionary>();
      PdfDictionary root = getRoot();
      PdfObjectBase form = root.resolve("AcroForm");
      PdfObjectBase fields = form instanceof PdfDictionary ? ((PdfDictionary)form).resolve("Fields") : null;
      collectSignatures(fields, null, sigs, new HashSet<Integer>());
      // Some writers put a signature widget on a page but not into the form's fields.
      PdfPage page;
      for (int p = 0; (page = getPage(p)) != null; p++) {
         for (java.util.Iterator<PdfDictionary> it = page.getAnnotations(); it.hasNext(); ) {
            PdfDictionary a = it.next();
            PdfObjectBase v = a.resolve("V");
            if ("Sig".equals(nameOf(a.get("FT"))) && v instanceof PdfDictionary && !sigs.contains(v)) {
               sigs.add((PdfDictionary)v);
            }
         }
      }
      // Every signature gets the same OCSP responses. The value stays null when the catalog has no
      // DSS with an OCSPs array.
      OcspResponseData[] dss = null;
      PdfObjectBase store = root.resolve("DSS");
      PdfObjectBase ocsps = store instanceof PdfDictionary ? ((PdfDictionary)store).resolve("OCSPs") : null;
      if (ocsps instanceof PdfArray) {
         dss = new OcspResponseData[((PdfArray)ocsps).size()];
         for (int i = 0; i < dss.length; i++) {
            PdfObjectBase o = ((PdfArray)ocsps).get(i);
            o = o instanceof PdfIndirectReference ? ((PdfIndirectReference)o).dereference(this) : o;
            dss[i] = new OcspResponseData(((PdfDictionary)o).getStreamBytes());
         }
      }
      PdfSignature[] result = new PdfSignature[sigs.size()];
      for (int i = 0; i < result.length; i++) {
         PdfDictionary sig = sigs.get(i);
         PdfObjectBase br = sig.resolve("ByteRange");
         PdfObjectBase c = sig.resolve("Contents");
         float[] r = br instanceof PdfArray ? ((PdfArray)br).toFloatArray() : new float[0];
         if (r.length != 4 || !(c instanceof PdfTextObject)) {
            throw new ParseException("Signature " + i + " has no ByteRange of two parts or no Contents.", 0);
         }
         int o1 = (int)r[0], l1 = (int)r[1], o2 = (int)r[2], l2 = (int)r[3];
         // Accepts the range only if it starts at 0, its two parts do not overlap and the second
         // part ends inside the file.
         if (o1 != 0 || l1 < 0 || o2 < o1 + l1 || l2 < 0 || o2 + l2 > data.length) {
            throw new ParseException("Signature " + i + " has a ByteRange outside the file.", 0);
         }
         byte[] signed = new byte[l1 + l2];
         System.arraycopy(data, o1, signed, 0, l1);
         System.arraycopy(data, o2, signed, l1, l2);
         byte[] contents = ((PdfTextObject)c).getBytes();
         String subFilter = nameOf(sig.get("SubFilter"));
         // A /Contents string is padded with zeros after the DER, and trimDer cuts it to the
         // encoded length.
         byte[] encoded = trimDer(contents);
         CmsSignedData pkcs7;
         byte[] certBytes = null;
         X509Cert[] supplied = null;
         try {
            // For adbe.x509.rsa_sha1, the certificates come from /Cert, which is a string or an
            // array of strings, and the first one is also kept as raw bytes.
            if ("adbe.x509.rsa_sha1".equals(subFilter)) {
               PdfObjectBase cert = sig.resolve("Cert");
               int n = cert instanceof PdfArray ? ((PdfArray)cert).size() : 1;
               supplied = new X509Cert[n];
               for (int j = 0; j < n; j++) {
                  PdfObjectBase e = cert instanceof PdfArray ? ((PdfArray)cert).get(j) : cert;
                  e = e instanceof PdfIndirectReference ? ((PdfIndirectReference)e).dereference(this) : e;
                  if (!(e instanceof PdfTextObject)) {
                     throw new ParseException("Signature " + i + " has no certificate (Cert).", 0);
                  }
                  supplied[j] = new X509Cert(((PdfTextObject)e).getBytes());
               }
               certBytes = ((PdfTextObject)(cert instanceof PdfArray ? ((PdfArray)cert).get(0) : cert)).getBytes();
               // The signed bytes are the content whose hash the raw signature covers.
               pkcs7 = new CmsSignedData(signed, null);
            } else {
               pkcs7 = new CmsSignedData(encoded);
            }
         } catch (IOException e) {
            throw new ParseException("Signature " + i + " cannot be read: " + e.getMessage(), 0);
         }
         PdfObjectBase m = sig.resolve("M");
         Date date = m instanceof PdfTextObject ? parseDate(m.toString()) : null;
         // The last argument tells whether the signature covers the file up to its end.
         result[i] = new PdfSignature(contents, o1, l1, o2, l2, signed, pkcs7, encoded, certBytes, supplied, dss, i, date,
               subFilter, sig, o2 + l2 == data.length);
      }
      return result;
   }

   /** Adds the signature dictionaries (/V) of the signature fields among the fields and their kids. */
   private void collectSignatures(PdfObjectBase fields, String ft, Vector<PdfDictionary> sigs, HashSet<Integer> seen) throws ParseException
   {
      // Walks the fields and their Kids depth first. A field without FT inherits its parent's, and
      // indirect fields already seen are skipped so that cycles end.
      for (int i = 0; fields instanceof PdfArray && i < ((PdfArray)fields).size(); i++) {
         PdfObjectBase f = ((PdfArray)fields).get(i);
         if (f instanceof PdfIndirectReference && !seen.add(f.getObjectNumber())) continue;
         f = f instanceof PdfIndirectReference ? ((PdfIndirectReference)f).dereference(this) : f;
         if (!(f instanceof PdfDictionary)) continue;
         PdfDictionary d = (PdfDictionary)f;
         String type = d.containsKey("FT") ? nameOf(d.get("FT")) : ft;
         PdfObjectBase v = d.resolve("V");
         if ("Sig".equals(type) && v instanceof PdfDictionary) {
            sigs.add((PdfDictionary)v);
         }
         collectSignatures(d.resolve("Kids"), type, sigs, seen);
      }
   }

   /** @return The DER structure at the start of the bytes, without the zeros that pad a /Contents. */
   private static byte[] trimDer(byte[] b)
   {
      if (b.length < 2) return b;
      // Reads the length after the tag byte: short form below 0x80, or long form where the low
      // bits give the count of length bytes. For example, 30 82 01 F4 gives a length of 500 after
      // 4 header bytes, so 504 bytes are kept.
      int len = b[1] & 0xff, pos = 2;
      // An indefinite length (0x80), like a length beyond the array, returns the bytes unchanged.
      if (len == 0x80) return b;
      if (len > 0x80) {
         int n = len & 0x7f;
         len = 0;
         for (int i = 0; i < n && pos < b.length; i++) len = len << 8 | (b[pos++] & 0xff);
      }
      return pos + len <= b.length && len >= 0 ? java.util.Arrays.copyOf(b, pos + len) : b;
   }

   /** @return The date of a PDF date string such as D:20240102030405+01'00', or null if it is none. */
   static Date parseDate(String s)
   {
      // Only the year is required. Month and day default to January 1, and the time defaults to
      // midnight UTC.
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:D:)?(\\d{4})(\\d\\d)?(\\d\\d)?(\\d\\d)?(\\d\\d)?(\\d\\d)?([-+Z])?(\\d\\d)?'?(\\d\\d)?'?").matcher(s.trim());
      if (!m.lookingAt()) return null;
      java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
      cal.clear();
      cal.set(Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)) - 1,
            m.group(3) == null ? 1 : Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
            m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
      int offset = (m.group(8) == null ? 0 : Integer.parseInt(m.group(8)) * 60) + (m.group(9) == null ? 0 : Integer.parseInt(m.group(9)));
      // The offset in minutes is subtracted for "+" and added for "-"; for example,
      // D:20240102030405+01'00' gives 02:04:05 UTC.
      return new Date(cal.getTimeInMillis() - ("-".equals(m.group(7)) ? -offset : offset) * 60000L);
   }

   /** Frees the objects read. */
   public void close()
   {
      // After this, getObject finds no objects, because xref is emptied too.
      cache.clear();
      objectStreams.clear();
      xref.clear();
   }
}
