/*
 * Supplies attribute certificates for a target certificate and rewrites driver library paths per
 * platform.
 */
package seltato;

public interface CertificateResolver extends ConnectorBase {

    AttributeCertificate[] getAttributeCertificates(X509Cert targetCert) throws SignUnitException;

    String resolveDriverPath(String driverPath, boolean isWindows);
}
