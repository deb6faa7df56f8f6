/*
 * Holds no state; its constructor takes no arguments and does nothing.
 */
package seltato;

public class b6
  {
  public b6()
    {
    }
  }
