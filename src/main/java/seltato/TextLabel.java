package seltato;

import javax.swing.JLabel;

/**
 * A text label of the dialogs.
 */
public class TextLabel extends JLabel
  {
  }
