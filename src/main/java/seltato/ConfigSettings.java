/*
 * Answers typed setting lookups by taking each key from the priority properties, else the loaded
 * file, else the defaults, and trimming the result. loadFromBytes fills the file layer and may run
 * before or between lookups, since each getter reads the layers afresh. The typed getters share
 * helpers: getInt fails on a missing value, getColor and getOptional turn empty text into null,
 * and getBoolean treats missing as false.
 */
package seltato;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The program settings: priority properties over the properties file over the defaults.
 */
public class ConfigSettings
  {
  private final Properties defaults;
  private final Properties file = new Properties();
  private final Properties priority;

  public ConfigSettings(DefaultSettings defaults, Properties priority)
    {
    this.defaults = defaults;
    // A null priority set becomes an empty one, so get never needs a null check.
    this.priority = (null == priority) ? new Properties() : priority;
    }

  /** Read a properties file (UTF-8); null or unreadable data throws IOException. */
  public void loadFromBytes(byte[] properties) throws IOException
    {
    if(null == properties)
      throw new IOException("No properties data");
    // Loading again adds to the file layer and replaces keys that repeat.
    file.load(new InputStreamReader(new ByteArrayInputStream(properties), StandardCharsets.UTF_8));
    }

  private String get(String key)
    {
    String value = priority.getProperty(key);
    if(null == value)
      value = file.getProperty(key);
    if(null == value)
      value = defaults.getProperty(key);
    // Trimming happens after the layer is chosen, so a blank priority value still hides the file
    // and default values.
    return (null == value) ? null : value.trim();
    }

  private int getInt(String key)
    {
    String value = get(key);
    if(null == value || value.isEmpty())
      throw new IllegalStateException("Setting " + key + " is missing");
    // Non-numeric text makes parseInt throw NumberFormatException.
    return Integer.parseInt(value);
    }

  private boolean getBoolean(String key)
    {
    // A missing or empty value, or anything but a case-insensitive true, gives false.
    return Boolean.parseBoolean(get(key));
    }

  private Color getColor(String key)
    {
    String value = get(key);
    // Color.decode takes forms such as #1F4E79 or 0x1F4E79; malformed text throws
    // NumberFormatException.
    return (null == value || value.isEmpty()) ? null : Color.decode(value);
    }

  private String getOptional(String key)
    {
    String value = get(key);
    return (null == value || value.isEmpty()) ? null : value;
    }

  /** All settings merged (the card access is configured from them). */
  public Properties getProperties()
    {
    Properties all = new Properties();
    // Later putAll calls overwrite earlier ones, giving the same precedence as get, though the
    // values here are not trimmed.
    all.putAll(defaults);
    all.putAll(file);
    all.putAll(priority);
    return all;
    }

  public String getLanguage() { return get("language"); }
  public String getCountry() { return get("country"); }
  /** Name of the page shown first: SecSignLoginPanel or CardLoginPanel. */
  public String getFirstPage() { return get("firstPage"); }
  public int getSecRouterPort() { return getInt("secrouter.port"); }

  /** The SecRouter host: the given one, else the configured one. */
  public String resolveHost(String current)
    {
    return (null != current) ? current : get("secrouter.host");
    }

  /** File name of trusted SecRouter TLS certificate index (from 0), null after the last. */
  public String getTrustedCertificate(int index) { return getOptional("secrouter.trustedCertificate." + index); }
  public int getKeySize() { return getInt("ecdh.keySize"); }

  public Color getBackgroundColor() { return getColor("color.background"); }
  public Color getForegroundColor() { return getColor("color.foreground"); }
  public Color getAccentColor() { return getColor("color.accent"); }
  public int getHeaderHeight() { return getInt("header.height"); }
  /**
   * color.topBar has no default, so this is false until the file or the priority set gives it; the
   * same holds for color.bottomLine and messageLine.background.
   */
  public boolean hasTopBarColor() { return null != getColor("color.topBar"); }
  public Color getTopBarColor() { return getColor("color.topBar"); }
  public boolean hasBottomLine() { return null != getColor("color.bottomLine"); }
  public Color getBottomLineColor() { return getColor("color.bottomLine"); }
  public boolean hasMessageLine() { return null != getColor("messageLine.background"); }
  public Color getMessageLineBackground() { return getColor("messageLine.background"); }
  public Color getMessageLineForeground() { return getColor("messageLine.foreground"); }
  public int getMessageLineHeight() { return getInt("messageLine.height"); }

  public String getLoginServerName() { return get("secsignid.server"); }
  public int getLoginServerPort() { return getInt("secsignid.port"); }
  public Color getYellowButtonTextColor() { return getColor("button.yellow.text"); }
  public Color getYellowButtonRolloverColor() { return getColor("button.yellow.rollover"); }
  public Color getGreyButtonTextColor() { return getColor("button.grey.text"); }
  public Color getGreyButtonRolloverColor() { return getColor("button.grey.rollover"); }
  public boolean isSecSignIdEnabled() { return getBoolean("secsignid.enabled"); }
  public boolean isSoftKeyEnabled() { return getBoolean("softkey.enabled"); }
  public boolean isAutoLogin() { return getBoolean("autoLogin"); }
  public boolean isPinPadEnabled() { return getBoolean("pinpad.enabled"); }
  public boolean isUntrustedCertificateAllowed() { return getBoolean("certificate.untrusted.allowed"); }
  public int getExpiryWarningDays() { return getInt("certificate.expiry.warningDays"); }
  /** File name pattern (glob) of PEM key files to import automatically from the PEM directory. */
  public String getAutoImportPattern() { return getOptional("softkey.autoImport.pattern"); }
  public String getPemDirectory() { return getOptional("softkey.pemDirectory"); }
  public String getSoftKeyCertSubject() { return getOptional("softkey.certSubject"); }
  public boolean isCleanupPemFileAfterImport() { return getBoolean("softkey.pemCleanup"); }
  }
