package seltato;

import java.net.URL;
import java.security.CodeSource;

/**
 * The location the program code was loaded from; relative downloads are resolved against it.
 */
public final class PathResolver
  {
  /** The code base URL, or null if it is unknown. */
  public static URL getUrl()
    {
    CodeSource source = PathResolver.class.getProtectionDomain().getCodeSource();
    // Both the code source and its location may be null, and the result is then null.
    return (null == source) ? null : source.getLocation();
    }
  }
