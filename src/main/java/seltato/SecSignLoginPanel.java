/*
 * A Swing login panel that offers three routes: a SecSign ID, a smart card with a PIN, and a
 * software key file unlocked by a password. initLayout builds a fixed pixel layout of three step
 * panels and routes every button and Enter press through one ActionHandler into onActionPerformed.
 * The card route runs CardReaderThread, then loadCertificate and refreshPinState, then
 * performPinLogin. The SecSign ID route polls the server on AuthSessionPollThread and only sets
 * authenticatedUserId. completeLogin is called only by performPinLogin and performSoftKeyLogin,
 * each passing the current authenticatedUserId. initLayout must run before onShow, because the
 * buttons used there are created in initLayout.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The login controller drives this panel through SignUnitListener; card-unit change events are
 * ignored, and a login reset clears the certificate state.
 */
public class SecSignLoginPanel extends LoginDialogPanel implements SignUnitListener {
  private JPanel idPanel = new JPanel();
  private JTextField userIdField = new JTextField();
  private TextLabel idHintLabel = new TextLabel();
  private JLabel stepOneLabel = new JLabel();
  private JLabel stepTwoLabel = new JLabel();
  private JLabel idLabel = new JLabel();
  private JLabel idDescriptionLabel = new JLabel();
  /**
   * The ImageButton fields stay null until initLayout creates them from the button factories.
   */
  private ImageButton secSignLoginButton;
  private JLabel passIconLabel = new JLabel();
  private JPanel passwordPanel = new JPanel();
  private JLabel stepThreeLabel = new JLabel();
  private TextLabel certLabel = new TextLabel();
  private TextLabel readerInfoLabel = new TextLabel();
  private TextLabel readerDetailLabel = new TextLabel();
  private ImageButton pinLoginButton;
  private JPasswordField pinField = new JPasswordField();
  private JPanel softKeyPanel = new JPanel();
  private JLabel softKeyStepLabel = new JLabel();
  private TextLabel softKeyStatusLabel = new TextLabel();
  /**
   * loadKeyButton and reloadKeyButton sit at the same spot (51, 81). keyFileNotLoaded and the
   * soft-key loading code decide which of the two is shown.
   */
  private ImageButton loadKeyButton;
  private ImageButton reloadKeyButton;
  /**
   * Starts as true and becomes false once a key file is read in chooseSoftKeyFile or auto-imported
   * in loadSoftKeyData; it never returns to true.
   */
  private boolean keyFileNotLoaded = true;
  private ImageButton softKeyOkButton;
  private JPasswordField softKeyPasswordField = new JPasswordField();
  private TextLabel softKeyNameLabel = new TextLabel();
  private ImageButton cancelButton;
  /**
   * Becomes true only in loadCertificate, when the first certificate is trusted (or untrusted
   * certificates are allowed) and not expired. performPinLogin uses this flag to choose between
   * checking the PIN and starting a new card read.
   */
  private boolean certReady = false;
  /**
   * Becomes true when the configuration enables PIN pads and the card's reader has one. The PIN is
   * then typed on the reader, so the PIN field stays hidden and verifyPin receives null.
   */
  private boolean pinPromptSuppressed = false;
  /**
   * Hint text shown in the PIN field. The focus listener and checkPinInput compare against it to
   * tell the hint apart from a typed PIN.
   */
  private String pinDefault;
  private boolean hasPinToken = false;
  /**
   * Raw bytes of the software key file, or null when nothing is loaded; importSoftKey parses them
   * as a key store or as PKCS#12.
   */
  private byte[] softKeyBytes = null;
  /**
   * Certificate bytes for the software key. They come from auto-import or from a DER/CER file the
   * user picks; they stay null for PKCS#12 input.
   */
  private byte[] softCertBytes = null;
  private String softKeyCertSubject = null;
  /**
   * Password for the software key; null when the field is empty or still shows the hint.
   */
  private String softKeyPassword = null;
  private String softKeyFilePath = null;
  private String softKeyPasswordHint;
  /**
   * Path of the stored key data, the data directory plus "softwareKeyData.base64". Auto-import and
   * SoftKeyStore.save both use it.
   */
  private String softKeyDataPath = null;
  private String userIdPlaceholder;
  /**
   * Wall-clock deadline of the SecSign ID session in milliseconds; for example, a 120-second
   * timeout started at time t gives t + 120000.
   */
  private long authSessionExpiry;
  private String loginServerName;
  private Integer loginServerPort;
  /**
   * The user ID of the SecSign ID session in progress. While it is non-null, cancelLogin asks the
   * server to cancel that session; the poll thread resets it to null when polling ends.
   */
  private String authSessionUserId;
  /**
   * Set only by the poll thread after the server reports state 3, and reset to null at the start
   * of each SecSign ID attempt.
   */
  private String authenticatedUserId;
  
