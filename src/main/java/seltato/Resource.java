/*
 * Holds a resource's bytes, date, location hint and path, all fixed at construction; subclasses
 * supply readData, so how the stored bytes are returned is up to each subclass.
 */
package seltato;

/**
 * A named resource whose bytes are read on demand.
 */
public abstract class Resource
  {
  protected final byte[] data;
  protected final Long date;
  protected final String locationHint;
  private final String resourcePath;

  public Resource(byte[] data, Long date, String locationHint, String resourcePath)
    {
    this.data = data;
    this.date = date;
    this.locationHint = locationHint;
    this.resourcePath = resourcePath;
    }

  public abstract byte[] readData();

  public String getResourcePath()
    {
    return resourcePath;
    }
  }
