package seltato;

import java.io.IOException;

/**
 * Loads resources by relative path from the class path.
 */
public class ResourceLoader
  {
  public ResourceStream load(String relPath) throws IOException
    {
    byte[] bytes = FileBytesReader.readResource(relPath);
    // A missing resource becomes an IOException rather than a null result.
    if(null == bytes)
      throw new IOException("Resource not found on the class path: " + relPath);
    // Class-path bytes come with no content type and no source URL.
    return new ResourceStream(bytes, null, null);
    }
  }
