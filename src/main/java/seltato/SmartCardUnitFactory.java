/*
 * Base for factories that locate and check the native card reader driver libraries and hold the
 * resolver or config passed to sign units. loadDrivers picks PKCS#11, CT-API and PC/SC library
 * paths for the running OS and JVM word size under the subclass's driver directory. It lets the
 * resolver rewrite them and can verify the files. Verification checks each shipped driver variant
 * by checksum and restores missing or bad files through loadDriverResource. Subclasses supply the
 * directory, images, server config, resources and error reporting.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public abstract class SmartCardUnitFactory {

    private CertificateResolver resolver;
    private SignUnitConfig config;

    /**
     * Set by loadDrivers; null until it runs.
     */
    protected DriverLibraries drivers;

    protected SmartCardUnitFactory(CertificateResolver certificateResolver, SignUnitConfig signUnitConfig) {
        this.resolver = certificateResolver;
        this.config = signUnitConfig;
        Log.info("Creating smart card unit factory.");
    }

    /**
     * Example: on 64-bit Linux with directory /d, the CT-API path becomes
     * /d/libsecCtApiLux86_64.so and the PKCS#11 path stays null.
     */
    protected void loadDrivers(boolean checkDigests) throws SignUnitException {
        boolean win = false;
        String osName;
        String driverPkcs11, driverCtApi, driverPcsc;

        String driverDir = getDriverDirectory();
        // Ensures a single separator before file names are appended.
        if (!driverDir.endsWith(File.separator))
            driverDir += File.separator;

        driverPkcs11 = driverDir;
        driverCtApi = driverDir;
        driverPcsc = driverDir;

        osName= System.getProperty("os.name");
        String bit = System.getProperty("sun.arch.data.model");
        // A missing sun.arch.data.model property selects the 32-bit names.
        boolean is64Bit = null != bit && bit.equals("64");
        if ("Linux".equals(osName)) {
            driverPkcs11 = null;
            driverCtApi += is64Bit ? "libsecCtApiLux86_64.so" : "libsecCtApiLux86.so";
            driverPcsc += is64Bit ? "libsecpcsc64.so" : "libsecpcsc.so";
        } else if ("Mac OS X".equals(osName)) {
            driverPkcs11 = null;
            driverCtApi += "libsecCtApiMacOSX.jnilib";
            driverPcsc += "libsecPcscMacOSX.jnilib";
        } else {
            // Any OS other than Linux and Mac OS X is treated as Windows.
            driverPkcs11 += is64Bit ? "secpkcs11_64.dll" : "secpkcs11.dll";
            driverCtApi += is64Bit ? "secctapi64.dll" : "secctapi.dll";
            driverPcsc += is64Bit ? "secpcsclib64.dll" : "secpcsclib.dll";
            win = true;
        }
        if (null != resolver) {
            // The resolver sees the PKCS#11 path even when it is null on Linux and Mac.
            driverPkcs11 = resolver.resolveDriverPath(driverPkcs11, win);
            driverCtApi = resolver.resolveDriverPath(driverCtApi, win);
            driverPcsc = resolver.resolveDriverPath(driverPcsc, win);
        }

        drivers = new DriverLibraries(driverPkcs11, driverCtApi, driverPcsc);

        // Checks run after drivers is set, so drivers stays assigned even when this throws.
        if (checkDigests && !checkDriverFiles())
            throw new SignUnitException(608, true, "Missing card reader driver file or bad driver checksum.");
    }

    protected CertificateResolver getResolver() {
        return resolver;
    }

    protected SignUnitConfig getConfig() {
        return config;
    }

    protected abstract String getDriverDirectory();

    protected abstract byte[] getSignedImage();

    protected abstract byte[] getSignerIcon();

    /**
     * Checks both the 32- and 64-bit files for the OS, whatever the JVM's word size. The && chain
     * stops at the first failure, leaving later files unchecked and unrestored. Any exception
     * yields false.
     */
    public boolean checkDriverFiles() {
        boolean result = false;
        try {
            String osName = System.getProperty("os.name");
            if ("Linux".equals(osName)) {
                result = checkDriverFile(getDriverDirectory() + File.separator + "libsecCtApiLux86.so")
                        && checkDriverFile(getDriverDirectory() + File.separator + "libsecCtApiLux86_64.so")
                        && checkDriverFile(getDriverDirectory() + File.separator + "libsecpcsc.so")
                        && checkDriverFile(getDriverDirectory() + File.separator + "libsecpcsc64.so");
            } else if ("Mac OS X".equals(osName)) {
                result = checkDriverFile(getDriverDirectory() + File.separator + "libsecCtApiMacOSX.jnilib")
                        && checkDriverFile(getDriverDirectory() + File.separator + "libsecPcscMacOSX.jnilib");
            } else {
                result = checkDriverFile(getDriverDirectory() + File.separator + "secctapi.dll")
                        && checkDriverFile(getDriverDirectory() + File.separator + "secctapi64.dll")
                        && checkDriverFile(getDriverDirectory() + File.separator + "secpkcs11.dll")
                        && checkDriverFile(getDriverDirectory() + File.separator + "secpkcs11_64.dll")
                        && checkDriverFile(getDriverDirectory() + File.separator + "secpcsclib.dll")
                        && checkDriverFile(getDriverDirectory() + File.separator + "secpcsclib64.dll");
            }
        } catch (Exception e) {
            Log.logException(e);
        }
        return result;
    }

    /**
     * Returns whether the file, or its replacement from the resources, passes DriverChecksum.
     */
    private final boolean checkDriverFile(String fullNameName) {
        InputStream is = null;
        boolean valid = false;
        File fileToCheck = new File(fullNameName);

        if (!fileToCheck.exists()) {
            // try to recreate the file from jar resources
            byte[] content = loadDriverResource(ResourcePaths.resolve(fullNameName));
            if (null == content) {
                Log.error("Card reader driver file "+ fullNameName + " is missing.");
                return false;
            }
            is = new ByteArrayInputStream(content);
            try {
                Log.info("Will write driver from jar file to file '" + fullNameName + "'.");
                // A failed write is only logged; the checksum is still computed from the resource
                // bytes.
                FileBytesReader.write(fullNameName, content);
            } catch (Exception e) {
                Log.error("Cannot copy driver to '" + fullNameName + "':" + e.getMessage());
                Log.logException(e);
            }
        }

        try {
            // The file is read only when no resource bytes were taken above.
            if (null == is)
                is = new FileInputStream(fileToCheck);
            valid = DriverChecksum.verify(is, fullNameName);
            is.close();
            if (!valid) {
                Log.error("Wrong checksum for '" + fullNameName + "'. Will delete the file.");
                // A bad file is deleted before any replacement is tried, so it stays gone if the
                // resource is missing or also fails.
                fileToCheck.delete();

                // try to recreate the file from jar resources
                byte[] content = loadDriverResource(ResourcePaths.resolve(fullNameName));
                if (null != content) {
                    is = new ByteArrayInputStream(content);
                    // The replacement is written to disk only when its bytes pass the checksum.
                    valid = DriverChecksum.verify(is, fullNameName);
                    is.close();
                    if (valid) {
                        FileBytesReader.write(fullNameName, content);
                        try {
                            Log.info("Correct checksum for driver from jar file. Will write driver from jar file to file '" + fullNameName + "'.");
                            FileBytesReader.write(fullNameName, content);
                        } catch (Exception e) {
                            Log.error("Cannot copy driver to '" + fullNameName + "':" + e.getMessage());
                            Log.logException(e);
                        }
                    }
                }
            }
        } catch (Exception error) {
            // Any error in this block returns the last value of valid.
            Log.error("Cannot compute checksum for " + fullNameName + " :" + error.toString());
        }

        return valid;
    }

    /**
     * The default has no resources; subclasses may serve driver bytes.
     */
    protected byte[] loadDriverResource(String res) {
        return null;
    }

    protected abstract ServerConfig getServerConfig();

    /**
     * Settings are the server config.
     */
    public Settings getSettings() {
        return getServerConfig();
    }

    protected abstract void reportError(String errorMessage);

}
