/*
 * A message carrying the pass icon bytes and the session timeout in seconds. writeFields writes
 * the icon with writeBytes first and then the timeout as a four-byte big-endian int, and a reader
 * must follow the same order.
 */
package seltato;

import java.io.DataOutputStream;
import java.io.IOException;

/** Answer to SecSignIdLoginRequest: the pass icon (an image) and the session's lifetime. */
public class AuthSession extends SecRouterMessage
  {
  /**
   * The message type number that getType reports.
   */
  static final int TYPE = 7;
  private final byte[] passIcon;
  private final int timeoutSeconds;

  public AuthSession(byte[] passIcon, int timeoutSeconds)
    {
    this.passIcon = passIcon;
    this.timeoutSeconds = timeoutSeconds;
    }

  public byte[] getPassIcon() { return passIcon; }
  public int getTimeoutSeconds() { return timeoutSeconds; }
  @Override public int getType() { return TYPE; }

  @Override
  protected void writeFields(DataOutputStream out) throws IOException
    {
    writeBytes(out, passIcon);
    out.writeInt(timeoutSeconds);
    }

  @Override
  public String toString() { return "AuthSession[passIcon=" + (null == passIcon ? null : passIcon.length + " bytes") + ", timeoutSeconds=" + timeoutSeconds + "]"; }
  }
