package seltato;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label showing an image from the program archive.
 */
public class ImageLabel extends JLabel
  {
  private JarArchive archive;

  public void setArchive(JarArchive archive)
    {
    this.archive = archive;
    }

  /** Show the image at the path in the archive; a missing image leaves the label empty. */
  public void loadFromArchive(String path)
    {
    // Without an archive, the image counts as missing.
    byte[] data = (null == archive) ? null : archive.getEntryData(path);
    if(null == data)
      Log.warn("Image " + path + " not found in the program archive.");
    // A missing image also clears any image shown before.
    setIcon((null == data) ? null : new ImageIcon(data));
    }
  }
