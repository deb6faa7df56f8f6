package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A PDF string literal: (text), with balanced parentheses and backslash escapes.
 */
public class PdfStringLiteral extends PdfTextObject
{
   /**
    * Reads a string literal whose opening parenthesis was already read, up to and including its
    * closing parenthesis.
    * @param s The stream to read from.
    * @param decrypt True if the string is encrypted; encrypted documents are refused before this.
    * @param key True for a key string, which is kept as read.
    */
   public PdfStringLiteral(InputStream s, boolean decrypt, boolean key) throws ParseException
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // Counts open parentheses; the opening one is already read, so the literal ends when this
      // drops to zero.
      int depth = 1;
      try {
         int c = s.read();
         while (c >= 0) {
            if (c == '\\') {
               c = s.read();
               switch (c) {
                  case 'n': b.write('\n'); break;
                  case 'r': b.write('\r'); break;
                  case 't': b.write('\t'); break;
                  case 'b': b.write('\b'); break;
                  case 'f': b.write('\f'); break;
                  case '\r':
                     // Line continuation; a CR LF pair counts as one end of line.
                     c = s.read();
                     if (c != '\n') {
                        // The character after the CR, or end of stream, is handled by the loop
                        // without reading again.
                        continue;
                     }
                     break;
                  // A backslash before a line end writes nothing.
                  case '\n': break;
                  default:
                     if (c >= '0' && c <= '7') {
                        int v = c - '0';
                        c = s.read();
                        // At most three octal digits; only the low 8 bits are written, so \777
                        // gives 0xFF.
                        for (int n = 1; n < 3 && c >= '0' && c <= '7'; n++) {
                           v = v * 8 + c - '0';
                           c = s.read();
                        }
                        b.write(v);
                        // c already holds the character after the digits, so the read at the loop
                        // end is skipped.
                        continue;
                     } else if (c >= 0) {
                        // \( \) \\ and unknown escapes give the character itself.
                        b.write(c);
                     }
               }
            } else if (c == '(') {
               depth++;
               b.write(c);
            } else if (c == ')') {
               if (--depth == 0) {
                  value = b.toByteArray();
                  return;
               }
               // An inner balanced ')' is kept as text.
               b.write(c);
            } else {
               b.write(c);
            }
            c = s.read();
         }
      } catch (IOException e) {
         throw new ParseException("Cannot read PDF string: " + e.getMessage(), 0);
      }
      // The stream ended before the closing parenthesis.
      throw new ParseException("PDF string literal is not closed.", 0);
   }

   /** A string literal with the given bytes. */
   public PdfStringLiteral(byte[] value)
   {
      this.value = value;
   }

   @Override
   public void writeTo(OutputStream os, boolean refs) throws IOException
   {
      os.write('(');
      for (byte c : value) {
         // Every parenthesis is escaped, so unbalanced ones still read back correctly.
         if (c == '(' || c == ')' || c == '\\') {
            os.write('\\');
            os.write(c);
         } else if (c == '\r') {
            // A raw CR would be read back as an end of line, so it is written escaped.
            os.write("\\r".getBytes("US-ASCII"));
         } else {
            os.write(c);
         }
      }
      os.write(')');
   }

   @Override
   public PdfStringLiteral copy()
   {
      // The bytes are cloned so the copy and the original can change independently.
      PdfStringLiteral copy = new PdfStringLiteral(value.clone());
      copy.setRef(objectNumber, generationNumber);
      return copy;
   }
}
