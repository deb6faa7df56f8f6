/*
 * Builds the message that reports a cancelled login or an error for one session. writeFields
 * writes the session id, the unregistration flag and the error text in that fixed order, so
 * reordering them changes the message layout; getType reports type 11.
 */
package seltato;

import java.io.DataOutputStream;
import java.io.IOException;

/** Tells that the user cancelled (unregistration true) or that an error occurred (its text). */
public class CancelNotification extends SecRouterMessage
  {
  static final int TYPE = 11;
  private final String sessionId;
  private final boolean unregistration;
  private final String errorMessage;

  public CancelNotification(String sessionId, boolean unregistration, String errorMessage)
    {
    this.sessionId = sessionId;
    this.unregistration = unregistration;
    this.errorMessage = errorMessage;
    }

  @Override public int getType() { return TYPE; }

  @Override
  protected void writeFields(DataOutputStream out) throws IOException
    {
    // The boolean sits between the two strings, so both strings are written around it.
    writeString(out, sessionId);
    out.writeBoolean(unregistration);
    writeString(out, errorMessage);
    }

  @Override
  public String toString() { return "CancelNotification[sessionId=" + sessionId + ", unregistration=" + unregistration + ", errorMessage=" + errorMessage + "]"; }
  }
