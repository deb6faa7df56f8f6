/*
 * Builds the message that asks to cancel a pending login for one session. The session id is its
 * only field, and getType reports message type 10.
 */
package seltato;

import java.io.DataOutputStream;
import java.io.IOException;

/** Cancels the pending SecSign ID login. */
public class CancelLoginRequest extends SecRouterMessage
  {
  static final int TYPE = 10;
  private final String sessionId;

  public CancelLoginRequest(String sessionId)
    {
    this.sessionId = sessionId;
    }

  public String getSessionId() { return sessionId; }
  @Override public int getType() { return TYPE; }

  @Override
  protected void writeFields(DataOutputStream out) throws IOException
    {
    writeString(out, sessionId);
    }

  @Override
  public String toString() { return "CancelLoginRequest[sessionId=" + sessionId + "]"; }
  }
