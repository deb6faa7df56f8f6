package seltato;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;

/**
 * Checks a card reader driver file against its expected SHA-256 checksum. Only the checksums
 * listed here are known (the code gives none), so an unknown driver file fails.
 */
public final class DriverChecksum {

    /**
     * The map is empty, so verify returns false for every file.
     */
    private static final Map<String, String> EXPECTED = Collections.emptyMap();

    public static boolean verify(InputStream in, String fileName) throws IOException, NoSuchAlgorithmException {
        // Looks up by file name only. The directory part is ignored.
        String expected = EXPECTED.get(new File(fileName).getName());
        if (null == expected)
            return false;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[8192];
        // Stops at end of stream, when read returns -1.
        for (int n; (n = in.read(buf)) > 0;)
            md.update(buf, 0, n);
        // The comparison is an exact string match, so expected values must use the same hex case
        // as HexUtil.toHex.
        return expected.equals(HexUtil.toHex(md.digest()));
    }
}
