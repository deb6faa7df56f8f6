package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A PDF dictionary: << /Key value ... >>, which may carry the data of a stream.
 */
public class PdfDictionary extends PdfObject
{
   /**
    * LinkedHashMap keeps the key order for writeTo; a repeated key replaces the value but keeps
    * its first position.
    */
   private final LinkedHashMap<String, PdfObject> map = new LinkedHashMap<String, PdfObject>();

   /** The store that resolves references; may be null. */
   private PdfObjectStore store;

   /** The stream data as in the file (still encoded by the filters), or null if this is no stream */
   private byte[] streamData;

   /** True if streamData is still encoded by the dictionary's filters */
   private boolean encoded;

   /**
    * Reads the dictionary's entries after its "<<" was read, up to and including the ">>".
    * @param direct False for an object at the top of "n g obj", which may be followed by stream data.
    */
   public PdfDictionary(StreamTokenizer input, PdfFile file, PdfObjectStore objectStore, boolean direct, boolean decryptStrings) throws ParseException
   {
      store = objectStore;
      try {
         while (true) {
            input.nextToken();
            if (input.ttype == '>') {
               // '>' is an ordinary character, so ">>" arrives as two tokens.
               if (input.nextToken() != '>') {
                  throw new ParseException("PDF dictionary ends with a single '>'.", 0);
               }
               break;
            }
            if (input.ttype != '/') {
               throw new ParseException("PDF dictionary key expected, but found " + (input.ttype == StreamTokenizer.TT_WORD ? input.sval : "type " + input.ttype), 0);
            }
            // Puts the '/' back, so that parse reads the whole name.
            input.pushBack();
            PdfName key = (PdfName)PdfObject.parse(input, file, objectStore, true, false, decryptStrings);
            map.put(key.getValue(), PdfObject.parse(input, file, objectStore, true, false, decryptStrings));
         }
         if (!direct) {
            // Only a dictionary at the top of "n g obj" looks for "stream"; any other peeked token
            // is put back for the caller.
            if (input.nextToken() == StreamTokenizer.TT_WORD && "stream".equals(input.sval)) {
               readStream(file);
            } else {
               input.pushBack();
            }
         }
      } catch (IOException e) {
         throw new ParseException("Cannot read PDF dictionary: " + e.getMessage(), 0);
      }
   }

   /** An empty dictionary. */
   public PdfDictionary(PdfObjectStore objectStore)
   {
      store = objectStore;
   }

   /**
    * A stream dictionary with the given data.
    * @param encoded True if the data are encoded by the filters the dictionary will name.
    */
   public PdfDictionary(PdfObjectStore objectStore, byte[] streamBytes, boolean encoded)
   {
      store = objectStore;
      streamData = streamBytes;
      this.encoded = encoded;
   }

   /** Reads the data after the keyword "stream", which the tokenizer has read with one character after it. */
   private void readStream(PdfFile file) throws ParseException
   {
      byte[] data = file.getData();
      // This is the file position after the tokenizer has taken the first EOL character after
      // "stream".
      int start = file.getPosition();
      // The keyword ends with CR LF or LF; the tokenizer has taken the first of them.
      if (start > 0 && data[start-1] == '\r' && start < data.length && data[start] == '\n') {
         start++;
      }
      int len = -1;
      PdfObjectBase l = map.get("Length");
      if (l instanceof PdfIndirectReference && store != null) {
         // /Length may be indirect. Without a store it stays a reference and counts as missing.
         l = ((PdfIndirectReference)l).dereference(store);
      }
      if (l instanceof PdfNumber) {
         len = ((PdfNumber)l).intValue();
         // /Length is accepted only if "endstream" begins at most 4 bytes after the data. For
         // example, start 50 and Length 100 need "endstream" at 150 to 154. A negative length or
         // one past the end falls back.
         int e = len < 0 || start + len > data.length ? -1 : indexOf(data, "endstream", start + len);
         if (e < 0 || e - (start + len) > 4) {
            len = -1;
         }
      }
      if (len < 0) {
         // A missing or wrong Length: the data end before the EOL that precedes "endstream".
         int end = indexOf(data, "endstream", start);
         if (end < 0) {
            throw new ParseException("PDF stream has no endstream.", start);
         }
         // LF, then CR, are stripped, so that CR LF, LF or a lone CR before "endstream" is not
         // taken as data.
         if (end > start && data[end-1] == '\n') end--;
         if (end > start && data[end-1] == '\r') end--;
         len = end - start;
      }
      streamData = new byte[len];
      System.arraycopy(data, start, streamData, 0, len);
      // Data read from a file are always still encoded.
      encoded = true;
      // Moves past the data, so that the next read starts at the EOL or "endstream".
      file.seek(start + len);
   }

