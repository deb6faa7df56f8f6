/*
 * Carries the session cookie as a message of type 4, whose only field is the cookie string.
 */
package seltato;

import java.io.DataOutputStream;
import java.io.IOException;

/** Answer to an accepted challenge response: the session cookie. */
public class SessionCookieMessage extends SecRouterMessage
  {
  static final int TYPE = 4;
  private final String cookie;

  public SessionCookieMessage(String cookie)
    {
    this.cookie = cookie;
    }

  public String getCookie() { return cookie; }
  @Override public int getType() { return TYPE; }

  @Override
  protected void writeFields(DataOutputStream out) throws IOException
    {
    // The cookie is the only field written after whatever the base class writes.
    writeString(out, cookie);
    }

  @Override
  public String toString() { return "SessionCookieMessage[cookie=" + cookie + "]"; }
  }
