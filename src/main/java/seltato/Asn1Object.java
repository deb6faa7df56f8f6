/*
 * Abstract base of ASN.1 values that derives everything else from getEncoded. That covers writing
 * to a stream and the header and content lengths, which RevocationInfo.headerLength computes on
 * the encoding.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of every ASN.1 value: its encoding and its readable form.
 */
public abstract class Asn1Object implements PrettyPrintable {

   public abstract byte[] getEncoded() throws IOException;

   public void writeEncoded(OutputStream out) throws IOException {
      out.write(getEncoded());
   }

   public long getHeaderLength() {
      try {
         return RevocationInfo.headerLength(getEncoded());
      } catch (IOException e) {
         // The IOException is rethrown unchecked, so these getters need no throws clause.
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

   public long getContentLength() {
      try {
         // The content length is the whole encoding minus its tag-and-length header. getEncoded is
         // called twice here.
         return getEncoded().length - RevocationInfo.headerLength(getEncoded());
      } catch (IOException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
   }
}
