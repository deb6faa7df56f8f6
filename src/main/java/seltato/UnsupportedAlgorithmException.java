package seltato;

import java.text.ParseException;

/**
 * An algorithm identifier names an algorithm this code does not implement.
 */
public class UnsupportedAlgorithmException extends ParseException {

  public UnsupportedAlgorithmException(String msg, String algorithm) {
    // As a ParseException with offset 0, it is caught by any ParseException handler.
    super(msg, 0);
  }
}
