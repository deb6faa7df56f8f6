/*
 * Turns SecRouter messages into byte payloads and back. getPayload writes the type byte and then
 * lets the subclass write its fields; parse reads the type and builds the matching subclass by
 * reading its fields in the same order. The field helpers define the length-prefixed format for
 * strings and byte arrays, so each subclass's writeFields must match the order of reads in its
 * parse case.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A message between the SecAuthenticator and the SecRouter. Wire format: one byte message type,
 * then the message's fields in order; a string or byte array is a 4-byte length (-1 for null)
 * and its bytes (strings UTF-8), an int 4 bytes, a boolean one byte.
 */
public abstract class SecRouterMessage
  {
  /** Message type, the first byte of the payload */
  public abstract int getType();

  /**
   * Must write the fields in exactly the order that the matching case in parse reads them.
   */
  protected abstract void writeFields(DataOutputStream out) throws IOException;

  public byte[] getPayload()
    {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The stream writes only to memory; an IOException from writeFields is rethrown as
    // IllegalStateException, so callers get no checked exception.
    try(DataOutputStream out = new DataOutputStream(bytes))
      {
      out.writeByte(getType());
      writeFields(out);
      }
    catch(IOException e)
      {
      throw new IllegalStateException(e);
      }
    return bytes.toByteArray();
    }

  public static SecRouterMessage parse(byte[] payload) throws Exception
    {
    if(null == payload || payload.length < 1)
      throw new IOException("Empty SecRouter message");
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
    // A value from 0 to 255; a type outside the known cases fails below.
    int type = in.readUnsignedByte();
    SecRouterMessage msg;
    switch(type)
      {
      // Java evaluates the arguments left to right, so each constructor's argument order is also
      // the order of its fields on the wire.
      case InitRequest.TYPE: msg = new InitRequest(readString(in), readBytes(in)); break;
      case InitResponse.TYPE: msg = new InitResponse(readBytes(in), readString(in)); break;
      case ChallengeResponseMessage.TYPE: msg = new ChallengeResponseMessage(readString(in), readBytes(in), readString(in)); break;
      case SessionCookieMessage.TYPE: msg = new SessionCookieMessage(readString(in)); break;
      case ErrorMessage.TYPE: msg = new ErrorMessage(in.readInt(), readString(in)); break;
      case SecSignIdLoginRequest.TYPE: msg = new SecSignIdLoginRequest(readString(in), readString(in), readString(in), in.readInt()); break;
      case AuthSession.TYPE: msg = new AuthSession(readBytes(in), in.readInt()); break;
      case LoginStateRequest.TYPE: msg = new LoginStateRequest(readString(in), in.readBoolean(), readString(in)); break;
      case AuthSessionState.TYPE: msg = new AuthSessionState(in.readInt()); break;
      case CancelLoginRequest.TYPE: msg = new CancelLoginRequest(readString(in)); break;
      case CancelNotification.TYPE: msg = new CancelNotification(readString(in), in.readBoolean(), readString(in)); break;
      default: throw new IOException("Unknown SecRouter message type " + type);
      }
    // Bytes left after the last field mean a type and field mismatch, so the message is rejected
    // rather than partly read.
    if(in.available() > 0)
      throw new IOException("SecRouter message of type " + type + " has " + in.available() + " extra bytes");
    return msg;
    }

  /**
   * Example: "ab" is written as 00 00 00 02 61 62, and null as FF FF FF FF with no bytes after it.
   */
  protected static void writeBytes(DataOutputStream out, byte[] data) throws IOException
    {
    out.writeInt((null == data) ? -1 : data.length);
    if(null != data)
      out.write(data);
    }

  protected static void writeString(DataOutputStream out, String s) throws IOException
    {
    writeBytes(out, (null == s) ? null : s.getBytes(StandardCharsets.UTF_8));
    }

  private static byte[] readBytes(DataInputStream in) throws IOException
    {
    int length = in.readInt();
    // A length larger than the bytes left is rejected before the array is allocated, so a damaged
    // length cannot cause a huge allocation; -1 stands for null and any lower value fails.
    if(length < -1 || length > in.available())
      throw new IOException("Bad field length " + length);
    if(length < 0)
      return null;
    byte[] data = new byte[length];
    in.readFully(data);
    return data;
    }

  private static String readString(DataInputStream in) throws IOException
    {
    // Decoded as UTF-8 to match writeString; a null array stays null.
    byte[] data = readBytes(in);
    return (null == data) ? null : new String(data, StandardCharsets.UTF_8);
    }
  }
