package seltato;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * State of a SecSign ID login: 1 waiting for the ID, 2 expired, 3 authenticated, 4 denied,
 * 5 suspended, 6 cancelled, 7 waiting for the icon choice, 8 invalid.
 */
public class AuthSessionState extends SecRouterMessage
  {
  static final int TYPE = 9;
  private final int state;

  public AuthSessionState(int state)
    {
    this.state = state;
    }

  public int getState() { return state; }
  @Override public int getType() { return TYPE; }

  @Override
  protected void writeFields(DataOutputStream out) throws IOException
    {
    // The state is written as one four-byte big-endian int, using the codes listed on the class.
    out.writeInt(state);
    }

  @Override
  public String toString() { return "AuthSessionState[state=" + state + "]"; }
  }
