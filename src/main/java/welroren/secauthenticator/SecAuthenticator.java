package welroren.secauthenticator;

import java.awt.Window;

import javax.swing.SwingUtilities;

import seltato.CardException;
import seltato.CardLoginPanel;
import seltato.LoginController;
import seltato.ResourceLoader;
import seltato.SecSignLoginPanel;
import seltato.SeltaToSession;

/**
 * Starts the SecAuthenticator: the session, the main window and its login pages.
 * Arguments (optional): the SecRouter session ID and the target URL path.
 */
public class SecAuthenticator
  {
  public static void main(String[] args) throws Exception
    {
    try
      {
      // Both arguments are optional; missing ones are passed as null.
      start((args.length > 0) ? args[0] : null, (args.length > 1) ? args[1] : null);
      }
    catch(CardException e)
      {
      // Only a CardException ends with a message and exit status 1. Other exceptions leave main.
      System.err.println("SecAuthenticator cannot start: " + e.getMessage());
      System.exit(1);
      }
    }

  /**
   * Create the session, register the pages SecSignLoginPanel, CardLoginPanel and
   * DlgAssignSecSignID (the SecSign ID page) and show the configured first page.
   */
  public static SeltaToSession start(String sessionId, String targetPath) throws Exception
    {
    SeltaToSession session = new SeltaToSession(new SecAuthenticator(), null, null, "SecAuthenticator",
      new ResourceLoader(), sessionId, targetPath);
    // The process manager must be a LoginController, or the cast throws ClassCastException.
    final LoginController controller = (LoginController) session.getProcessManager();
    final String first = session.getConfig().getFirstPage();
    // Pages are built on the Swing event thread. invokeAndWait throws an Error if start itself
    // runs on that thread.
    SwingUtilities.invokeAndWait(() ->
      {
      SecSignLoginPanel secSignPage = new SecSignLoginPanel();
      CardLoginPanel cardPage = new CardLoginPanel();
      controller.addPage("SecSignLoginPanel", secSignPage);
      // The same panel object serves both page names.
      controller.addPage("DlgAssignSecSignID", secSignPage);
      controller.addPage("CardLoginPanel", cardPage);
      // Reached from the card page, the SecSign ID page leads back to it.
      if("CardLoginPanel".equals(first))
        secSignPage.setNextPage("CardLoginPanel");
      secSignPage.setTitle("SecSign ID");
      cardPage.setTitle("Smartcard");
      // Shown last, after all pages are registered and the next page is set.
      controller.showPage(first);
      });
    return session;
    }

  /** End the program: close its windows. */
  public void cancel()
    {
    // Disposes every window of the program on the event thread; it does not call System.exit.
    SwingUtilities.invokeLater(() ->
      {
      for(Window window : Window.getWindows())
        window.dispose();
      });
    }
  }
