/*
 * Static helpers read or write a whole file as bytes through java.nio.file.Files, creating missing
 * parent directories before a write. readResource loads a class path resource through this class's
 * loader, falls back to the system loader, and returns null for a missing resource or a read
 * error. The instance method readUrl resolves a name against a base URL, downloads it whole and
 * wraps the bytes, content type and resolved URL in a ResourceStream.
 */
package seltato;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Reads and writes whole files, class path resources and URLs.
 */
public class FileBytesReader
  {
  public static byte[] read(String path) throws IOException
    {
    return readFile(new File(path));
    }

  public static byte[] readFile(String path) throws IOException
    {
    return readFile(new File(path));
    }

  public static byte[] readFile(File file) throws IOException
    {
    return Files.readAllBytes(file.toPath());
    }

  public static void write(String path, byte[] data) throws IOException
    {
    writeFile(new File(path), data);
    }

  public static void writeFile(File file, byte[] data) throws IOException
    {
    // getAbsoluteFile gives even a bare file name a parent, the current directory. The result of
    // mkdirs is ignored, so a failure only surfaces in Files.write.
    File dir = file.getAbsoluteFile().getParentFile();
    if(null != dir)
      dir.mkdirs();
    Files.write(file.toPath(), data);
    }

  /** Read a resource from the class path; null if it is missing or unreadable. */
  public static byte[] readResource(String name)
    {
    ClassLoader cl = FileBytesReader.class.getClassLoader();
    try(InputStream in = (null == cl) ? ClassLoader.getSystemResourceAsStream(name) : cl.getResourceAsStream(name))
      {
      return (null == in) ? null : in.readAllBytes();
      }
    catch(IOException e)
      {
      Log.exceptionWithMessage(e, "Cannot read resource " + name);
      return null;
      }
    }

  /** Read the file name relative to the base URL. */
  public ResourceStream readUrl(URL base, String name, boolean useCaches) throws IOException
    {
    if(null == base)
      throw new IOException("No download location known to read " + name);
    URL url = new URL(base, name);
    URLConnection con = url.openConnection();
    con.setUseCaches(useCaches);
    try(InputStream in = con.getInputStream())
      {
      return new ResourceStream(in.readAllBytes(), con.getContentType(), url);
      }
    }
  }
