package seltato;

import java.util.Locale;

/**
 * Applies the configured language and country as the program's default locale (dates in dialogs).
 */
public class ConnectionSettings
  {
  public ConnectionSettings(JarArchive archive, String language, String country)
    {
    // A null or empty language leaves the default locale unchanged; a null country becomes an
    // empty one.
    if(null != language && !language.isEmpty())
      Locale.setDefault(new Locale(language, null == country ? "" : country));
    }
  }
