package seltato;

/**
 * A soft key from the soft key store: the certificate's subject, the key file bytes and the certificate.
 */
public class SoftKeyImportResult
  {
  private final String certSubject;
  private final byte[] keyBytes;
  private final byte[] certBytes;

  /**
   * certBytes is null when the source held no certificate.
   */
  public SoftKeyImportResult(String certSubject, byte[] keyBytes, byte[] certBytes)
    {
    this.certSubject = certSubject;
    this.keyBytes = keyBytes;
    this.certBytes = certBytes;
    }

  public String getCertSubject()
    {
    return certSubject;
    }

  public byte[] getKeyBytes()
    {
    return keyBytes;
    }

  public byte[] getCertBytes()
    {
    return certBytes;
    }
  }
