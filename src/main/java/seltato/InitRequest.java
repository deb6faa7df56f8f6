/*
 * Carries the first login message, type 1: a session ID and the authentication certificate.
 * writeFields writes them in that order using the base class's string and byte encoders.
 */
package seltato;

import java.io.DataOutputStream;
import java.io.IOException;

/** Login step 1: the authentication certificate, with the session ID if one was given. */
public class InitRequest extends SecRouterMessage
  {
  static final int TYPE = 1;
  private final String sessionId;
  private final byte[] certificate;

  public InitRequest(String sessionId, byte[] certificate)
    {
    this.sessionId = sessionId;
    this.certificate = certificate;
    }

  public String getSessionId() { return sessionId; }
  public byte[] getCertificate() { return certificate; }
  @Override public int getType() { return TYPE; }

  @Override
  protected void writeFields(DataOutputStream out) throws IOException
    {
    // This order fixes the wire layout: the session ID comes before the certificate.
    writeString(out, sessionId);
    writeBytes(out, certificate);
    }

  @Override
  public String toString() { return "InitRequest[sessionId=" + sessionId + ", certificate=" + (null == certificate ? null : certificate.length + " bytes") + "]"; }
  }
