/*
 * Wraps a Properties object and answers each setting with a lookup of one fixed key. Indexed
 * readers and soft certificates are found by putting the index into the key, for example index 2
 * gives "reader.2" and "softcert.2.file". Missing keys give null unless a default is passed; the
 * boolean settings use Boolean.parseBoolean, so only "true" in any case counts as true.
 */
package seltato;

import java.util.Properties;

/**
 * Configuration of the server sign unit factory, read from properties: readers ("reader.N"),
 * soft certificates ("softcert.N.file", ".password", ".chain"), the PKI JAR, the OID
 * configuration, the driver directory and the card settings.
 */
public class ServerConfig implements Settings {

    private final Properties props;

    public ServerConfig(Properties props) {
        this.props = props;
    }

    public String getPkiJarPath() {
        return props.getProperty("pki.jar");
    }

    /**
     * Only builds the key; getReaderName does the lookup.
     */
    public String getReaderKey(int index) {
        return "reader." + index;
    }

    public String getReaderName(int index) {
        return props.getProperty(getReaderKey(index));
    }

    public String getSoftCertFile(int index) {
        return props.getProperty("softcert." + index + ".file");
    }

    public String getSoftCertPassword(int index) {
        return props.getProperty("softcert." + index + ".password");
    }

    public String getSoftCertChainFile(int index) {
        return props.getProperty("softcert." + index + ".chain");
    }

    public String getOidConfigPath() {
        return props.getProperty("oid.config.path");
    }

    public String getOidConfigName() {
        return props.getProperty("oid.config.name");
    }

    public String getDriverDirectoryOverride() {
        return props.getProperty("driver.dir");
    }

    public String getDriverDirectoryName() {
        // Falls back to "driver" when the key is absent.
        return props.getProperty("driver.dir.name", "driver");
    }

    @Override
    public boolean useSecurePin() {
        // An absent key parses as false, so secure PIN use stays off unless set.
        return Boolean.parseBoolean(props.getProperty("card.securePin"));
    }

    @Override
    public boolean isSecureEntrySupported() {
        return Boolean.parseBoolean(props.getProperty("card.secureEntry"));
    }

    @Override
    public String getCardLabel(String defaultLabel) {
        // The caller's default is returned when no label is configured.
        return props.getProperty("card.label", defaultLabel);
    }

    @Override
    public boolean isReadAuthAndDecryptCerts() {
        // Unlike the other flags this one defaults to "true", so it is on unless explicitly set to
        // another value.
        return Boolean.parseBoolean(props.getProperty("card.readAuthAndDecryptCerts", "true"));
    }
}
