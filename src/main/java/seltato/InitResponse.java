/*
 * Carries the answer to InitRequest, type 2: the challenge bytes and the session ID. writeFields
 * writes them using the base class's encoders.
 */
package seltato;

import java.io.DataOutputStream;
import java.io.IOException;

/** Answer to InitRequest: the challenge to sign and the session ID. */
public class InitResponse extends SecRouterMessage
  {
  static final int TYPE = 2;
  private final byte[] challenge;
  private final String sessionId;

  public InitResponse(byte[] challenge, String sessionId)
    {
    this.challenge = challenge;
    this.sessionId = sessionId;
    }

  public byte[] getChallenge() { return challenge; }
  public String getSessionId() { return sessionId; }
  @Override public int getType() { return TYPE; }

  @Override
  protected void writeFields(DataOutputStream out) throws IOException
    {
    // The order is the reverse of InitRequest's: challenge first, then session ID.
    writeBytes(out, challenge);
    writeString(out, sessionId);
    }

  @Override
  public String toString() { return "InitResponse[sessionId=" + sessionId + ", challenge=" + (null == challenge ? null : challenge.length + " bytes") + "]"; }
  }
