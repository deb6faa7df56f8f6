/*
 * Builds a MessageDialog for an owner window; the untitled variant always uses the title
 * "SecAuthenticator".
 */
package seltato;

import java.awt.Window;

/**
 * Creates the program's message dialogs.
 */
public class JSignTools
  {
  public MessageDialog createMessageDialog(Window owner, String text)
    {
    return createTitledMessageDialog(owner, "SecAuthenticator", text);
    }

  public MessageDialog createTitledMessageDialog(Window owner, String title, String text)
    {
    return new MessageDialog(owner, title, text);
    }
  }