   /**
    * Compares bytes with chars one to one, so s must be ASCII. A negative from counts as 0; -1
    * means not found.
    */
   static int indexOf(byte[] data, String s, int from)
   {
      outer: for (int i = Math.max(from, 0); i <= data.length - s.length(); i++) {
         for (int j = 0; j < s.length(); j++) {
            if (data[i+j] != s.charAt(j)) continue outer;
         }
         return i;
      }
      return -1;
   }

   /** @return The value for the key (without slash), not resolved, or null. */
   public PdfObjectBase get(String key)
   {
      return map.get(key);
   }

   /** @return The value for the key; a reference is resolved through the store. */
   public PdfObjectBase resolve(String key) throws ParseException
   {
      PdfObjectBase o = map.get(key);
      if (o instanceof PdfIndirectReference && store != null) {
         return ((PdfIndirectReference)o).dereference(store);
      }
      return o;
   }

   public boolean containsKey(String key)
   {
      return map.containsKey(key);
   }

   public void put(String key, PdfObject value)
   {
      map.put(key, value);
   }

   public Set<String> keySet()
   {
      return map.keySet();
   }

   /** @return The stream data decoded by the filters (FlateDecode with or without predictor, ASCIIHexDecode), or null if no stream. */
   public byte[] getStreamBytes() throws ParseException
   {
      if (streamData == null || !encoded) {
         // Returns the stored array itself, without a copy, when there is no stream or it is
         // already decoded.
         return streamData;
      }
      PdfObjectBase filter = resolve("Filter");
      PdfObjectBase parms = resolve("DecodeParms");
      byte[] b = streamData;
      // Filter may be one name or an array, and the filters are applied in order. DecodeParms is
      // matched to each filter by index, or a single value is used for every filter.
      int n = filter instanceof PdfArray ? ((PdfArray)filter).size() : (filter == null ? 0 : 1);
      for (int i = 0; i < n; i++) {
         PdfObjectBase f = filter instanceof PdfArray ? ((PdfArray)filter).get(i) : filter;
         PdfObjectBase p = parms instanceof PdfArray ? ((PdfArray)parms).get(i) : parms;
         if (p instanceof PdfIndirectReference && store != null) {
            p = ((PdfIndirectReference)p).dereference(store);
         }
         // A filter that is not a name is turned into text, so that the error message can show it.
         String name = f instanceof PdfName ? ((PdfName)f).getValue() : String.valueOf(f);
         if (name.equals("FlateDecode") || name.equals("Fl")) {
            b = unpredict(inflate(b), p instanceof PdfDictionary ? (PdfDictionary)p : null);
         } else if (name.equals("ASCIIHexDecode") || name.equals("AHx")) {
            // '>' marks the end of the data; everything after it, and all whitespace, is dropped
            // before the hex digits are decoded.
            String s = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).replaceAll("(?s)>.*", "").replaceAll("\\s", "");
            b = new PdfHexString(s).getBytes();
         } else {
            throw new ParseException("PDF stream filter " + name + " is not supported.", 0);
         }
      }
      return b;
   }

   private static byte[] inflate(byte[] in) throws ParseException
   {
      Inflater inf = new Inflater();
      inf.setInput(in);
      ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 3);
      byte[] buf = new byte[8192];
      try {
         while (!inf.finished()) {
            int k = inf.inflate(buf);
            // inflate returns 0 without finishing when it needs more input or a preset dictionary.
            // Neither can arrive here, so looping on would never end.
            if (k == 0 && (inf.needsInput() || inf.needsDictionary())) {
               // Truncated data: keep what was decoded, as readers do.
               break;
            }
            out.write(buf, 0, k);
         }
      } catch (DataFormatException e) {
         throw new ParseException("Bad FlateDecode data in PDF stream: " + e.getMessage(), 0);
      } finally {
         // end frees the inflater's native memory, also on error.
         inf.end();
      }
      return out.toByteArray();
   }

   /** Undoes a PNG predictor (Predictor 10 to 15); Predictor 1 or none leaves the data. */
   private byte[] unpredict(byte[] in, PdfDictionary parms) throws ParseException
   {
      int predictor = intOf(parms, "Predictor", 1);
      if (predictor == 1) {
         return in;
      }
      // Predictors 2 to 9 are rejected. Predictors 10 to 15 are all handled as PNG, with a type
      // byte at the start of each row.
      if (predictor < 10) {
         throw new ParseException("PDF predictor " + predictor + " is not supported.", 0);
      }
      int colors = intOf(parms, "Colors", 1), bpc = intOf(parms, "BitsPerComponent", 8), columns = intOf(parms, "Columns", 1);
      // Bytes per pixel, at least 1 for depths below 8 bits: 3 colors at 8 bits give 3.
      int bpp = Math.max(1, colors * bpc / 8);
      // Rounded up to whole bytes: 1 color, 1 bit and 10 columns give 2.
      int rowLen = (colors * bpc * columns + 7) / 8;
      ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
      byte[] prev = new byte[rowLen], row = new byte[rowLen];
      // Each row is one type byte plus rowLen data bytes; an incomplete last row is dropped.
      for (int pos = 0; pos + 1 + rowLen <= in.length; pos += rowLen + 1) {
         int type = in[pos];
         for (int i = 0; i < rowLen; i++) {
            int x = in[pos + 1 + i] & 0xff;
            // a is the byte one pixel to the left, up the byte above, and c the byte above-left.
            // They are zero off the left edge and in the first row, because prev starts as zeros.
            int a = i >= bpp ? row[i - bpp] & 0xff : 0, up = prev[i] & 0xff, c = i >= bpp ? prev[i - bpp] & 0xff : 0;
            switch (type) {
               case 0: break;
               case 1: x += a; break;
               case 2: x += up; break;
               // The average rounds down.
               case 3: x += (a + up) / 2; break;
               case 4: {
                  int p = a + up - c, pa = Math.abs(p - a), pb = Math.abs(p - up), pc = Math.abs(p - c);
                  // Paeth predictor: on a tie a wins, then up.
                  x += (pa <= pb && pa <= pc) ? a : (pb <= pc ? up : c);
                  break;
               }
               default: throw new ParseException("Bad PNG predictor row type " + type + " in PDF stream.", pos);
            }
            // The byte cast keeps the sum modulo 256.
            row[i] = (byte)x;
         }
         out.write(row, 0, rowLen);
         // Swaps the buffers instead of allocating new ones; every byte of row is written again in
         // the next pass.
         byte[] t = prev; prev = row; row = t;
      }
      return out.toByteArray();
   }

   private int intOf(PdfDictionary d, String key, int dflt) throws ParseException
   {
      PdfObjectBase o = d == null ? null : d.resolve(key);
      // A missing key or a value that is not a number gives the default.
      return o instanceof PdfNumber ? ((PdfNumber)o).intValue() : dflt;
   }

   static void writeItem(OutputStream os, PdfObject item, boolean refs) throws IOException
   {
      // Object number 0 means a direct object, which is written inline. A reference always writes
      // itself.
      if (refs && item.getObjectNumber() != 0 && !(item instanceof PdfIndirectReference)) {
         os.write((item.getObjectNumber() + " " + item.getGenerationNumber() + " R").getBytes("US-ASCII"));
      } else {
         item.writeTo(os, refs);
      }
   }

   /**
    * Writes the dictionary and, for a stream, its data with the right /Length.
    * @param refs If true, nested objects that have an object number are written as references.
    */
   @Override
   public void writeTo(OutputStream os, boolean refs) throws IOException
   {
      if (streamData != null) {
         // Overwrites /Length, even an indirect one, with the real data length; this changes the
         // map itself.
         map.put("Length", new PdfInteger(java.math.BigInteger.valueOf(streamData.length)));
      }
      os.write("<<".getBytes("US-ASCII"));
      for (Map.Entry<String, PdfObject> e : map.entrySet()) {
         // Only '#' is escaped, as #23, because '#' starts a hex escape in a name.
         new PdfName("/" + e.getKey().replace("#", "#23")).writeTo(os, refs);
         os.write(' ');
         writeItem(os, e.getValue(), refs);
      }
      os.write(">>".getBytes("US-ASCII"));
      if (streamData != null) {
         os.write("\nstream\n".getBytes("US-ASCII"));
         os.write(streamData);
         os.write("\nendstream".getBytes("US-ASCII"));
      }
   }

   @Override
   public PdfDictionary copy()
   {
      // The stream bytes are the same array in the copy, not a clone.
      PdfDictionary copy = new PdfDictionary(store, streamData, encoded);
      for (Map.Entry<String, PdfObject> e : map.entrySet()) {
         copy.map.put(e.getKey(), e.getValue().copy());
      }
      copy.setRef(objectNumber, generationNumber);
      return copy;
   }

   @Override
   public boolean equals(Object o)
   {
      // Compares the stored bytes as they are, not the decoded data; the encoded flag is ignored.
      return o instanceof PdfDictionary && ((PdfDictionary)o).map.equals(map)
            && java.util.Arrays.equals(((PdfDictionary)o).streamData, streamData);
   }

   @Override
   public int hashCode()
   {
      // Uses the map only, which is consistent with equals.
      return map.hashCode();
   }

   @Override
   public String toString()
   {
      return map.toString();
   }
}
