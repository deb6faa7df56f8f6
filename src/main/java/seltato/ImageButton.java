package seltato;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * A button drawn with an "off" image and an "on" image (rollover), its text over the image.
 */
public class ImageButton extends JButton
  {
  /** Button states: always the off image, always the on image, the on image on rollover. */
  static final int STATE_ON = 1, STATE_ROLLOVER = 2;

  private Icon offIcon;
  private Icon onIcon;

  /**
   * No images: both icons stay null.
   */
  public ImageButton()
    {
    }

  ImageButton(Icon offIcon, Icon onIcon, String text)
    {
    super(text);
    this.offIcon = offIcon;
    this.onIcon = onIcon;
    // With an off image, only the image is drawn and the text is centred on it; without one, the
    // button keeps its normal look.
    if(null != offIcon)
      {
      setHorizontalTextPosition(SwingConstants.CENTER);
      setVerticalTextPosition(SwingConstants.CENTER);
      setBorderPainted(false);
      setContentAreaFilled(false);
      setFocusPainted(false);
      }
    // Buttons start in the rollover state.
    setButtonState(STATE_ROLLOVER);
    }

  public void setButtonState(int state)
    {
    // Any state other than STATE_ON shows the off image at rest, 0 included.
    setIcon(STATE_ON == state ? onIcon : offIcon);
    setRolloverEnabled(STATE_ROLLOVER == state);
    // The fixed states clear the rollover icon, so hovering changes nothing.
    setRolloverIcon(STATE_ROLLOVER == state ? onIcon : null);
    }

  /** Horizontal alignment of the content, a SwingConstants value (0 centre, 2 left). */
  public void setTextAlignment(int alignment)
    {
    setHorizontalAlignment(alignment);
    }
  }
