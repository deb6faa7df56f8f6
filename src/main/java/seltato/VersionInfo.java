package seltato;

/**
 * Version of the program from the JAR manifest.
 */
public final class VersionInfo
  {
  public static String getVersion()
    {
    // Null unless the classes load from a JAR whose manifest gives Implementation-Version.
    String version = VersionInfo.class.getPackage().getImplementationVersion();
    return (null == version) ? "(development build)" : version;
    }
  }
