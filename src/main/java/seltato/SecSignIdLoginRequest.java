/*
 * Carries a session ID, a SecSign ID and the server's name and port. Its payload is type byte 6,
 * three length-prefixed strings in the constructor's order and a 4-byte port, matching the
 * SecSignIdLoginRequest case in SecRouterMessage.parse.
 */
package seltato;

import java.io.DataOutputStream;
import java.io.IOException;

/** Starts a SecSign ID login: the ID and the SecSign ID server's name and port. */
public class SecSignIdLoginRequest extends SecRouterMessage
  {
  /**
   * Must not clash with another message's TYPE, since parse picks the subclass by this value
   * alone.
   */
  static final int TYPE = 6;
  private final String sessionId;
  private final String secSignId;
  private final String serverName;
  private final int serverPort;

  public SecSignIdLoginRequest(String sessionId, String secSignId, String serverName, int serverPort)
    {
    this.sessionId = sessionId;
    this.secSignId = secSignId;
    this.serverName = serverName;
    this.serverPort = serverPort;
    }

  public String getSessionId() { return sessionId; }
  @Override public int getType() { return TYPE; }

  @Override
  protected void writeFields(DataOutputStream out) throws IOException
    {
    // The order session ID, SecSign ID, server name, port must stay in step with parse, which
    // reads three strings and then an int.
    writeString(out, sessionId);
    writeString(out, secSignId);
    writeString(out, serverName);
    out.writeInt(serverPort);
    }

  @Override
  public String toString() { return "SecSignIdLoginRequest[sessionId=" + sessionId + ", secSignId=" + secSignId + ", server=" + serverName + ":" + serverPort + "]"; }
  }