  @Override
  public void initLayout() {
    // The base layout runs first so that the inherited fonts, colours and backButton exist before
    // this method uses them.
    super.initLayout();

    SeltaToSession seltaToSession = getProcessManager().getSession();
    ConfigSettings config = seltaToSession.getConfig();
    seltaToSession.initialize();
    Cursor whCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    Font ltrFont = new Font("Dialog", Font.BOLD, 30);

    loginServerName = config.getLoginServerName();
    loginServerPort = new Integer(config.getLoginServerPort());

    ButtonFactory secSignButtons = getProcessManager().getSession().getDefaultButtonFactory();
      
    // Text and rollover colours are set on the yellow and grey factories before any button is
    // created from them.
    ButtonFactory yellowButtons = getProcessManager().getSession().getButtonFactory("yellow-");
    yellowButtons.setTextColor(config.getYellowButtonTextColor());
    yellowButtons.setRolloverColor(config.getYellowButtonRolloverColor());
    ButtonFactory greyButtons = getProcessManager().getSession().getButtonFactory("grey-");
    greyButtons.setTextColor(config.getGreyButtonTextColor());
    greyButtons.setRolloverColor(config.getGreyButtonRolloverColor());
      
    secSignLoginButton = yellowButtons.createButton(getMessageText(93070045), 71);
    pinLoginButton = yellowButtons.createButton(getMessageText(93070031), 200);
    cancelButton = secSignButtons.createButton("gfx/bAbbrOff.gif", 
      "gfx/bAbbrOn.gif", getMessageText(91000000), 71);
    loadKeyButton = yellowButtons.createButton(getMessageText(92000805), 71);
    reloadKeyButton = greyButtons.createButton(getMessageText(92000805), 71);
    softKeyOkButton = secSignButtons.createButton(getMessageText(93070032), 200);
        
    // With a null layout, every component is placed by setBounds or setLocation. onShow later
    // enlarges the panel from 550x457 to 650x550.
    setLayout(null);
    setSize(550, 457);
    idPanel.setBounds(0, 38, 539, 106);
    idPanel.setLayout(null);
    // The SecSign ID step appears only when the configuration enables it; the soft key step is
    // switched the same way further down.
    idPanel.setVisible(config.isSecSignIdEnabled());
    add(idPanel);
    stepOneLabel.setText("1.");
    stepOneLabel.setFont(ltrFont);
    stepOneLabel.setBounds(11, 0, 40, 30);
    idPanel.add(stepOneLabel);
    idLabel.setText("SecSign ID: ");
    idLabel.setFont(super.boldFont);
    idLabel.setBounds(50, 6, 74, 20);
    idPanel.add(idLabel);
    
    userIdPlaceholder = "SecSign ID";
    // The last SecSign ID used is prefilled. Without one, the grey placeholder is shown, and
    // UserIdFocusListener removes it when the field gains focus.
    String lastId = getLoginApplication().getLastSecSignId();
    if (null != lastId)
      userIdField.setText(lastId);
    else {
      userIdField.setText(userIdPlaceholder);
      userIdField.setForeground(Color.GRAY);
    }
      
    userIdField.setBounds(124, 6, 209, 20);
    userIdField.addFocusListener(new UserIdFocusListener());
    idPanel.add(userIdField);
    stepTwoLabel.setText("2.");
    stepTwoLabel.setFont(ltrFont);
    stepTwoLabel.setBounds(12, 30, 40, 30);
    idPanel.add(stepTwoLabel);
    passIconLabel.setBounds(430, 0, 88, 88);
    idPanel.add(passIconLabel);
    idHintLabel.setFont(super.boldFont);
    idHintLabel.setBounds(50, 40, 258, 20);
    idHintLabel.setText(getMessageText(93130041));
    idPanel.add(idHintLabel);
    secSignLoginButton.setCursor(whCursor);
    secSignLoginButton.setLocation(340, 6);
    idPanel.add(secSignLoginButton);
    idDescriptionLabel.setText(getMessageText(93070038));
    idDescriptionLabel.setFont(super.defaultFont);
    idDescriptionLabel.setBounds(50, 62, 370, 45);
    idPanel.add(idDescriptionLabel);
    passwordPanel.setBounds(0, 150, 539, 137);
    passwordPanel.setLayout(null);
    add(passwordPanel);
    stepThreeLabel.setText("3.");
    stepThreeLabel.setFont(ltrFont);
    stepThreeLabel.setBounds(12, 4, 40, 30);
    passwordPanel.add(stepThreeLabel);
    readerInfoLabel.setFont(super.largeFont);
    readerInfoLabel.setBounds(50, 10, 450, 20);
    readerInfoLabel.setText(getMessageText(93070039));
    passwordPanel.add(readerInfoLabel);
    readerDetailLabel.setFont(super.largeFont);
    readerDetailLabel.setBounds(50, 32, 450, 20);
    passwordPanel.add(readerDetailLabel);
    certLabel.setFont(super.largeFont);
    certLabel.setBounds(50, 54, 450, 20);
    passwordPanel.add(certLabel);
    // The PIN field stays hidden and disabled until refreshPinState decides whether a PIN must be
    // typed.
    pinField.setBounds(47, 80, 284, 20);
    pinField.setVisible(false);
    pinField.setEnabled(false);
    // An echo char of '\0' makes the password field show its text unmasked, so the grey hint is
    // readable; the focus listeners switch to '*' while the user types.
    pinField.setEchoChar('\0');
    pinField.setForeground(Color.GRAY);
    pinField.setFont(super.largeFont);
    pinField.addFocusListener(new PinFocusListener());
    passwordPanel.add(pinField);
    pinLoginButton.setCursor(whCursor);
    pinLoginButton.setFont(super.boldFont);
    pinLoginButton.setLocation(128, 105);
    pinLoginButton.setEnabled(false);
    passwordPanel.add(pinLoginButton);
    softKeyPanel.setBounds(0, 293, 539, 106);
    softKeyPanel.setLayout(null);
    softKeyPanel.setVisible(config.isSoftKeyEnabled());
    add(softKeyPanel);
    // This step is also labelled "3.", because the software key is an alternative to the card step
    // above.
    softKeyStepLabel.setText("3.");
    softKeyStepLabel.setFont(ltrFont);
    softKeyStepLabel.setBounds(12, 4, 40, 30);
    softKeyPanel.add(softKeyStepLabel);
    softKeyStatusLabel.setFont(super.largeFont);
    softKeyStatusLabel.setBounds(50, 5, 450, 20);
    softKeyStatusLabel.setText(getMessageText(93070040));
    softKeyPanel.add(softKeyStatusLabel);
    loadKeyButton.setLocation(51, 81);
    loadKeyButton.setVisible(false);
    loadKeyButton.setEnabled(false);
    softKeyPanel.add(loadKeyButton);
    reloadKeyButton.setLocation(51, 81);
    reloadKeyButton.setVisible(false);
    reloadKeyButton.setEnabled(false);
    softKeyPanel.add(reloadKeyButton);
    softKeyNameLabel.setFont(super.largeFont);
    softKeyNameLabel.setBounds(50, 31, 450, 20);
    softKeyNameLabel.setVisible(false);
    softKeyPanel.add(softKeyNameLabel);
    softKeyPasswordHint = getMessageText(92001309);
    softKeyPasswordField.setFont(super.boldFont);
    softKeyPasswordField.setBounds(47, 54, 284, 20);
    softKeyPasswordField.setVisible(false);
    softKeyPasswordField.setEnabled(false);
    softKeyPasswordField.setText(softKeyPasswordHint);
    softKeyPasswordField.setEchoChar('\0');
    softKeyPasswordField.setForeground(Color.GRAY);
    // The software key password field is not registered with ActionHandler, so Enter reaches
    // verifySoftKeyPassword through this key listener.
    softKeyPasswordField.addKeyListener(new EnterKeyListener());
    softKeyPasswordField.addFocusListener(new SoftKeyPasswordFocusListener());
    softKeyPanel.add(softKeyPasswordField);
    softKeyOkButton.setLocation(128, 81);
    softKeyOkButton.setVisible(false);
    softKeyOkButton.setEnabled(false);
    softKeyPanel.add(softKeyOkButton);
    cancelButton.setLocation(0, 403);
    cancelButton.setFont(super.boldFont);
    cancelButton.setCursor(whCursor);
    cancelButton.setMnemonic('A');
    pinLoginButton.setMnemonic('L');
    add(cancelButton);
    pinLoginButton.setToolTipText(seltaToSession.getMessage(93070013));
    secSignLoginButton.setToolTipText(seltaToSession.getMessage(93070011));
    softKeyOkButton.setToolTipText(seltaToSession.getMessage(93070013));
    loadKeyButton.setToolTipText(seltaToSession.getMessage(93130039));
    reloadKeyButton.setToolTipText(seltaToSession.getMessage(93130039));
    cancelButton.setToolTipText(seltaToSession.getMessage(91000000));
    certLabel.setForeground(super.accentColor);
    readerInfoLabel.setForeground(super.accentColor);
    readerDetailLabel.setForeground(super.accentColor);
    softKeyNameLabel.setBackground(super.backgroundColor);
    softKeyNameLabel.setForeground(super.foregroundColor);
    pinLoginButton.setTextAlignment(SwingConstants.LEFT);
    secSignLoginButton.setTextAlignment(SwingConstants.LEFT);
    cancelButton.setTextAlignment(SwingConstants.CENTER);
    // One handler serves all sources. userIdField and pinField fire on Enter, which starts the
    // same actions as their buttons.
    ActionHandler listener = new ActionHandler();
    pinLoginButton.addActionListener(listener);
    secSignLoginButton.addActionListener(listener);
    userIdField.addActionListener(listener);
    pinField.addActionListener(listener);
    reloadKeyButton.addActionListener(listener);
    loadKeyButton.addActionListener(listener);
    softKeyOkButton.addActionListener(listener);
    cancelButton.addActionListener(listener);
  }
  
