package seltato;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The main window and its named pages; shows one page at a time and the message dialogs.
 */
public class ProcessManager
  {
  private final AuthAppBase application;
  private final Map<String, BasePanel> pages = new HashMap<String, BasePanel>();
  private final Set<BasePanel> laidOut = new HashSet<BasePanel>();
  private JFrame window;
  private BasePanel currentPage;

  public ProcessManager(AuthAppBase application)
    {
    this.application = application;
    }

  public SeltaToSession getSession()
    {
    // The application must be a SeltaToSession, or this cast fails.
    return (SeltaToSession) application;
    }

  /** The main window, created on first use; closing it cancels the login. */
  public synchronized Window getWindow()
    {
    // Synchronized so concurrent first calls create only one frame.
    if(null == window)
      {
      window = new JFrame("SecAuthenticator");
      // Closing does not hide the frame by itself; it goes through closeDialog and cancels the
      // login.
      window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      window.addWindowListener(new WindowAdapter()
        {
        @Override
        public void windowClosing(WindowEvent e)
          {
          closeDialog();
          }
        });
      }
    return window;
    }

  /** Register a page under a name. */
  public void addPage(String name, BasePanel page)
    {
    page.setProcessManager(this);
    // A second page under the same name replaces the first.
    pages.put(name, page);
    }

  public BasePanel getPage(String name)
    {
    return pages.get(name);
    }

  /** Switch the main window to the page of that name (laid out on its first showing). */
  public void showPage(String name)
    {
    BasePanel page = pages.get(name);
    if(null == page)
      {
      Log.error("No page named " + name);
      // An unknown name leaves the window unchanged.
      return;
      }
    JFrame frame = (JFrame) getWindow();
    // Set.add is true only the first time, so initLayout runs once per page.
    if(laidOut.add(page) && page instanceof LoginDialogPanel)
      ((LoginDialogPanel) page).initLayout();
    // The old page gets onHide before the new one is shown.
    if(null != currentPage)
      currentPage.onHide();
    currentPage = page;
    // Set before pack, so pack sizes the window to 550 by 457 for every page.
    page.setPreferredSize(new Dimension(550, 457));
    frame.setContentPane(page);
    if(null != page.getPanelName())
      frame.setTitle(page.getPanelName());
    page.onShow();
    frame.pack();
    // Null centers the window on the screen.
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
    }

  /** A modal message with an image from the program archive and the given button texts (comma separated). */
  public void showDialog(String image, String message, String buttons)
    {
    byte[] data = (null == image) ? null : getSession().getArchive().getEntryData(image);
    // Split without trimming, so "OK, Cancel" gives " Cancel"; null leaves the default buttons of
    // JOptionPane.
    String[] options = (null == buttons) ? null : buttons.split(",");
    // The chosen button is not returned to the caller.
    JOptionPane.showOptionDialog(getWindow(), message, "SecAuthenticator", JOptionPane.DEFAULT_OPTION,
      JOptionPane.INFORMATION_MESSAGE, (null == data) ? null : new ImageIcon(data), options, null);
    }

  public MessageDialog showMessage(Window owner, String text)
    {
    return getSession().getTools().createMessageDialog(owner, text);
    }

  public MessageDialog showMessage(Window owner, String title, String text)
    {
    return getSession().getTools().createTitledMessageDialog(owner, title, text);
    }

  /** Cancel the login: the SecRouter is told and the program's windows close. */
  public void closeDialog()
    {
    getSession().cancelLogin();
    }
  }
