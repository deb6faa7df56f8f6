/*
 * A SecRouter message of type 8 that asks for the login state of a session. writeFields serialises
 * the session id, the cookie flag and the target path, in that order.
 */
package seltato;

import java.io.DataOutputStream;
import java.io.IOException;

/** Asks for the state of the SecSign ID login. */
public class LoginStateRequest extends SecRouterMessage
  {
  static final int TYPE = 8;
  private final String sessionId;
  private final boolean retrieveCookie;
  private final String targetPath;

  public LoginStateRequest(String sessionId, boolean retrieveCookie, String targetPath)
    {
    this.sessionId = sessionId;
    this.retrieveCookie = retrieveCookie;
    this.targetPath = targetPath;
    }

  public String getSessionId() { return sessionId; }
  @Override public int getType() { return TYPE; }

  @Override
  protected void writeFields(DataOutputStream out) throws IOException
    {
    // The boolean sits between the two strings, so these three writes must stay in this order to
    // keep the field layout of the body.
    writeString(out, sessionId);
    out.writeBoolean(retrieveCookie);
    writeString(out, targetPath);
    }

  @Override
  public String toString() { return "LoginStateRequest[sessionId=" + sessionId + ", retrieveCookie=" + retrieveCookie + ", targetPath=" + targetPath + "]"; }
  }