  @Override
  public void onShow() {
    setSize(650, 550);
    // Registers this panel with the login controller, so onLoginReset can reach it.
    getLoginApplication().setSignUnitListener(this);
    SeltaToSession session = getLoginApplication().getSession();
    // initLayout leaves the login buttons disabled; they are usable once the page shows.
    setControlsEnabled(true);
    pinLoginButton.requestFocus();
    // Auto-import of a stored software key runs first, so the soft key controls are already set up
    // before auto login is considered.
    updateSoftKeyView();
    // With auto login on, a certificate that is already loaded goes straight to PIN login;
    // otherwise a card-reading thread starts.
    if (certReady) {
      if (session.getConfig().isAutoLogin()) 
        performPinLogin(false); 
    }
    else if (session.getConfig().isAutoLogin()) {
      startCardReading(); 
    }
    
    setMessage("");
  }

  
  /**
   * Switches every interactive control at once. Each login step disables them all while it runs
   * and enables them again at its end.
   */
  private final void setControlsEnabled(boolean enabled) {
    loadKeyButton.setEnabled(enabled);
    reloadKeyButton.setEnabled(enabled);
    softKeyOkButton.setEnabled(enabled);
    pinLoginButton.setEnabled(enabled);
    secSignLoginButton.setEnabled(enabled);
    super.backButton.setEnabled(enabled);
    cancelButton.setEnabled(enabled);
    userIdField.setEnabled(enabled);
    pinField.setEnabled(enabled);
    softKeyPasswordField.setEnabled(enabled);
    
    // Enabling also hides the SecSign ID hint and shows the SecSign ID button again, which
    // startSecSignIdLogin hid while polling.
    if(enabled) {
        idHintLabel.setVisible(false);
        secSignLoginButton.setVisible(true);
    }
  }
  
  /**
   * Reads the PIN retry counters and label from the current card and sets the PIN field's
   * visibility, focus and hint. Any exception is logged, and the defaults (no token, no
   * suppression) are kept.
   */
  private final void refreshPinState()  {
    SeltaToSession seltaToSession = getProcessManager().getSession();
    pinPromptSuppressed = false;
    hasPinToken = false;
    int usedAttempts = 0;
    int totalAttempts = 0;
    String label = null;
    boolean pinPadEnabled = false;
    pinPadEnabled = seltaToSession.getConfig().isPinPadEnabled();
    try {
      CardHandle card = seltaToSession.getCard();
      // Only a CardSession that is not an ExcludedCard counts as a PIN token.
      hasPinToken = card instanceof CardSession && !(card instanceof ExcludedCard);
      if (hasPinToken) {
        CardSession cardSession = (CardSession) card;
        usedAttempts = cardSession.getFailedPinTries();
        totalAttempts = cardSession.getMaxPinTries();
        label = cardSession.getLabel();
        pinPromptSuppressed = pinPadEnabled && card.hasPinPad();
      } 
    } catch (Exception e) {
      Log.exception(e);
    } 
    // The field is shown only when the certificate is ready, the card has a PIN token and no PIN
    // pad takes the input.
    pinField.setVisible((certReady && hasPinToken && !pinPromptSuppressed));
    if (certReady && hasPinToken && !pinPromptSuppressed) {
      pinField.requestFocus();
    } else {
      pinLoginButton.requestFocus();
    } 
    if (certReady && hasPinToken) {
      String attemptsLeftMessage;
      // When the used and maximum tries differ, message 90000301 receives both counts, for example
      // "1" and "3". When they are equal, for example 3 and 3, message 90000302 receives only the
      // used count.
      if (usedAttempts != totalAttempts) {
        attemptsLeftMessage = MessageFormatter.format(90000301, 
            new String[] { Integer.toString(usedAttempts), Integer.toString(totalAttempts) });
      } else {
        attemptsLeftMessage = MessageFormatter.format(90000302, Integer.toString(usedAttempts));
      } 
      pinDefault = "";
      if (!pinPromptSuppressed) {
        // The hint is the card label plus the tries message with its first letter capitalised;
        // "card 1 of 3" would become "Card 1 of 3". A null label is concatenated as "null" and
        // capitalised to "Null".
        pinDefault = label + " " + attemptsLeftMessage;
        pinDefault = Character.toUpperCase(pinDefault.charAt(0)) + pinDefault.substring(1);
      } 
      pinField.setText(pinDefault);
    } 
    setMessage("");
  }
  
