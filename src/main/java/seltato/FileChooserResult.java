package seltato;

/**
 * Directory (ending in a separator) and name of a file the user chose.
 */
public class FileChooserResult
  {
  private final String directory;
  private final String fileName;

  public FileChooserResult(String directory, String fileName)
    {
    // The directory ends in a separator, so directory + fileName is the full path.
    this.directory = directory;
    this.fileName = fileName;
    }

  public String getDirectory()
    {
    return directory;
    }

  public String getFileName()
    {
    return fileName;
    }
  }
