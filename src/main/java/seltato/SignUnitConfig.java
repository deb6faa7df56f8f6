/*
 * Connector settings plus the directory searched for attribute certificates.
 */
package seltato;

public interface SignUnitConfig extends ConnectorBase  {

    String getAttributeCertDir();
}
