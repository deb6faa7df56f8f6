package seltato;

import java.io.IOException;

/** Something with a DER encoding. */
public interface DerEncodable {

   /**
    * The implementations here return a cached encoding if one is set, or else build tag, length
    * and content.
    */
   byte[] getDerEncoded() throws IOException;

   long getContentLength();

   long getTotalLength();
}