  /**
   * Requires a PIN only when the card holds a PIN token and the session asks for one; otherwise it
   * returns true at once. An empty field, a null hint, or a field that still shows the hint
   * triggers a dialog and returns false. A failed verifyPin is only logged and returns false
   * without a dialog.
   */
  private final boolean checkPinInput(boolean skipPasswordEntrance) {
    SeltaToSession session = getProcessManager().getSession();
    if (hasPinToken && session.isPinRequired()) {
      String pinValue = null;
      if (!pinPromptSuppressed) {
        pinValue = pinField.getText().trim();
        // Emptiness is checked on the trimmed text, but the hint comparison uses the untrimmed
        // text.
        if (0 == pinValue.length() || null == pinDefault || pinDefault.equals(pinField.getText())) {
          session.getTools().createMessageDialog(getWindow(), session.getMessage(93100017)).setVisible(true);
          pinField.requestFocus();
          return false;
        } 
      } 
      try {
        session.verifyPin(pinValue);
      } catch (Exception exception) {
        Log.exception(exception);
        return false;
      } 
      pinField.setText("");
    } 
    return true;
  }
  
  /**
   * Imports the key again without saving it and without keeping the listener registered. On error
   * it shows the message and forgets the password, so the user has to type it again.
   */
  private final boolean checkSoftKeyLoaded(boolean skipPasswordEntrance) {
    SeltaToSession session = getProcessManager().getSession();
    String errorMessage = importSoftKey(false, false);
    if (null != errorMessage) {
      session.getTools().createMessageDialog(getWindow(), errorMessage).setVisible(true);
      softKeyPassword = null;
      return false;
    } 
    return true;
  }
  
  /**
   * Dispatches on the event source; both key buttons open the same file chooser, and any other
   * source is ignored.
   */
  private final void onActionPerformed(Object eventSource) {
    if (eventSource == secSignLoginButton || eventSource == userIdField) {
      startSecSignIdLogin();
    } else if (eventSource == pinLoginButton) {
      performPinLogin(true);
    } else if (eventSource == pinField) {
      onPinEntered();
    } else if (eventSource == cancelButton) {
      cancelLogin();
    } else if (eventSource == loadKeyButton || eventSource == reloadKeyButton) {
      chooseSoftKeyFile();
    } else if (eventSource == softKeyOkButton) {
      verifySoftKeyPassword();
    } 
  }

  public LoginController getLoginApplication() {
    // Casts the process manager to LoginController; any other manager type makes this cast fail
    // with ClassCastException.
    return (LoginController) super.getProcessManager();
  }

  /**
   * Runs the card access on a new thread, so the caller returns at once.
   */
  final void startCardReading() {
    (new CardReaderThread()).start();
  }

  private final void loadCertificate() {
    try {
      SeltaToSession session = getLoginApplication().getSession();
      if (null != session) {
        // An UnsupportedCard starts the session's authentication and reports the card as unusable;
        // no certificate is read from it.
        if (session.getCard() instanceof UnsupportedCard) {
          session.startAuthentication();
          certReady = false;
          session.getTools().createMessageDialog(getWindow(), session.getMessage(93070026)).setVisible(true);
        } else {
          X509Cert certificate = null;
          try {
            // Only the first certificate the session returns is checked. If reading it throws, a
            // dialog is shown and certificate stays null.
            certificate = session.getCertificates()[0];
          } catch (Exception exception) {
            Log.exception(exception);
            session.getTools().createMessageDialog(getWindow(), session.getMessage(93070014)).setVisible(true);
          } 
          certReady = false;
          if (null != certificate) {
            boolean clientChainValid = true;
            // An untrusted issuer is rejected unless the configuration allows it; the dialog names
            // the issuer's common name.
            if (!session.getConfig().isUntrustedCertificateAllowed() && certificate.isUntrusted()) {
              clientChainValid = false;
              session.getTools().createMessageDialog(getWindow(), session.getMessage(93070015) + 
                  certificate.getIssuer().getCommonName() + session.getMessage(93070016)).setVisible(true);
            } 
            int daysLeft = session.getDaysUntilExpiry();
            if (daysLeft >= 0) {
              // A warning appears when the days left are below the configured threshold. With a
              // threshold of 30, 10 days left warns, while 30 or more days does not.
              if (session.getConfig().getExpiryWarningDays() > daysLeft) {
                session.getTools().createMessageDialog(getWindow(), session.getMessage(93070023) + " " + daysLeft + " " + session.getMessage(
                        93070024)).setVisible(true);
              } 
              // certReady is set only here, and only after both the trust check and the expiry
              // check have passed.
              if (clientChainValid) {
                certLabel.setText(certificate.getIssuer().getDisplayName());
                certLabel.setVisible(true);
                certReady = true;
              } 
            } else {
              Log.error("cert expired since " + certificate.getNotAfter());
              DateFormat df = java.text.DateFormat.getDateInstance(DateFormat.FULL);
              session.getTools().createMessageDialog(getWindow(), session.getMessage(93070025) + " " + df
                  .format(certificate.getNotAfter()) + ".").setVisible(true);
            } 
          } 
        } 
      } 
      // Any rejected certificate clears the certificate and reader labels.
      if (!certReady) {
        clearCertificateInfo();
      }
    } catch (Exception exception) {
      Log.exception(exception);
    } 
  }

  private final void clearCertificateInfo() {
    String empty = "";
    certLabel.setText(empty);
    readerDetailLabel.setText(empty);
    setMessage(empty);
  }

