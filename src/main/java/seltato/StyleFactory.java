package seltato;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Fonts and image buttons of the dialogs; images come from the program archive.
 */
public class StyleFactory
  {
  protected final JarArchive archive;

  public StyleFactory(JarArchive archive)
    {
    this.archive = archive;
    }

  public Font plain(Font font)
    {
    return font.deriveFont(Font.PLAIN);
    }

  public Font italic(Font font)
    {
    return font.deriveFont(Font.ITALIC);
    }

  public Font bold(Font font)
    {
    return font.deriveFont(Font.BOLD);
    }

  public Font smallBold(Font font)
    {
    // The size is capped at 11 points: 14 gives 11, while 9 stays 9.
    return font.deriveFont(Font.BOLD, Math.min(font.getSize2D(), 11f));
    }

  /** An image from the archive, null if there is none. */
  protected Icon loadIcon(String path)
    {
    // A null archive or path gives no icon, without a lookup.
    byte[] data = (null == archive || null == path) ? null : archive.getEntryData(path);
    return (null == data) ? null : new ImageIcon(data);
    }

  /**
   * A button drawn with the off/on images, as wide as given or as its text needs, as high as the
   * image (24 pixels without image).
   */
  public ImageButton createButton(String offImage, String onImage, String text, int width)
    {
    Icon off = loadIcon(offImage);
    ImageButton button = new ImageButton(off, loadIcon(onImage), text);
    // 4 pixels left and right and none above or below, so the image alone sets the height.
    button.setMargin(new Insets(0, 4, 0, 4));
    // Width 0 takes the preferred width. The height follows only the off image; the on image's
    // height is not used.
    button.setSize(Math.max(width, button.getPreferredSize().width), (null == off) ? 24 : off.getIconHeight());
    return button;
    }
  }
