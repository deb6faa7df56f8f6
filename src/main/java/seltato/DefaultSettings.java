/*
 * Supplies the built-in settings as string properties. ConfigSettings reads them as its lowest
 * layer and parses them into numbers, booleans and colors. The second constructor loads these
 * first and then copies the given properties over them.
 */
package seltato;

import java.util.Properties;

/**
 * The built-in settings, optionally replaced by given properties.
 */
public class DefaultSettings extends Properties
  {
  public DefaultSettings()
    {
    setProperty("language", "de");
    setProperty("country", "DE");
    setProperty("firstPage", "SecSignLoginPanel");
    setProperty("secrouter.host", "127.0.0.1");
    setProperty("secrouter.port", "8443");
    setProperty("secsignid.server", "127.0.0.1");
    setProperty("secsignid.port", "443");
    setProperty("secsignid.enabled", "true");
    setProperty("softkey.enabled", "true");
    setProperty("autoLogin", "false");
    setProperty("pinpad.enabled", "true");
    setProperty("certificate.untrusted.allowed", "false");
    setProperty("certificate.expiry.warningDays", "30");
    // The optional getters treat these empty values as unset and turn them into null.
    setProperty("softkey.autoImport.pattern", "");
    setProperty("softkey.pemDirectory", "");
    setProperty("softkey.certSubject", "");
    setProperty("softkey.pemCleanup", "false");
    setProperty("ecdh.keySize", "256");
    setProperty("color.background", "#FFFFFF");
    setProperty("color.foreground", "#000000");
    setProperty("color.accent", "#1F4E79");
    setProperty("header.height", "38");
    setProperty("messageLine.height", "20");
    setProperty("button.yellow.text", "#000000");
    setProperty("button.yellow.rollover", "#1F4E79");
    setProperty("button.grey.text", "#000000");
    setProperty("button.grey.rollover", "#1F4E79");
    }

  /** The built-in settings, replaced where the given properties have a value. */
  public DefaultSettings(Properties properties)
    {
    this();
    // Runs after this(), so given keys replace the built-in ones and new keys are added.
    putAll(properties);
    }
  }
