/*
 * Holds a loaded resource's bytes, content type and source URL, fixed at construction; getBytes
 * returns the stored array itself, and toString reports its length, counting a null array as zero.
 */
package seltato;

import java.net.URL;

/**
 * The bytes of a loaded resource and where they came from.
 */
public class ResourceStream
  {
  private final byte[] data;
  private final String contentType;
  private final URL source;

  public ResourceStream(byte[] data, String contentType, URL source)
    {
    this.data = data;
    this.contentType = contentType;
    this.source = source;
    }

  public byte[] getBytes()
    {
    return data;
    }

  @Override
  public String toString()
    {
    return "ResourceStream[" + (null == data ? 0 : data.length) + " bytes, " + contentType + ", " + source + "]";
    }
  }
