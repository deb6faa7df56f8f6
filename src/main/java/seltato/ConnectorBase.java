package seltato;

/**
 * Connector that names the OCSP responder.
 */
public interface ConnectorBase {

    /**
     * Address of the OCSP responder the connector queries.
     */
    String getOcspUrl();

    ProxyConfig getOcspProxy();

    /** Connect and read timeout in milliseconds. */
    int getOcspTimeout();
}
