package seltato;

/**
 * Connector that names the OCSP responder.
 */
public interface ConnectorBase {

    String getOcspUrl();

    ProxyConfig getOcspProxy();

    int getOcspTimeout();
}
