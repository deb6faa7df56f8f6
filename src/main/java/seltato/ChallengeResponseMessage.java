/*
 * Carries the session id, the challenge signature and the target path as a SecRouter message of
 * type 3. writeFields serializes them in that fixed order, which is the wire layout of the
 * message.
 */
package seltato;

import java.io.DataOutputStream;
import java.io.IOException;

/** Login step 2: the signed challenge and the target URL path. */
public class ChallengeResponseMessage extends SecRouterMessage
  {
  static final int TYPE = 3;
  private final String sessionId;
  private final byte[] signature;
  private final String targetPath;

  public ChallengeResponseMessage(String sessionId, byte[] signature, String targetPath)
    {
    this.sessionId = sessionId;
    this.signature = signature;
    this.targetPath = targetPath;
    }

  public String getSessionId() { return sessionId; }
  public byte[] getSignature() { return signature; }
  @Override public int getType() { return TYPE; }

  @Override
  protected void writeFields(DataOutputStream out) throws IOException
    {
    writeString(out, sessionId);
    writeBytes(out, signature);
    writeString(out, targetPath);
    }

  @Override
  public String toString() { return "ChallengeResponseMessage[sessionId=" + sessionId + ", signature=" + (null == signature ? null : signature.length + " bytes") + ", targetPath=" + targetPath + "]"; }
  }