  /**
   * Looks for a software key to import automatically, using the pattern, PEM directory and
   * certificate subject from the configuration. On success, the key takes the place of any
   * manually chosen file.
   */
  private final void loadSoftKeyData() {
    SeltaToSession session = getLoginApplication().getSession();
    softKeyBytes = softCertBytes = null;

    softKeyDataPath = session.getDataDir() + File.separator + "softwareKeyData.base64";

    if (null == softKeyBytes) {
      ConfigSettings config = session.getConfig();
      String autoImportPattern = config.getAutoImportPattern();
      String pemDirectory = config.getPemDirectory();
      softKeyCertSubject = config.getSoftKeyCertSubject();
      boolean cleanupPemFileAfterImport = config.isCleanupPemFileAfterImport();
      // autoImport fills this list; its first entry is taken as the key file path for a later
      // save.
      LinkedList importedKeys = new LinkedList();
      SoftKeyImportResult importedKeyData = SoftKeyStore.autoImport(autoImportPattern, pemDirectory, 
          softKeyCertSubject, softKeyDataPath, cleanupPemFileAfterImport, importedKeys);
      // A null result, or a result without a subject, means nothing was imported; the bytes then
      // stay null from the reset above.
      softKeyCertSubject = (importedKeyData == null) ? null : importedKeyData.getCertSubject();
      if (null != softKeyCertSubject) {
        softKeyNameLabel.setText(softKeyCertSubject);
        softKeyBytes = importedKeyData.getKeyBytes();
        softCertBytes = importedKeyData.getCertBytes();
        if (!importedKeys.isEmpty()) {
          softKeyFilePath = (String)importedKeys.getFirst();
        }
        loadKeyButton.setVisible(false);
        reloadKeyButton.setVisible(true);
        keyFileNotLoaded = false;
      } 
    } 
  }

  /**
   * Re-runs auto-import, then shows either the load button or the reload button. When key bytes
   * exist, it also shows the name, the password field and OK, and focuses the password field.
   */
  private final void updateSoftKeyView() {
    loadSoftKeyData();
    if (keyFileNotLoaded) {
      loadKeyButton.setVisible(true);
    } else {
      reloadKeyButton.setVisible(true);
    }   if (softKeyBytes != null) {
      certLabel.setVisible(false);
      softKeyNameLabel.setVisible(true);
      softKeyPasswordField.setVisible(true);
      softKeyOkButton.setVisible(true);
      softKeyPasswordField.requestFocus();
    } 
  }
  
  
  private final void chooseSoftKeyFile() {
    final String FILE_FILTER_KEY_P12_PEM_EXT = "pkcs8; p8; pkcs12; p12; pfx";
    final String FILE_FILTER_KEY_P12_TITLE = getMessageText(91000058);
    FileChooserResult fc = null;

    // The previous key, certificate, subject and password are cleared first. If the chooser is
    // cancelled or reading fails, no key is loaded.
    readerInfoLabel.setText("");
    certLabel.setText("");
    softKeyNameLabel.setVisible(false);
    softKeyPasswordField.setVisible(false);
    softKeyOkButton.setVisible(false);
    softKeyBytes = softCertBytes = null;
    softKeyCertSubject = softKeyPassword = null;
    softKeyPasswordField.setText(softKeyPasswordHint);
    softKeyPasswordField.setEchoChar('\0');
    softKeyPasswordField.setForeground(Color.GRAY);

    SeltaToSession session = getLoginApplication().getSession();
      
    fc = session.chooseFile(FILE_FILTER_KEY_P12_PEM_EXT, null, FILE_FILTER_KEY_P12_TITLE);
    if (null != fc) {
      String fileDir = fc.getDirectory();
      String file = fc.getFileName();
      if (null != fileDir && null != file) {
        // Directory and file name are joined as they are, with no separator added.
        softKeyFilePath = fileDir + file;
        try {
          softKeyBytes = FileBytesReader.readFile(softKeyFilePath);
          softKeyNameLabel.setText(file);
          softKeyNameLabel.setVisible(true);
          loadKeyButton.setVisible(false);
          reloadKeyButton.setVisible(true);
          keyFileNotLoaded = false;
        } catch (IOException ex) {
          Log.warn("Can not read soft key file " + softKeyFilePath + " : " + ex.toString());
          session.getTools().createMessageDialog(getWindow(), getMessageText(93070044)).setVisible(true);
        } 
      } 
    } 
    if (softKeyBytes != null) {
      certLabel.setVisible(false);
      softKeyNameLabel.setVisible(true);
      softKeyPasswordField.setVisible(true);
      softKeyOkButton.setVisible(true);
      softKeyPasswordField.requestFocus();
    } 
  }
      
  private final void verifySoftKeyPassword() {
    // The hint text counts as no password, so a password equal to the hint text is rejected here.
    softKeyPassword = softKeyPasswordField.getText().trim();
    if (null == softKeyPasswordHint || softKeyPasswordHint.equals(softKeyPassword)) {
      softKeyPassword = null;
    }
    SeltaToSession session = getLoginApplication().getSession();
    if (((null == softKeyPassword) ? 0 : softKeyPassword.length()) < 1) {
      session.getTools().createMessageDialog(getWindow(), getMessageText(93070042)).setVisible(true);
    } else {
      // The software key controls are hidden while the import and certificate check run.
      // updateSoftKeyView shows them again if login does not go ahead.
      softKeyPasswordField.setVisible(false);
      softKeyNameLabel.setVisible(false);
      reloadKeyButton.setVisible(false);
      loadKeyButton.setVisible(false);
      softKeyOkButton.setVisible(false);
      session.getConfig();
      // This first import saves the key to the soft key store and keeps the listener registered.
      // performSoftKeyLogin later imports once more without saving.
      String import_error = importSoftKey(true, true);
      if (null != import_error) {
        session.getTools().createMessageDialog(getWindow(), getMessageText(10020105)).setVisible(true);
        softKeyPassword = null;
        softKeyPasswordField.setText(softKeyPasswordHint);
        softKeyPasswordField.setEchoChar('\0');
        softKeyPasswordField.setForeground(Color.GRAY);
      } else 
        loadCertificate(); 
      softKeyOkButton.setVisible((null == import_error));
      // Only a certificate that passed the checks in loadCertificate (trust, expiry) logs in.
      if (null == import_error && certReady)
        performSoftKeyLogin(true);
      else 
        updateSoftKeyView(); 
    } 
  }
  
