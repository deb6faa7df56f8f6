package seltato;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import javax.swing.JApplet;

/**
 * Base of the application session: install path, program archive, settings, data directory,
 * messages, main window and process manager.
 */
public abstract class AuthAppBase
  {
  /** Directory of an installed client (the program JAR's directory holding the archive), else null */
  protected String installPath;

  private final ConfigSettings settings;
  private final String applicationName;
  private final ResourceLoader loader;
  private final JSignTools tools = new JSignTools();
  private JarArchive archive;
  private ProcessManager processManager;

  public AuthAppBase(JApplet applet, ConfigSettings settings, String applicationName, String archiveName,
      ResourceLoader loader) throws CardException
    {
    this.settings = settings;
    // The name also sets the data directory, so changing the default moves existing user data.
    this.applicationName = (null == applicationName) ? "SecAuthenticator" : applicationName;
    this.loader = loader;
    // loadResourceJar runs inside this constructor, before the subclass's own field initializers.
    // installPath is already set at that point.
    installPath = findInstallPath(archiveName);
    loadResourceJar();
    }

  /** The directory of the program JAR if the archive lies beside it. */
  private static String findInstallPath(String archiveName)
    {
    URL code = PathResolver.getUrl();
    try
      {
      // toURI fails for URLs that are not valid URIs, and new File fails for non-file URIs. Both
      // cases count as not installed.
      File file = (null == code) ? null : new File(code.toURI());
      // The client counts as installed only when the code location is a JAR file with the archive
      // beside it. A class directory fails isFile.
      if(null != file && file.isFile() && new File(file.getParentFile(), archiveName).isFile())
        return file.getParentFile().getAbsolutePath();
      }
    catch(URISyntaxException | IllegalArgumentException e)
      {
      Log.debug("No install path: " + e);
      }
    return null;
    }

  public boolean isInstalled()
    {
    return null != installPath;
    }

  public ConfigSettings getSettings()
    {
    return settings;
    }

  public JarArchive getArchive()
    {
    return archive;
    }

  public void setArchive(JarArchive archive)
    {
    this.archive = archive;
    }

  protected abstract void loadResourceJar() throws CardException;

  public abstract byte[] readResource(String path) throws IOException;

  /** Open a resource through the resource loader. */
  public ResourceStream openResource(String relPath) throws IOException
    {
    if(null == loader)
      throw new IOException("No resource loader to open " + relPath);
    return loader.load(relPath);
    }

  /** The per-user data directory, created if missing. */
  public String getDataDir()
    {
    // For "SecAuthenticator" this is ".secauthenticator" in the user's home. ROOT keeps the
    // lowercasing the same in every locale.
    File dir = new File(System.getProperty("user.home"), "." + applicationName.toLowerCase(Locale.ROOT));
    // A failed mkdirs is only logged, and the path is returned anyway.
    if(!dir.isDirectory() && !dir.mkdirs())
      Log.warn("Cannot create the data directory " + dir);
    return dir.getPath();
    }

  public String getMessage(int id)
    {
    return MessageFormatter.getMessage(id);
    }

  public synchronized ProcessManager getProcessManager()
    {
    // Created lazily under the lock, so only one LoginController ever exists per session.
    if(null == processManager)
      processManager = new LoginController(this);
    return processManager;
    }

  public Window getWindow()
    {
    return getProcessManager().getWindow();
    }

  public JSignTools getTools()
    {
    return tools;
    }

  /**
   * Let the user choose a file. Extensions are separated by "; ".
   * @return the chosen directory and file, or null if the user cancelled
   */
  public FileChooserResult chooseFile(String extensions, String initialDirectory, String title)
    {
    Window owner = getWindow();
    // FileDialog takes a Frame owner. For any other window, the dialog gets no owner.
    FileDialog dialog = new FileDialog(owner instanceof Frame ? (Frame) owner : null, title, FileDialog.LOAD);
    if(null != initialDirectory)
      dialog.setDirectory(initialDirectory);
    if(null != extensions)
      {
      // For "pdf; txt" the filter accepts names ending in .pdf or .txt, ignoring case.
      final String[] ext = extensions.split(";\\s*");
      dialog.setFilenameFilter((dir, name) ->
        {
        for(String e : ext)
          if(name.toLowerCase(Locale.ROOT).endsWith("." + e.trim().toLowerCase(Locale.ROOT)))
            return true;
        return false;
        });
      }
    dialog.setVisible(true);
    String dir = dialog.getDirectory();
    String file = dialog.getFile();
    dialog.dispose();
    // A null directory or file means the user cancelled.
    if(null == dir || null == file)
      return null;
    // The directory always ends with the separator, so callers can append the file name directly.
    return new FileChooserResult(dir.endsWith(File.separator) ? dir : dir + File.separator, file);
    }
  }
