/*
 * Shows a text in a JOptionPane inside an application-modal JDialog owned by the given window. The
 * dialog hides itself as soon as the OK button sets the pane's value.
 */
package seltato;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A modal dialog with a message and an OK button.
 */
public class MessageDialog extends JDialog
  {
  public MessageDialog(Window owner, String title, String text)
    {
    super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
    JOptionPane pane = new JOptionPane(text, JOptionPane.INFORMATION_MESSAGE)
      {
      @Override
      public int getMaxCharactersPerLineCount()
        {
        // Wraps message lines at 80 characters, where JOptionPane's default does not limit them.
        return 80;
        }
      };
    pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> setVisible(false));
    setContentPane(pane);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    pack();
    setLocationRelativeTo(owner);
    }
  }
