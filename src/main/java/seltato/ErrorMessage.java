/*
 * Carries a return code and its text as a router message of type 5. writeFields writes the code as
 * a 4-byte big-endian int, followed by the text in writeString's format.
 */
package seltato;

import java.io.DataOutputStream;
import java.io.IOException;

/** A return code and its text; code 1 is no error (an acknowledgement). */
public class ErrorMessage extends SecRouterMessage
  {
  static final int TYPE = 5;
  private final int returnCode;
  private final String errorMessage;

  public ErrorMessage(int returnCode, String errorMessage)
    {
    this.returnCode = returnCode;
    this.errorMessage = errorMessage;
    }

  public int getReturnCode() { return returnCode; }
  public String getErrorMessage() { return errorMessage; }
  @Override public int getType() { return TYPE; }

  @Override
  protected void writeFields(DataOutputStream out) throws IOException
    {
    // The code comes before the text, so a reader must take the int first.
    out.writeInt(returnCode);
    writeString(out, errorMessage);
    }

  @Override
  public String toString() { return "ErrorMessage[returnCode=" + returnCode + ", errorMessage=" + errorMessage + "]"; }
  }
