/*
 * Looks up user-facing texts by number. On first use, texts() reads the SecAuthenticator.jar
 * resource, opens it as a JarArchive and loads the properties entry for the current language,
 * falling back to German. The table stays cached until setLanguage clears it. A missing key, jar
 * or entry shows "#id" instead of failing.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Message texts by number, read from messages_LANG.properties in the program archive
 * SecAuthenticator.jar on the class path. An unknown number gives "#number".
 */
public final class MessageFormatter
  {
  private static String language = "de";
  private static Properties texts;

  public static synchronized void setLanguage(String lang)
    {
    // Null or empty resets to "de"; lowercasing lets "EN" find messages_en.properties.
    language = (null == lang || lang.isEmpty()) ? "de" : lang.toLowerCase();
    // Clears the cache so that the next lookup loads the texts of the new language.
    texts = null;
    }

  private static synchronized Properties texts()
    {
    if(null == texts)
      {
      // The table is cached before loading, so after a read failure the empty table stays in use
      // until setLanguage is called.
      texts = new Properties();
      byte[] jar = FileBytesReader.readResource("SecAuthenticator.jar");
      try
        {
        JarArchive archive = (null == jar) ? null : new JarArchive(jar);
        byte[] data = (null == archive) ? null : archive.getEntryData("messages_" + language + ".properties");
        if(null == data && null != archive)
          data = archive.getEntryData("messages_de.properties");
        if(null != data)
          texts.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        else
          Log.warn("No message texts found for language " + language);
        }
      catch(IOException e)
        {
        Log.exceptionWithMessage(e, "Cannot read the message texts");
        }
      }
    return texts;
    }

  public static String getMessage(int id)
    {
    String text = texts().getProperty(String.valueOf(id));
    return (null == text) ? "#" + id : text;
    }

  public static String text(int id)
    {
    return getMessage(id);
    }

  public static String lookup(int id)
    {
    return getMessage(id);
    }

  /** The text with {0}, {1}, ... replaced by the arguments. */
  public static String format(int id, String... args)
    {
    String text = texts().getProperty(String.valueOf(id));
    if(null == text)
      return "#" + id + (null == args ? "" : " " + String.join(" ", args));
    for(int i = 0; null != args && i < args.length; i++)
      text = text.replace("{" + i + "}", null == args[i] ? "" : args[i]);
    return text;
    }
  }
