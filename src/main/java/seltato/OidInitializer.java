/*
 * Finds an entry in a JarArchive from an optional directory path and an entry name, then loads its
 * bytes as Properties into names. A missing argument, an absent entry or unreadable content each
 * ends in a CardException.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads the OID configuration (OID = name lines) from an entry of the server JAR.
 */
public class OidInitializer {

    private final Properties names = new Properties();

    public OidInitializer(JarArchive jar, String path, String entryName) throws CardException {
        if (null == jar || null == entryName)
            throw new CardException("No OID configuration given.");
        // A slash is added only when path lacks one: "cfg" and "oids" give "cfg/oids".
        String entry = (null == path || path.isEmpty() ? entryName : path + (path.endsWith("/") ? "" : "/") + entryName);
        byte[] data = jar.getEntryData(entry);
        if (null == data)
            throw new CardException("OID configuration " + entry + " not found.");
        try {
            names.load(new ByteArrayInputStream(data));
        } catch (IOException | IllegalArgumentException e) {
            throw new CardException("Cannot read OID configuration " + entry + ": " + e.getMessage());
        }
    }
}