  /**
   * Returns null on success, or an error text. The key bytes are first tried as a key store; if
   * that fails, they are read as PKCS#12, and the subject is taken from the issuer of the first
   * certificate. If both attempts fail, both exceptions are logged and the PKCS#12 error is
   * returned.
   */
  private final String importSoftKey(boolean addToSoftKeyStore, boolean addSignUnitListener) {
    final String FILE_FILTER_CERT_DER_CER = "der; cer";
    final String FILE_FILTER_CERT_TITLE = getMessageText(91000059);
    FileChooserResult fc = null;
    
    SeltaToSession session = getLoginApplication().getSession();
    
    boolean isKeyStore = false;
    try {
      KeyStoreLoader.load(new ByteArrayInputStream(softKeyBytes), softKeyPassword);
      isKeyStore = true;
    } catch (Exception exception) {
      // not a plain key store, try reading it as PKCS#12
      ByteArrayInputStream stream = new ByteArrayInputStream(softKeyBytes);
      try {
        Pkcs12Reader reader = new Pkcs12Reader(stream, softKeyPassword);
        // For PKCS#12 no separate certificate bytes are kept, so the key store branch below is
        // skipped.
        softCertBytes = null;
        X509Cert[] certs = reader.getCertificates();
        if (null != certs && certs.length > 0)
          softKeyCertSubject = (certs[0]).getIssuer().getCommonName(); 
      } catch (Exception e) {
        Log.exception(exception);
        Log.exception(e);
        return "Private key cannot be parsed: " + e.getMessage();
      } 
    } 
    if (isKeyStore) {
      // A key store holds no certificate here, so unless one was auto-imported the user picks a
      // DER/CER file. Cancelling the chooser leaves softCertBytes null.
      if (null == softCertBytes) {
        fc = session.chooseFile(FILE_FILTER_CERT_DER_CER, null, FILE_FILTER_CERT_TITLE);
        if (null != fc) {
          String certDir = fc.getDirectory();
          String certFile = fc.getFileName();
          if (null != certDir && null != certFile) {
            String certFilePath = certDir + certFile;
            try {
              softCertBytes = FileBytesReader.readFile(certFilePath);
            } catch (IOException ex) {
              return "Can not read soft cert file " + certFilePath + " : " + ex.toString();
            } 
          } 
        } 
      } 
      try {
        // A certificate that fails to parse is only logged; the login below is still tried with
        // the bytes as they are.
        X509Cert cert = new X509Cert(softCertBytes);
        softKeyCertSubject = cert.getIssuer().getDisplayName();
      } catch (Exception ex) {
        Log.warn("Could not parse software certificate: " + ex.getMessage());
        Log.exception(ex);
      } 
    } 
    try {
      // The listener is removed only during the login call so it does not get card events; if
      // login throws, it is registered again in the catch below.
      if (!addSignUnitListener) {
        getLoginApplication().setSignUnitListener(null);
      }
      session.loginWithCertificate(new SoftKeyCredentials(softKeyBytes, softCertBytes), softKeyPassword);
      if (!addSignUnitListener) {
        getLoginApplication().setSignUnitListener(this);
      }
      softKeyNameLabel.setText(softKeyCertSubject);
      // Only the password-confirmed import saves to SoftKeyStore, using the key file path and the
      // data path set earlier.
      if (addToSoftKeyStore)
        SoftKeyStore.save(softKeyBytes, softCertBytes, softKeyCertSubject, softKeyFilePath, softKeyDataPath); 
    } catch (Exception exception) {
      if (!addSignUnitListener)
        getLoginApplication().setSignUnitListener(this);
      return "Error: " + exception;
    } 
    return null;
  }
  
  /**
   * Card-unit change events are deliberately ignored.
   */
  public void onSignUnitChanged(CardEvent unit, CardHandle card, CardStateInfo status) {}
  
  /**
   * Refreshes the reader labels and drops the certificate, so the next PIN login reads the card
   * again.
   */
  public void onLoginReset() {
    showReaderInfo();
    clearCertificateInfo();
    certReady = false;
    setMessage("");
  }

  
  private final void showReaderInfo() {
    try {
      // The label is cleared first; if getCard throws, the info label stays empty and the detail
      // label keeps its old text.
      readerInfoLabel.setText("");
      SeltaToSession session = getLoginApplication().getSession();
      readerInfoLabel.setText(session.getCard().getReaderName());
      readerDetailLabel.setText(session.getCard().getReaderDescription());
    } catch (Exception exception) {
      Log.notice("Could not show card reader information: " + exception.getMessage());
      Log.exception(exception);
    } 
  }
  
  /**
   * Without a ready certificate, this only starts CardReaderThread, which calls back here with
   * false once a certificate is loaded. The controls are enabled again at the end in every case,
   * even while that thread is still running.
   */
  final void performPinLogin(boolean checkInput) {
    setControlsEnabled(false);
    SeltaToSession seltaToSession = getLoginApplication().getSession();
    if (!certReady) {
      (new CardReaderThread()).start();
    } else if (checkPinInput(checkInput)) {
      if (getLoginApplication().completeLogin(authenticatedUserId)) {
        readerInfoLabel.setText(MessageFormatter.format(93070036, authenticatedUserId));
        readerDetailLabel.setText(seltaToSession.getMessage(93070035));
        readerInfoLabel.setVisible(true);
        certLabel.setVisible(false);
        pinLoginButton.setVisible(false);
        // The field reference is replaced by a new JPasswordField that is not added to any panel;
        // later enable calls reach only that new instance.
        pinField = new JPasswordField();
        idPanel.setVisible(false);
        softKeyPanel.setVisible(false);
        // A check mark replaces the step number; the other step panels are hidden.
        stepThreeLabel.setText("✓");
        super.backButton.requestFocus();
      } 
    } 
    setControlsEnabled(true);
  }
  
  final void performSoftKeyLogin(boolean skipPasswordEntrance) {
    setControlsEnabled(false);
    SeltaToSession seltaToSession = getLoginApplication().getSession();
    // The software key is imported and logged in once more here, with the listener removed during
    // the call, before completeLogin runs.
    if (checkSoftKeyLoaded(skipPasswordEntrance)) {
      if (getLoginApplication().completeLogin(authenticatedUserId)) {
        softKeyStatusLabel.setText(MessageFormatter.format(93070034, authenticatedUserId));
        softKeyNameLabel.setText(seltaToSession.getMessage(93070035));
        softKeyNameLabel.setVisible(true);
        softKeyOkButton.setVisible(false);
        idPanel.setVisible(false);
        passwordPanel.setVisible(false);
        softKeyStepLabel.setText("✓");
        super.backButton.requestFocus();
      } 
    } 
    setControlsEnabled(true);
  }
  
