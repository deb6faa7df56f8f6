/*
 * Server factory that takes its server JAR as an archive instead of a file path, and ignores error
 * reports.
 */
package seltato;

public class LocalSignUnitFactory extends ServerSignUnitFactory {
    
    public LocalSignUnitFactory(ServerConfig config, JarArchive serverJarArchive, CertificateResolver resolver) throws SignUnitException {
        super(config, resolver, null, false, null);
        initServerJar(serverJarArchive);
    }

    public void initialize()  throws SignUnitException {
        // Runs after the JAR is set, so failed checks can restore drivers from it.
        loadDrivers(true /*checkDrivers*/);
    }
    
    @Override
    protected void reportError(String errorMessage) {
    }
}
