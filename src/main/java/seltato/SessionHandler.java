package seltato;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Card and soft key access of the session: builds the sign units with the sign unit factory,
 * signs the SecRouter's challenge, decrypts, and asks for PINs in dialogs.
 */
public class SessionHandler implements PinPrompter
  {
  private final SeltaToSession session;
  /**
   * Volatile because the forwarder reads it without the handler's lock.
   */
  private volatile SignUnitListener listener;
  private CardEvent[] units = new CardEvent[0];
  private ServerSignUnitFactory factory;
  private ServerConfig serverConfig;
  private boolean loggedIn;

  /** Passes the units' card events on to the current listener. */
  private final SignUnitListener forwarder = new SignUnitListener()
    {
    public void onSignUnitChanged(CardEvent unit, CardHandle card, CardStateInfo info) throws PropertyVetoException
      {
      // Read once into a local, so a setListener(null) between the check and the call cannot leave
      // l null.
      SignUnitListener l = listener;
      if(null != l)
        l.onSignUnitChanged(unit, card, info);
      }

    public void onLoginReset()
      {
      // The login flag is cleared even when no listener is set.
      loggedIn = false;
      SignUnitListener l = listener;
      if(null != l)
        l.onLoginReset();
      }
    };

  public SessionHandler(SeltaToSession session)
    {
    this.session = session;
    }

  /** The SecSign ID used last, stored in the data directory; null if none. */
  public static String getPrevSecSignId(String dataDir)
    {
    File file = new File(dataDir, "seltaToPrevSecSignID.txt");
    try
      {
      // The whole file is decoded as UTF-8 without trimming. A missing file gives null.
      return file.exists() ? new String(FileBytesReader.readFile(file), StandardCharsets.UTF_8) : null;
      }
    catch(IOException e)
      {
      Log.warn("Cannot read " + file + ": " + e.getMessage());
      return null;
      }
    }

  /** Set the one listener that gets the card events; null removes it. */
  public void setListener(SignUnitListener listener)
    {
    this.listener = listener;
    }

  /** Reset: release the card, so the next login reads it anew. */
  public synchronized void start()
    {
    // A failure to close is only logged, so the other units are still closed and the array is
    // reset.
    for(CardEvent unit : units)
      {
      try
        {
        unit.close();
        }
      catch(SignException e)
        {
        Log.warn("Cannot close sign unit " + unit + ": " + e.getMessage());
        }
      }
    units = new CardEvent[0];
    loggedIn = false;
    }

  public CardHandle getCard() throws CardException
    {
    CardHandle card = getSignUnit(0).getCard();
    if(null == card)
      throw new CardException("No card in the sign unit " + getSignUnit(0));
    return card;
    }

  public boolean isLoggedIn()
    {
    return loggedIn;
    }

  /** True if the card takes a PIN that has not been verified yet. */
  public boolean isPinRequired()
    {
    try
      {
      CardHandle card = getCard();
      // Only a CardSession can demand a PIN. Any other card handle counts as ready.
      return card instanceof CardSession && !((CardSession) card).isReady();
      }
    catch(CardException e)
      {
      // With no unit or no card, no PIN is reported as required.
      return false;
      }
    }

  /**
   * The sign unit factory, made on first use from the settings (card readers reader.N and the
   * PKCS#11 driver card.pkcs11.library) and the program archive.
   */
  private synchronized ServerSignUnitFactory getFactory() throws CardException
    {
    // A failed build leaves factory null, so the next call tries again.
    if(null == factory)
      {
      Properties props = session.getConfig().getProperties();
      // serverConfig is set here; startLogin relies on it being filled by this call.
      serverConfig = new ServerConfig(props);
      factory = new LocalSignUnitFactory(serverConfig, session.getArchive(), new DriverResolver(props.getProperty("card.pkcs11.library")));
      }
    return factory;
    }

  /** Make the sign unit factory now; a failure is logged and reported again on login. */
  public void initialize()
    {
    try
      {
      // A failure is swallowed here, but startLogin calls getFactory again and throws then.
      getFactory();
      }
    catch(Exception e)
      {
      Log.warn("Cannot prepare the card access: " + e.getMessage());
      }
    }

  /** Find the card readers and the card in them. */
  public synchronized void startLogin(LoginOptions options, String prevSecSignId, boolean allowNoCard, boolean acceptWarnings,
      boolean interactive, boolean registration, boolean exactRetry, String url, IssuerList issuers,
      SignUnitCallback callback, LoginCallback loginCallback) throws CardException, IOException
    {
    // Releases the previous units first, so readers and card are opened anew.
    start();
    ServerSignUnitFactory unitFactory = getFactory();
    // Must follow getFactory(), which sets serverConfig.
    units = unitFactory.initSignUnits(serverConfig, new ReaderSettings(), null, allowNoCard, false, 0, 0, false, false,
      false, false, false, false, null, null, callback, forwarder, null, null);
    // An empty result means no reader setting was found.
    if(0 == units.length)
      throw new CardException(600, "No card reader configured (setting reader.0).");
    }

  /** Use a soft key (key file and its password) as the sign unit. */
  public synchronized void login(SoftKeyCredentials credentials, String password, LoginOptions options, LoginCallback callback)
      throws CardException, IOException
    {
    start();
    // The soft key unit replaces any card units.
    units = getFactory().initSoftKeySignUnit(credentials, password, null, forwarder, null, null);
    }

  public synchronized CardEvent getSignUnit(int index) throws CardException
    {
    // Until startLogin or login has filled units, every index fails here.
    if(index >= units.length)
      throw new CardException("No card or soft key has been read yet.");
    return units[index];
    }

  /** Sign the data (the SecRouter challenge) with the authentication key; asks for the PIN if needed. */
  public byte[] signData(byte[] data, boolean registration) throws CardException
    {
    // Passes this handler as the PinPrompter so the unit can show a PIN dialog. loggedIn is set
    // only when the signing does not throw.
    byte[] signature = getSignUnit(0).authenticate(data, this, false);
    loggedIn = true;
    return signature;
    }

  /**
   * The authentication certificate. A card that shows its certificates only after the PIN
   * (a PKCS#11 token) is asked for the PIN first.
   */
  public X509Cert getAuthCertificate() throws CardException
    {
    CardEvent unit = getSignUnit(0);
    // The PIN is asked here only when the certificates are hidden and the PIN is still pending.
    if(!unit.hasCertificates() && isPinRequired())
      {
      // isPinRequired returned true, so the card is a CardSession.
      PinDialog dialog = createPinDialog(null, 0, 0, ((CardSession) getCard()).getLabel(), false, true);
      String pin;
      try
        {
        dialog.show();
        // getPin throws when the entry was cancelled. The finally still disposes the dialog.
        pin = dialog.getPin();
        }
      finally
        {
        dialog.dispose();
        }
      // Verifying the PIN makes the certificates readable for getAuthCert.
      unit.verifyPin(this, true, pin, false);
      }
    return unit.getAuthCert();
    }

  /** The card's random generator, or the JDK's when no card gives one. */
  public Random getRandom()
    {
    Random random = (units.length > 0) ? units[0].getRandom() : null;
    // A new JDK SecureRandom is used when there is no unit or the unit gives no generator.
    return (null != random) ? random : new java.security.SecureRandom();
    }

  /** The card's encryption certificate */
  public X509Cert getDecryptCert() throws CardException
    {
    return getSignUnit(0).getDecryptCert();
    }

  public byte[] decryptBytes(byte[] data, boolean registration) throws CardException
    {
    return getSignUnit(0).decrypt(data, this, false);
    }

  public PinDialog createPinDialog(X509Cert cert, int minLength, int maxLength, String pinName,
      boolean securePinEntry, boolean showPinField)
    {
    // Only pinName and showPinField are used. The certificate, the lengths and securePinEntry are
    // ignored.
    return new SwingPinDialog(pinName, showPinField);
    }

  public MessageDialog createMessageDialog(String title, String text)
    {
    return session.getTools().createTitledMessageDialog(session.getWindow(), title, text);
    }

  /** Supplies the PKCS#11 driver the settings name where the platform has none; no OCSP, no attribute certificates. */
  private static class DriverResolver implements CertificateResolver
    {
    private final String pkcs11Library;

    DriverResolver(String pkcs11Library)
      {
      this.pkcs11Library = pkcs11Library;
      }

    public String resolveDriverPath(String driverPath, boolean isWindows)
      {
      // A path the factory gives wins. The setting fills in only for null, and it may itself be
      // null.
      return (null == driverPath) ? pkcs11Library : driverPath;
      }

    public AttributeCertificate[] getAttributeCertificates(X509Cert targetCert)
      {
      return new AttributeCertificate[0];
      }

    public String getOcspUrl()
      {
      // No OCSP URL, no proxy and a timeout of 0.
      return null;
      }

    public ProxyConfig getOcspProxy()
      {
      return null;
      }

    public int getOcspTimeout()
      {
      return 0;
      }
    }

  /** Modal PIN entry; without a PIN field it only shows that the PIN is to be typed on the reader. */
  private class SwingPinDialog implements PinDialog
    {
    private final JDialog dialog;
    private final JPasswordField field = new JPasswordField(16);
    private boolean confirmed;

    SwingPinDialog(String pinName, boolean showPinField)
      {
      // APPLICATION_MODAL: show() blocks until confirm or cancel hides the dialog.
      dialog = new JDialog(session.getWindow(), "PIN", Dialog.ModalityType.APPLICATION_MODAL);
      JPanel center = new JPanel(new GridLayout(0, 1));
      center.add(new JLabel(pinName));
      if(showPinField)
        center.add(field);
      JPanel buttons = new JPanel(new FlowLayout());
      if(showPinField)
        {
        JButton ok = new JButton(MessageFormatter.getMessage(93000000));
        ok.addActionListener(e -> confirm());
        field.addActionListener(e -> confirm());
        buttons.add(ok);
        JButton cancel = new JButton(MessageFormatter.getMessage(91000000));
        // Hides without confirming, so getPin then throws.
        cancel.addActionListener(e -> dialog.setVisible(false));
        buttons.add(cancel);
        }
      dialog.getContentPane().add(center, BorderLayout.CENTER);
      dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
      dialog.pack();
      dialog.setLocationRelativeTo(session.getWindow());
      }

    /** An empty PIN is refused with a message; the dialog stays open. */
    private void confirm()
      {
      // Only a zero length is refused. Spaces count as PIN characters.
      if(0 == field.getPassword().length)
        {
        createMessageDialog("PIN", MessageFormatter.getMessage(93100017)).setVisible(true);
        return;
        }
      confirmed = true;
      dialog.setVisible(false);
      }

    public void show()
      {
      // Returns only once the modal dialog is hidden.
      dialog.setVisible(true);
      }

    public void dispose()
      {
      dialog.dispose();
      }

    public String getPin() throws CardException
      {
      if(!confirmed)
        throw new CardException("PIN entry cancelled.");
      return new String(field.getPassword());
      }
    }
  }
