package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.util.ArrayDeque;

/**
 * The bytes of a PDF file as an input stream with a position that can be set, and the tokenizer
 * that reads PDF tokens from it. String literals and stream data are read from this stream
 * directly, between the tokenizer's tokens.
 */
public class PdfFile extends InputStream
{
   private final byte[] data;
   private int pos;

   /**
    * The array is used without copying; pos is the offset where reading starts.
    */
   public PdfFile(byte[] data, int pos)
   {
      this.data = data;
      this.pos = pos;
   }

   @Override
   public int read()
   {
      // Masked to 0..255, so that the byte 0xFF is not taken as -1, end of stream.
      return pos < data.length ? data[pos++] & 0xff : -1;
   }

   @Override
   public int read(byte[] b, int off, int len)
   {
      if (pos >= data.length) {
         return -1;
      }
      int n = Math.min(len, data.length - pos);
      System.arraycopy(data, pos, b, off, n);
      pos += n;
      return n;
   }

   public int getPosition()
   {
      return pos;
   }

   public void seek(int pos)
   {
      // Any value is accepted; a position at or past the end reads as end of stream.
      this.pos = pos;
   }

   public byte[] getData()
   {
      return data;
   }

   /** @return A new tokenizer that reads PDF tokens from the current position. */
   public StreamTokenizer tokenizer()
   {
      // Each tokenizer has its own lookahead, history and pushback; tokens one has read ahead are
      // not seen by another.
      return new Tokenizer(this);
   }

   /**
    * A tokenizer for PDF syntax. Regular characters form words (numbers, keywords, name text,
    * hex digits), delimiters are single tokens and % starts a comment. Unlike StreamTokenizer,
    * pushBack may be called several times in a row: each call steps back one more token.
    */
   private static final class Tokenizer extends StreamTokenizer
   {
      private static final class Token
      {
         final int ttype;
         final String sval;

         Token(int ttype, String sval)
         {
            this.ttype = ttype;
            this.sval = sval;
         }
      }

      /** Tokens returned so far, the current one first (a few are enough). */
      private final ArrayDeque<Token> history = new ArrayDeque<Token>();

      /** Tokens pushed back, the next one first. */
      private final ArrayDeque<Token> pending = new ArrayDeque<Token>();

      /**
       * The deprecated InputStream constructor maps each byte to one char from 0 to 255, with no
       * charset decoding.
       */
      @SuppressWarnings("deprecation")
      Tokenizer(InputStream in)
      {
         super(in);
         // resetSyntax drops number parsing, so numbers come back as words with their exact text.
         resetSyntax();
         wordChars(33, 255);
         whitespaceChars(0, 32);
         // Each delimiter is a token of its own, so "<<" arrives as two '<' tokens.
         for (char c : "()<>[]{}/".toCharArray()) {
            ordinaryChar(c);
         }
         commentChar('%');
      }

      @Override
      public int nextToken() throws IOException
      {
         // Tokens that were pushed back are returned before anything new is read.
         Token t = pending.poll();
         if (t == null) {
            super.nextToken();
            t = new Token(ttype, sval);
         }
         ttype = t.ttype;
         sval = t.sval;
         history.push(t);
         // Only the last 8 tokens are kept, so at most 8 pushBacks in a row take effect.
         if (history.size() > 8) {
            history.removeLast();
         }
         return ttype;
      }

      @Override
      public void pushBack()
      {
         // Does nothing when there is no history. Afterwards ttype and sval show the token before,
         // or TT_EOF if there is none.
         Token t = history.poll();
         if (t == null) {
            return;
         }
         pending.push(t);
         Token prev = history.peek();
         ttype = prev == null ? TT_EOF : prev.ttype;
         sval = prev == null ? null : prev.sval;
      }
   }
}
