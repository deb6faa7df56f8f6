package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class StreamUtils
{
   /**
    * Copies all remaining bytes of in to out; neither stream is closed.
    */
   public static void copy( InputStream in, OutputStream out ) throws IOException
   {
      // Blocks until in reports end of stream; out is not flushed here.
      in.transferTo( out );
   }
}