  final void startSecSignIdLogin() {
    setControlsEnabled(false);
    SeltaToSession session = getLoginApplication().getSession();
    // Any earlier SecSign ID result is dropped, so only the session started here can set
    // authenticatedUserId.
    authenticatedUserId = null;
    authSessionUserId = userIdField.getText();
    // The placeholder text means no ID was entered. An empty field, which can occur when Enter is
    // pressed while the field has focus, is not caught here.
    if (userIdPlaceholder.equals(authSessionUserId)) {
        authSessionUserId = null;
        
      Log.warn("No SecSign ID user name entered yet.");
      setControlsEnabled(true);
    }
    else { 
        // The user ID, server name and port are read once in initLayout; changing the configuration
        // later has no effect on this panel.
        AuthSession authSession = session.startSecSignIdLogin(authSessionUserId, loginServerName, loginServerPort);
        if (null == authSession) {
          Log.warn("Did not receive a SecSign ID login session from the SecRouter. Login with SecSign ID not possible.");
          setControlsEnabled(true);
        } else {
          byte[] iconData = authSession.getPassIcon();
          // The multiplication uses a long factor, so, for example, 300 seconds becomes 300000 ms
          // without int overflow.
          authSessionExpiry = System.currentTimeMillis() + authSession.getTimeoutSeconds() * 1000L;
            
          String errorMessage = null;
          if (null == iconData) {
            errorMessage = "Did not receive a SecSign ID pass icon from the SecRouter. Login with SecSign ID not possible.";
          } else {
            try {
              passIconLabel.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().createImage(iconData)));
              // Only Cancel is enabled again, so the user can abort while the poll thread waits;
              // the thread starts after the icon has been set.
              cancelButton.setEnabled(true);
              (new AuthSessionPollThread()).start();
            } catch (Exception ex) {
              errorMessage = "Received a corrupt SecSign ID pass icon from the SecRouter. Login with SecSign ID not possible.";
            } 
            // The hint shows and the login button hides even when the icon was corrupt; the
            // controls are enabled again below, which shows the button again.
            idHintLabel.setVisible(true);
            secSignLoginButton.setVisible(false);
          } 
          if (null != errorMessage) {
            session.getTools().createMessageDialog(getWindow(), errorMessage).setVisible(true);
            setControlsEnabled(true);
          } 
        } 
    }
    
  }
  
  /**
   * Enter in the PIN field behaves like the PIN login button.
   */
  final void onPinEntered()  {
    performPinLogin(true);
  }
  
  final void cancelLogin() {
      // The server is asked to cancel only while a SecSign ID session is pending; the dialog is
      // closed in every case.
      if(null != authSessionUserId) {
        SeltaToSession seltaToSession = getLoginApplication().getSession();
        Log.debug("Asking SecRouter to cancel the SecSign ID login session.");
        seltaToSession.cancelSecSignIdLogin();
      }
    getProcessManager().closeDialog();
  }
  
  
  class UserIdFocusListener implements FocusListener {
      
    /**
     * Clears the field only when it shows the placeholder; text typed earlier is kept. Either way,
     * the text turns black.
     */
    public void focusGained(FocusEvent e) {
      if (userIdPlaceholder.equals(userIdField.getText())) {
        userIdField.setText(null);
      }
      userIdField.setForeground(Color.BLACK);
    }

    public void focusLost(FocusEvent e) {
      // An empty field gets the grey placeholder back; text made only of spaces is kept as it is.
      if (userIdField.getText().isEmpty()) {
        userIdField.setText(userIdPlaceholder);
        userIdField.setForeground(Color.GRAY);
      } 
    }
  }
  
  class SoftKeyPasswordFocusListener implements FocusListener {
    
    public void focusGained(FocusEvent e) {
      // A null hint clears any text. From here on, typed characters are masked with '*'.
      if (null == softKeyPasswordHint || softKeyPasswordHint.equals(softKeyPasswordField.getText())) {
        softKeyPasswordField.setText(null);
      }
      softKeyPasswordField.setEchoChar('*');
      softKeyPasswordField.setForeground(Color.BLACK);
    }

    public void focusLost(FocusEvent e) {
      if (softKeyPasswordField.getText().isEmpty()) {
        // An empty field goes back to the unmasked grey hint.
        softKeyPasswordField.setText(softKeyPasswordHint);
        softKeyPasswordField.setEchoChar('\0');
        softKeyPasswordField.setForeground(Color.GRAY);
      } 
    }
  }
  
  class PinFocusListener implements FocusListener {
    
    public void focusGained(FocusEvent e) {
      // Before refreshPinState has run, pinDefault is null, so any text in the field is cleared.
      if (null == pinDefault || pinDefault.equals(pinField.getText())) {
        pinField.setText(null);
      }
      pinField.setEchoChar('*');
      pinField.setForeground(Color.BLACK);
    }

    public void focusLost(FocusEvent e) {
      // An empty field shows pinDefault again, unmasked and grey.
      if (pinField.getText().isEmpty()) {
        pinField.setText(pinDefault);
        pinField.setEchoChar('\0');
        pinField.setForeground(Color.GRAY);
      } 
    }
  }
  
  class EnterKeyListener extends KeyAdapter {
    
    @Override
    public void keyReleased(KeyEvent e) {
      // Enter submits the software key password. Other keys go to KeyAdapter's empty default.
      if (e.getKeyChar() == '\n') {
        verifySoftKeyPassword();
      }
      else {
        super.keyReleased(e);
      } 
    }
  }

  
  /**
   * Reads the card off the UI thread, then chains certificate loading, PIN state setup and, when
   * possible, PIN login.
   */
  class CardReaderThread extends Thread {
      
    public CardReaderThread() {}
    
    @Override
    public void run() {
        
      SeltaToSession seltaToSession = getLoginApplication().getSession();
      try {
        // An IOException is also reported to the controller. CardException codes 600, 601, 605 and
        // 606 each get their own message, other codes get a generic one that includes the
        // exception, and any other exception is only logged. Each of these failures ends the
        // thread.
        seltaToSession.startLoginWithCard();
      } catch (IOException ex) {
          Log.exception(ex);
          String errorMessage = seltaToSession.getMessage(93070017);
        Log.error(errorMessage + ex);
        seltaToSession.getTools().createMessageDialog(getWindow(), errorMessage +ex.getMessage()).setVisible(true);
        getLoginApplication().reportError(errorMessage);
          return;
      }
      catch (CardException cardException) {
        Log.exception(cardException);
        Log.error("initCryptoCardAdapter: " + cardException.toString());
        switch (cardException.getErrorCode()) {
          case 600:
            seltaToSession.getTools().createMessageDialog(getWindow(), seltaToSession
                .getMessage(93070018)).setVisible(true);
            return;
          case 601:
            seltaToSession.getTools().createMessageDialog(getWindow(), seltaToSession
                .getMessage(93070019) + cardException.getMessage()).setVisible(true);
            return;
          case 605:
            seltaToSession.getTools().createMessageDialog(getWindow(), seltaToSession
                .getMessage(93070020)).setVisible(true);
            return;
          case 606:
            seltaToSession.getTools().createMessageDialog(getWindow(), seltaToSession
                .getMessage(93070021)).setVisible(true);
            return;
        } 
        seltaToSession.getTools().createMessageDialog(getWindow(), seltaToSession
            .getMessage(93070022) + cardException).setVisible(true);
        return;
      } catch (Exception e) {
        Log.exception(e);
        Log.warn("Smart card reading error: " + e);
        return;
      } 
      boolean authTokenFound = false;
      try {
        CardHandle card = seltaToSession.getCard();
        // For a ValidatedVerifiable card, authTokenFound stays true unless the transport PIN is
        // still active. If the check throws, the card is treated as ready.
        if (null != card && card instanceof ValidatedVerifiable) {
          authTokenFound = true;
          try {
            authTokenFound = !((ValidatedVerifiable)card).isTransportPinActive();
          } catch (Exception ex) {
            Log.warn("Could not check wether the authentication transport PIN has been replaced with a user PIN already: " +
                      ex.getMessage());
            Log.exception(ex);
          } 
          // With an active transport PIN, the user is told and authentication is started, but
          // certificate loading still goes ahead below.
          if (!authTokenFound) {
            Log.warn("No authentication PIN has been set yet");
            Log.warn(seltaToSession.getMessage(12000012));
            seltaToSession.getTools().createMessageDialog(getWindow(), seltaToSession
                .getMessage(12000012)).setVisible(true);
            seltaToSession.startAuthentication();
          } 
        } 
      } catch (Exception e) {}

      // certReady is reset before loadCertificate, so only this read can make it true.
      certReady = false;
      showReaderInfo();
      loadCertificate();
      refreshPinState();
      // performPinLogin is called with certReady true, so it checks the PIN instead of starting
      // another thread.
      if (certReady) {
          performPinLogin(false);
      }
    }
  }

  
  // Polls the SecRouter until the SecSign ID login session reaches a final state.
  class AuthSessionPollThread extends Thread {
    
    /**
     * Queries the session state every 500 ms. States 1 and 7 keep polling; state 3 counts as
     * authenticated; a null response and every other state stop the loop. An interrupted sleep is
     * only logged, and polling goes on.
     */
    @Override
    public void run() {
      boolean authenticated = false;
      SeltaToSession session = getLoginApplication().getSession();
      boolean continuePolling = true;
      while (continuePolling) {
        try {
          sleep(500L);
        } catch (InterruptedException ex) {
          Log.warn("Interrupted while sleeping in AuthSessionStateUpdater: " + ex.getMessage());
        } 

        Log.debug("Asking SecRouter for the state of the SecSign ID login session.");
        AuthSessionState authSessionState = session.queryLoginState(false);
        if (null == authSessionState) {
          Log.warn("getAuthSessionStateResponse is null.");
          continuePolling = false;
          continue;
        } 
        int intAuthSessionState = authSessionState.getState();
        switch (intAuthSessionState) {
          case 1:
            Log.info("Waiting for user to select his SecSign ID in the SecSignApp on his phone.");
            break;
          case 7:
            Log.info("Waiting for user to select the correct icon in the SecSignApp on his phone.");
            break;
          case 3:
            Log.info("User has been authenticated.");
            continuePolling = false;
            authenticated = true;
            break;
          case 5:
            Log.info("The server suspended this session, because another authentication request was received while this session was still pending.");

            continuePolling = false;
            break;

           case 2:
            Log.warn("Session expired.");
            continuePolling = false;
            break;
           case 4:
            Log.warn("The user has denied login for this session.");
            continuePolling = false;
            break;
           case 6:
            Log.info("Session cancelled by this service.");
            continuePolling = false;
            break;
           case 8:
            Log.warn("Invalid auth session state.");
            continuePolling = false;
            break;
           default:
            Log.warn("Unkown auth session state: " + intAuthSessionState);
            continuePolling = false;
            break;
        } 

      } 
      // Success only records the user ID and hides the SecSign ID step; logging in still needs the
      // card or software key step, which passes authenticatedUserId to completeLogin.
      if (authenticated) {
        Log.info("SecSign ID  \"" + authSessionUserId + "\" is authenticated.");
        authenticatedUserId = authSessionUserId;
        idPanel.setVisible(false);
      } else {
        Log.warn("SecSign ID  \"" + authSessionUserId + "\" is NOT authenticated.");
      } 
      
      // Whatever the outcome, the icon, the pending session ID and the placeholder are reset.
      // After this, cancelLogin no longer contacts the server.
      passIconLabel.setIcon(null);
      authSessionUserId = null;
      userIdField.setText(userIdPlaceholder);
      userIdField.setForeground(Color.GRAY);
      setControlsEnabled(true);
    }
  }
  
    
  class ActionHandler implements ActionListener {
    /**
     * Forwards only the source; onActionPerformed decides what to do with it.
     */
    public void actionPerformed(ActionEvent e) {
      onActionPerformed(e.getSource());
    }
  }
}
