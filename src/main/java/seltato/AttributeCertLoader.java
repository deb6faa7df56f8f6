package seltato;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Finds the attribute certificate of a certificate in a directory: the first file (by name)
 * that parses as an attribute certificate whose base certificate has the certificate's serial.
 */
public final class AttributeCertLoader {

    public static AttributeCertificate loadForCertificate(File dir, X509Cert cert) throws CardException {
        // listFiles returns null when dir is not a directory or cannot be read.
        File[] files = dir.listFiles();
        if (null == files)
            throw new CardException("Attribute certificate directory " + dir + " cannot be read.");
        // Sorting by path name makes the first match the same on every platform and run.
        Arrays.sort(files);
        for (File f : files) {
            if (!f.isFile())
                continue;
            AttributeCertificate ac;
            try {
                ac = new AttributeCertificate(Files.readAllBytes(f.toPath()));
            } catch (Exception notAnAttributeCert) {
                continue;
            }
            // A null cert matches nothing, so the result is then null.
            if (null != cert && cert.getSerialNumber().equals(ac.getBaseCertSerial()))
                return ac;
        }
        return null;
    }
}
