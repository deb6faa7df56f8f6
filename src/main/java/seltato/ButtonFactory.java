/*
 * Makes image buttons in one style: the prefix picks the off and on background images. The text
 * and rollover colours, when set, are applied after the superclass has built the button.
 */
package seltato;

import java.awt.Color;

/**
 * Creates the buttons of one style; the prefix names its images gfx/PREFIXbOff.gif and gfx/PREFIXbOn.gif.
 */
public class ButtonFactory extends StyleFactory
  {
  private final String prefix;
  private Color textColor;
  private Color rolloverColor;

  public ButtonFactory(JarArchive archive, String prefix)
    {
    super(archive);
    this.prefix = prefix;
    }

  public void setTextColor(Color color)
    {
    textColor = color;
    }

  public void setRolloverColor(Color color)
    {
    rolloverColor = color;
    }

  /** A text button on this style's background images. */
  public ImageButton createButton(String text, int width)
    {
    return createButton("gfx/" + prefix + "bOff.gif", "gfx/" + prefix + "bOn.gif", text, width);
    }

  @Override
  public ImageButton createButton(String offImage, String onImage, String text, int width)
    {
    final ImageButton button = super.createButton(offImage, onImage, text, width);
    // The colours are captured when a button is made, so later setter calls affect only buttons
    // made after them.
    final Color normal = textColor;
    final Color rollover = rolloverColor;
    if(null != normal)
      button.setForeground(normal);
    // On each model change, the text takes the rollover colour while the pointer is over the
    // button. Otherwise it goes back to the normal colour, or to black when none is set.
    if(null != rollover)
      button.getModel().addChangeListener(e ->
        button.setForeground(button.getModel().isRollover() ? rollover : (null == normal ? Color.BLACK : normal)));
    return button;
    }
  }
