package seltato;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class LoginDialogPanel extends BasePanel
  {
  protected Color accentColor = null;
  protected Color backgroundColor = null;
  protected Color foregroundColor = null;

  private JPanel bottomLinePanel = new JPanel();
  private JPanel topBar = new JPanel();
  private ImageLabel headerImage = new ImageLabel();
  private ImageLabel bottomLineImage = new ImageLabel();
  private JLabel messageLabel = new JLabel();
  protected ImageButton backButton = new ImageButton();

  // Common fonts for dialogs
  protected Font defaultFont;
  protected Font italicFont;
  protected Font boldFont;
  protected Font smallBoldFont;

  protected Font largeFont;
  protected Font largeBoldFont;

  private String nextPage = null;

    /**
   * Position all visual elements of the dialog.
   */
  public void initLayout()
    {
    // No automatic layout manager, place elements with their pixel coordinates relative to the parent
    setLayout(null);

    // Set size of panel
    setSize(20, 40);

    // Add message text label
    messageLabel.setBounds(14, 424, 492, 24);
    // The label is added here and added again below when a message line is configured; adding
    // moves it, it is not duplicated.
    add(messageLabel);

    ConfigSettings config = getProcessManager().getSession().getConfig();
    JarArchive archive = getProcessManager().getSession().getArchive();
    StyleFactory sf = getProcessManager().getSession().getStyleFactory();

    // Create default fonts for GUI elements
    defaultFont = sf.plain(new Font("Dialog", Font.PLAIN, 12));
    italicFont = sf.italic(new Font("Dialog", Font.ITALIC, 12));
    boldFont = sf.bold(new Font("Dialog", Font.BOLD, 12));
    smallBoldFont = sf.smallBold(new Font("Dialog", Font.BOLD, 11));
    largeFont = new Font("Dialog", Font.PLAIN, 14);
    largeBoldFont = new Font("Dialog", Font.BOLD, 14);

    // Read colors from properties
    backgroundColor = config.getBackgroundColor();
    setBackground(backgroundColor);
    foregroundColor = config.getForegroundColor();
    setForeground(foregroundColor);
    accentColor = config.getAccentColor();

    // Show dialog header picture if available
    if(null != archive.getEntryData("gfx/dialogheader.gif"))
      {
      // Get height of the header
      int height = getProcessManager().getSession().getConfig().getHeaderHeight();

      // Add header image to window
        headerImage.setArchive(archive);
        headerImage.loadFromArchive("gfx/dialogheader.gif");
        headerImage.setBounds(0, 0, 539, height);
      add(headerImage);
      }
    if(null != archive.getEntryData("gfx/dialogbottomline.gif"))
      {
      bottomLineImage.setArchive(archive);
      bottomLineImage.loadFromArchive("gfx/dialogbottomline.gif");
      bottomLineImage.setBounds(0, 420, 539, 2);
      add(bottomLineImage);
      }

    // Add top menu bar with custom background color
    if (config.hasTopBarColor())
      {
      Color topBarBkgColor = config.getTopBarColor();
      topBar.setBackground(topBarBkgColor);
      topBar.setBounds(0, 0, 539, 24);
      topBar.setLayout(null);
      add(topBar);
      }

    // Add a line above the message text
    if (config.hasBottomLine())
      {
      Color bottomLineBkgColor = config.getBottomLineColor();
      bottomLinePanel.setBackground(bottomLineBkgColor);
      bottomLinePanel.setBounds(0, 425, 539, 2);
      bottomLinePanel.setLayout(null);
      add(bottomLinePanel);
      }

    if (config.hasMessageLine())
      {
      // Add message text line with custom background and foreground colors
      Color messageLineBkgColor = config.getMessageLineBackground();
      Color messageLineFrgColor = config.getMessageLineForeground();
      int messageLineHeight = config.getMessageLineHeight();
      messageLabel.setBackground(messageLineBkgColor);
      messageLabel.setForeground(messageLineFrgColor);
      messageLabel.setText("...");
      // The configured message line is 502 pixels wide instead of 492 and takes its height from
      // the configuration.
      messageLabel.setBounds(14, 424, 502, messageLineHeight);
      add(messageLabel);
      }

    // Clear the message line
    setMessage("");

    // Replaces the button created in the field initializer, so listeners must be attached after
    // this line, as they are below.
    backButton = sf.createButton("gfx/b_zurueck_off.gif", "gfx/b_zurueck_on.gif", getMessageText(91000037), 71);
    backButton.setToolTipText(getProcessManager().getSession().getMessage(91000037));
    backButton.setBounds(345, 402, 96, 24);
    add(backButton);
    backButton.setButtonState(ImageButton.STATE_ROLLOVER);
    // The back button is shown only when a next page has been set before initLayout runs; a later
    // setNextPage does not change its visibility.
    backButton.setVisible(null != nextPage);
    backButton.setMnemonic('Z');  // 'Z' as in "zurück"
    // Add action listener to the back button
    BackButtonListener backButtonListener = new BackButtonListener();
    backButton.addActionListener(backButtonListener);
    }

  /** Set window title */
  public void setTitle(String title)
    {
    super.setPanelName(getProcessManager().getSession().getMessage(93090000) + " " + title +
      " - WelroRen SecAuthenticator");
    }

  /** Display a message in the message line */
  public void setMessage(String text)
    {
    messageLabel.setText(text);
    messageLabel.repaint();
    }

  /** Get a message from the resource bundle for the messageID */
  public String getMessageText(int messageId)
    {
    return MessageFormatter.getMessage(messageId);
    }

  /**
   * Called when the back button is pressed.
   */
  protected void onBackPressed()
    {
    goToNextPage();
    }

  /** Go to the defined next page */
  public void goToNextPage()
    {
    if(null != nextPage)
      showPage(nextPage);
    }

  /** Register next page if necessary */
  public void setNextPage(String nextPage)
    {
    this.nextPage = nextPage;
    }

	/**
	 * Listener called when the back button is pressed.
	 */
	class BackButtonListener implements ActionListener
		{
		public void actionPerformed(ActionEvent ev)
			{
			// Only events whose source is the current backButton are handled.
			if(ev.getSource() == backButton)
				onBackPressed();
			}
		}
  }
