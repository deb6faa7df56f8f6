package seltato;

import java.awt.Color;
import java.awt.Cursor;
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

public class CardLoginPanel extends LoginDialogPanel implements SignUnitListener
{
	private JPanel idPanel = new JPanel();
	private ImageLabel mobileIdImage = new ImageLabel();
	private JTextField mobileIdField = new JTextField();
	private TextLabel mobileIdHint = new TextLabel();
	private ImageButton loginButton;
	private ImageButton assignButton;
	private ImageButton helpButton;
	private JLabel iconLabel = new JLabel();
	private JPanel smartcardPanel = new JPanel();
	private ImageLabel smartcardImage = new ImageLabel();
	private TextLabel certNameLabel = new TextLabel();
	private TextLabel readerNameLabel = new TextLabel();
	private TextLabel readerInfoLabel = new TextLabel();
	private ImageButton pinLoginButton;
	private JPasswordField pinField = new JPasswordField();
	private JPanel softKeyPanel = new JPanel();
	private ImageLabel softKeyImage = new ImageLabel();
	private ImageButton createSoftKeyButton;
	private ImageButton loadSoftKeyButton;
	private boolean softKeyGenerationNeeded = true;
	private ImageButton confirmPasswordButton;
	private JPasswordField softKeyPasswordField = new JPasswordField();
	private TextLabel softKeyInfoLabel = new TextLabel();
	private ImageButton cancelButton;
	private boolean certLoaded = false;
	private boolean noPinNeeded = false;
	private String pinPrompt;
	private boolean cardSupportsPin = false;
	// softkey vars:
	private byte[] softKeyData = null;
	private byte[] softKeyCertData = null;
	private String softKeyCertName = null;
	private String softKeyPassword = null;
	private String softKeyPath = null;
	private String softKeyPlaceholder;
	private String softKeyDataPath = null;
	// login vars:
	private String mobileIdPlaceholder;
	private long loginExpiry;
	private String loginServerName;
	private Integer loginServerPort;
	private String mobileIdLogin;
	
	@Override
	public void initLayout()
	{
		super.initLayout();
		
		SeltaToSession session = this.getProcessManager().getSession();
		ConfigSettings conf = session.getConfig();
		JarArchive jarArchive = session.getArchive();
		Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		
		// init login vars:
		this.loginServerName = conf.getLoginServerName();
		this.loginServerPort = new Integer(conf.getLoginServerPort());
		
		// create buttons:
		ButtonFactory greenButtons = this.getProcessManager().getSession().getDefaultButtonFactory();
		ButtonFactory yellowButtons = this.getProcessManager().getSession().getButtonFactory("yellow-");
		yellowButtons.setTextColor(conf.getYellowButtonTextColor());
		yellowButtons.setRolloverColor(conf.getYellowButtonRolloverColor());
		ButtonFactory greyButtons = this.getProcessManager().getSession().getButtonFactory("grey-");
		greyButtons.setTextColor(conf.getGreyButtonTextColor());
		greyButtons.setRolloverColor(conf.getGreyButtonRolloverColor());
		this.loginButton = greenButtons.createButton("gfx/bLoginOff.gif", "gfx/bLoginOn.gif", this.getMessageText(93000000), 71);
		this.pinLoginButton = yellowButtons.createButton("gfx/bLoginOff.gif", "gfx/bLoginOn.gif", this.getMessageText(93000000), 71);
		this.cancelButton = greenButtons.createButton("gfx/bAbbrOff.gif", "gfx/bAbbrOn.gif", this.getMessageText(91000000), 71);
		this.createSoftKeyButton = yellowButtons.createButton(this.getMessageText(92000805), 100);
		this.loadSoftKeyButton = greyButtons.createButton(this.getMessageText(92000805), 100);
		this.confirmPasswordButton = greenButtons.createButton("gfx/bLoginOff.gif", "gfx/bLoginOn.gif", this.getMessageText(93000000), 71);
		this.assignButton = greyButtons.createButton(this.getMessageText(93070030), 222);
		this.helpButton = greyButtons.createButton("?", 20);
		
		// init components:
		this.setLayout(null);
		this.setSize(550, 457);
		// idPanel:
		this.idPanel.setBounds(0, 38, 539, 106);
		this.idPanel.setLayout(null);
		this.idPanel.setVisible(conf.isSecSignIdEnabled());
		this.add(this.idPanel);
		this.mobileIdImage.setArchive(jarArchive);
		this.mobileIdImage.loadFromArchive("gfx/symbolSecSignId.png");
		this.mobileIdImage.setBounds(8, 16, 154, 73);
		this.idPanel.add(this.mobileIdImage);
		this.mobileIdPlaceholder = "Nimbus ID";
		this.mobileIdField.setBounds(264, 19, 260, 20);
		this.mobileIdField.setText(this.mobileIdPlaceholder);
		this.mobileIdField.setForeground(Color.GRAY);
		this.mobileIdField.addFocusListener(new MobileIdFocusListener());
		this.idPanel.add(this.mobileIdField);
		this.mobileIdHint.setVisible(false);
		this.mobileIdHint.setFont(super.boldFont);
		this.mobileIdHint.setBounds(266, 45, 258, 20);
		this.mobileIdHint.setText(this.getMessageText(93130041));
		this.mobileIdHint.setForeground(Color.BLUE);
		this.idPanel.add(this.mobileIdHint);
		this.loginButton.setCursor(handCursor);
		this.loginButton.setLocation(450, 45);
		this.idPanel.add(this.loginButton);
		this.assignButton.setCursor(handCursor);
		this.assignButton.setLocation(299, 73);
		this.idPanel.add(this.assignButton);
		this.helpButton.setCursor(handCursor);
		this.helpButton.setLocation(267, 73);
		this.idPanel.add(this.helpButton);
		this.iconLabel.setBounds(170, 2, 88, 88);
		this.idPanel.add(this.iconLabel);
		// smartcardPanel:
		this.smartcardPanel.setBounds(0, 150, 539, 137);
		this.smartcardPanel.setLayout(null);
		this.add(this.smartcardPanel);
		this.smartcardImage.setArchive(jarArchive);
		this.smartcardImage.loadFromArchive("gfx/symbolSmartcard.png");
		this.smartcardImage.setBounds(31, 33, 114, 71);
		this.smartcardPanel.add(this.smartcardImage);
		this.readerNameLabel.setFont(super.largeFont);
		this.readerNameLabel.setBounds(245, 10, 282, 20);
		this.smartcardPanel.add(this.readerNameLabel);
		this.readerInfoLabel.setFont(super.largeFont);
		this.readerInfoLabel.setBounds(245, 32, 282, 20);
		this.smartcardPanel.add(this.readerInfoLabel);
		this.certNameLabel.setFont(super.largeFont);
		this.certNameLabel.setBounds(245, 54, 282, 20);
		this.smartcardPanel.add(this.certNameLabel);
		this.pinField.setBounds(242, 80, 282, 20);
		this.pinField.setVisible(false);
		this.pinField.setEchoChar('\u0000');
		this.pinField.setForeground(Color.GRAY);
		this.pinField.setFont(super.largeFont);
		this.pinField.addFocusListener(new PinFocusListener());
		this.smartcardPanel.add(this.pinField);
		this.pinLoginButton.setCursor(handCursor);
		this.pinLoginButton.setFont(super.boldFont);
		this.pinLoginButton.setLocation(450, 105);
		this.smartcardPanel.add(this.pinLoginButton);
		// softkeyPanel:
		this.softKeyPanel.setBounds(0, 293, 539, 106);
		this.softKeyPanel.setLayout(null);
		this.softKeyPanel.setVisible(conf.isSoftKeyEnabled());
		this.add(this.softKeyPanel);
		this.softKeyImage.setArchive(jarArchive);
		this.softKeyImage.loadFromArchive("gfx/symbolSoftkey.png");
		this.softKeyImage.setBounds(61, 17, 68, 72);
		this.softKeyPanel.add(this.softKeyImage);
		this.createSoftKeyButton.setLocation(344, 62);
		this.createSoftKeyButton.setVisible(false);
		this.softKeyPanel.add(this.createSoftKeyButton);
		this.loadSoftKeyButton.setLocation(344, 62);
		this.loadSoftKeyButton.setVisible(false);
		this.softKeyPanel.add(this.loadSoftKeyButton);
		this.softKeyInfoLabel.setFont(super.largeFont);
		this.softKeyInfoLabel.setBounds(245, 12, 282, 20);
		this.softKeyInfoLabel.setVisible(false);
		this.softKeyPanel.add(this.softKeyInfoLabel);
		this.softKeyPlaceholder = this.getMessageText(92001309);
		this.softKeyPasswordField.setFont(super.boldFont);
		this.softKeyPasswordField.setBounds(242, 35, 282, 20);
		this.softKeyPasswordField.setVisible(false);
		this.softKeyPasswordField.setText(this.softKeyPlaceholder);
		this.softKeyPasswordField.setEchoChar('\u0000');
		this.softKeyPasswordField.setForeground(Color.GRAY);
		this.softKeyPasswordField.addKeyListener(new EnterKeyListener());
		this.softKeyPasswordField.addFocusListener(new SoftKeyPasswordFocusListener());
		this.softKeyPanel.add(this.softKeyPasswordField);
		this.confirmPasswordButton.setLocation(450, 62);
		this.confirmPasswordButton.setVisible(false);
		this.softKeyPanel.add(this.confirmPasswordButton);
		this.cancelButton.setLocation(0, 403);
		this.cancelButton.setFont(super.boldFont);
		this.cancelButton.setCursor(handCursor);
		this.cancelButton.setMnemonic('A');
		this.pinLoginButton.setMnemonic('L');
		this.add(this.cancelButton);
		// set tooltips:
		this.pinLoginButton.setToolTipText(session.getMessage(93070009));
		this.loginButton.setToolTipText(session.getMessage(93070011));
		this.assignButton.setToolTipText(session.getMessage(93070013));
		this.confirmPasswordButton.setToolTipText(session.getMessage(93070010));
		this.createSoftKeyButton.setToolTipText(session.getMessage(93130039));
		this.loadSoftKeyButton.setToolTipText(session.getMessage(93130039));
		this.cancelButton.setToolTipText(session.getMessage(91000000));
		// set colors:
		this.certNameLabel.setForeground(super.accentColor);
		this.readerNameLabel.setForeground(super.accentColor);
		this.readerInfoLabel.setForeground(super.accentColor);
		this.softKeyInfoLabel.setBackground(super.backgroundColor);
		this.softKeyInfoLabel.setForeground(super.foregroundColor);
		// tell buttons which logo to show (at which position):
		this.pinLoginButton.setTextAlignment(SwingConstants.LEFT);
		this.loginButton.setTextAlignment(SwingConstants.LEFT);
		this.cancelButton.setTextAlignment(SwingConstants.CENTER);
		
		// set listeners:
		CardLoginPanel.ButtonActionListener buttonActionListener = new CardLoginPanel.ButtonActionListener();
		this.pinLoginButton.addActionListener(buttonActionListener);
		this.loginButton.addActionListener(buttonActionListener);
		this.assignButton.addActionListener(buttonActionListener);
		this.helpButton.addActionListener(buttonActionListener);
		this.mobileIdField.addActionListener(buttonActionListener);
		this.pinField.addActionListener(buttonActionListener);
		this.loadSoftKeyButton.addActionListener(buttonActionListener);
		this.createSoftKeyButton.addActionListener(buttonActionListener);
		this.confirmPasswordButton.addActionListener(buttonActionListener);
		this.cancelButton.addActionListener(buttonActionListener);
	}
	
	@Override
	public void onShow()
	{
		this.setSize(650, 550);
		this.getController().setSignUnitListener(this);
		SeltaToSession session = this.getController().getSession();
		this.pinLoginButton.requestFocus();
		
		// init loginParams:
		String tempUserID = session.loadSecSignId();
		if (null != tempUserID)
		{
			this.mobileIdField.setText(tempUserID);
			this.mobileIdField.setForeground(Color.BLACK);
		}
		
		// init softkey panel:
		this.updateSoftKeyView();
		
		if (this.certLoaded)
		{
			// automatically log in with pin:
			if (session.getConfig().isAutoLogin())
				this.loginWithPin();
		}
		else
			if (session.getConfig().isAutoLogin())
				this.startCardLogin();
		
		this.setMessage("");
	}

	private final void setControlsEnabled(boolean enabled)
	{
		this.createSoftKeyButton.setEnabled(enabled);
		this.loadSoftKeyButton.setEnabled(enabled);
		this.confirmPasswordButton.setEnabled(enabled);
		this.pinLoginButton.setEnabled(enabled);
		this.loginButton.setEnabled(enabled);
		this.assignButton.setEnabled(enabled);
		this.helpButton.setEnabled(enabled);
		this.cancelButton.setEnabled(enabled);
		this.mobileIdField.setEnabled(enabled);
		this.pinField.setEnabled(enabled);
		this.softKeyPasswordField.setEnabled(enabled);
		if (enabled)
		{
			this.mobileIdHint.setVisible(false);
			this.loginButton.setVisible(true);
		}
	}
	
	private final void refreshPinState()
	{
		SeltaToSession session = this.getProcessManager().getSession();
		
		this.noPinNeeded = false;
		this.cardSupportsPin = false;
		CardSession card;
		String title = null;
		int fails = 0;
		int tries = 0;
		boolean pinPadEnabled = session.getConfig().isPinPadEnabled();
		try
		{
			// determine if the selected card supports PINs and
			// determine if the selected card needs no PIN to be entered here:
			CardHandle handle = session.getCard();
			this.cardSupportsPin =
				(handle instanceof CardSession)
				&&
				!(handle instanceof ExcludedCard)
				;
			
			if (this.cardSupportsPin)
			{
				card = (CardSession) handle;
				fails = card.getFailedPinTries();
				tries = card.getMaxPinTries();
				title = card.getLabel();
				
				this.noPinNeeded = (pinPadEnabled && handle.hasPinPad());
			}
		}
		catch (Exception e)
		{
			Log.exception(e);
		}
		
		// show pin field only if a PIN has to be entered:
		this.pinField.setVisible(this.certLoaded && this.cardSupportsPin && !this.noPinNeeded);
		// focus on pin field or on login button:
		if (this.certLoaded && this.cardSupportsPin && !this.noPinNeeded)
			this.pinField.requestFocus();
		else
			this.pinLoginButton.requestFocus();
		
		if (this.certLoaded && this.cardSupportsPin)
		{
			String tryStream;
			if (tries != fails)
			{
				// show status with both counters:
				String[] data = new String[2];
				data[0] = Integer.toString(fails);
				data[1] = Integer.toString(tries);
				tryStream = MessageFormatter.format(90000301, data);
			}
			else
			{
				// show status with a single counter:
				tryStream = MessageFormatter.format(
					90000302, Integer.toString(fails));
			}
			this.pinPrompt = "";
			if (!this.noPinNeeded)
			{
				this.pinPrompt = title + " " + tryStream;
				this.pinPrompt =
					Character.toUpperCase(this.pinPrompt.charAt(0)) +
					this.pinPrompt.substring(1);
			}
			this.pinField.setText(this.pinPrompt);
		}
		
		this.setMessage("");
	}

	private final boolean validatePin()
	{
		SeltaToSession session = this.getProcessManager().getSession();
		
		// check if PIN is really needed:
		if (!this.cardSupportsPin || !session.isPinRequired())
			return true;
		
		// check PIN fields:
		String pin = null;
		if (!this.noPinNeeded)
		{
			pin = this.pinField.getText().trim();
			if (0 == pin.length() ||
				null == this.pinPrompt ||
				this.pinPrompt.equals(this.pinField.getText()))
			{
				session.getTools().createMessageDialog(this.getWindow(), session.getMessage(93100017)).setVisible(true);
				this.pinField.requestFocus();
				return false;
			}
		}
		
		// validate PIN:
		try
		{
			// check if a given pin is correct:
			session.verifyPin(pin);
		}
		catch (Exception e)
		{
			Log.exception(e);
			return false;
		}
		this.pinField.setText("");
		return true;
	}
	
	private final boolean validateSoftKey(boolean refreshWindow)
	{
		SeltaToSession session = this.getProcessManager().getSession();
		String errorMessage = this.unlockSoftKey(false, false);
		if (null != errorMessage)
		{
			session.getTools().createMessageDialog(this.getWindow(), errorMessage).setVisible(true);
			this.softKeyPassword = null;
			return false;
		}
		
		return true;
	}
	
	private final void dispatchAction(Object source)
	{
		if ((source == this.loginButton) ||
			(source == this.mobileIdField))
		{
			this.loginWithMobileId();
		}
		else if (source == this.assignButton)
			this.openAssignDialog();
		else if (source == this.helpButton)
			this.showMobileIdHelp();
		else if (source == this.pinLoginButton)
			this.loginWithPin();
		else if (source == this.pinField)
			this.onPinEntered();
		else if (source == this.cancelButton)
			this.cancelMobileIdLogin();
		else if ((source == this.createSoftKeyButton) ||
				 (source == this.loadSoftKeyButton))
			this.loadSoftKeyFile();
		else if (source == this.confirmPasswordButton)
			this.confirmSoftKeyPassword();
	}
	
	public LoginController getController()
	{
		return (LoginController) super.getProcessManager();
	}
	
	final void startCardLogin()
	{
		// authenticate the certificate in our own thread:
		new CardLoginThread().start();
	}
	
	private final void loadCardCertificate()
	{
		try
		{
			SeltaToSession session = this.getController().getSession();
			if (null != session)
			{
				CardHandle handle = session.getCard();
				if (handle instanceof UnsupportedCard)
				{
					session.startAuthentication();
					this.certLoaded = false;
					session.getTools().createMessageDialog(this.getWindow(), session.getMessage(93070026)).setVisible(true);
				}
				else
				{
					X509Cert currentCert = null;
					try
					{
						currentCert = session.getCertificates()[0];
					}
					catch (Exception e)
					{
						Log.exception(e);
						// no certificate found on card:
						session.getTools().createMessageDialog(
								this.getWindow(),
								session.getMessage(93070014)
							).setVisible(true);
					}
					this.certLoaded = false;
					if (null != currentCert)
					{
						boolean useCert = true;
						if (!session.getConfig().isUntrustedCertificateAllowed())
						{
							if (currentCert.isUntrusted())
							{
								useCert = false;
								// certificate has an unsuitable key usage:
								session.getTools().createMessageDialog(
									this.getWindow(),
									session.getMessage(93070015)
									+ currentCert.getIssuer().getName()
									+ session.getMessage(93070016)
									).setVisible(true);
							}
						}
						int days = session.getDaysUntilExpiry();
						if (days < 0)
						{
							// certificate expired:
							Log.error("cert expired since " + currentCert.getNotAfter());
							DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
							session.getTools().createMessageDialog(
								this.getWindow(),
									session.getMessage(93070025)
								+ " "
								+ df.format(currentCert.getNotAfter())
								+ "."
								).setVisible(true);
						}
						else
						{
							// certificate not expired:
							if (session.getConfig().getExpiryWarningDays() > days)
							{
								// certificate expires soon:
								session.getTools().createMessageDialog(
										this.getWindow(),
										session.getMessage(93070023)
										+ " "
										+ days
										+ " "
										+ session.getMessage(93070024)
									).setVisible(true);
							}
							if (useCert)
							{
								this.certNameLabel.setText(currentCert.getIssuer().getCommonName());
								this.certNameLabel.setVisible(true);
								this.certLoaded = true;
							}
						}
					}
				}
			}
			if (!this.certLoaded)
				this.clearFields();
		}
		catch (Exception e)
		{
			Log.exception(e);
		}
	}
	
	private final void clearFields()
	{
		// clear fields:
		String empty = "";
		this.certNameLabel.setText(empty);
		this.readerInfoLabel.setText(empty);
		this.setMessage(empty);
	}
	
	/**
	 * Loads the stored soft key, or imports one from the PEM directory if none is stored.
	 * In other words, the '<code>softKeyData</code>',
	 * '<code>softKeyCertData</code>', and the '<code>softKeyCertName</code>'
	 * must be set.
	 */
	private final void loadSoftKeyData()
	{
		SeltaToSession session = this.getController().getSession();
		this.softKeyData = null;
		this.softKeyCertData = null;
		this.softKeyDataPath = session.getDataDir();
		this.softKeyDataPath += File.separator + "softwareKeyData.base64";
		
		// load the stored soft key or import one:
		if (null == this.softKeyData)
		{
			ConfigSettings conf = session.getConfig();
			String autoImportPattern = conf.getAutoImportPattern();
			String pemDirectory = conf.getPemDirectory();
			this.softKeyCertName = conf.getSoftKeyCertSubject();
			boolean cleanupPemFile = conf.isCleanupPemFileAfterImport();
			LinkedList softKeyPaths = new LinkedList();
			SoftKeyImportResult softKeyImportResult = SoftKeyStore.autoImport(
				autoImportPattern,
				pemDirectory,
				this.softKeyCertName,
				this.softKeyDataPath,
				cleanupPemFile,
				softKeyPaths);
			this.softKeyCertName = (null == softKeyImportResult) ? null : softKeyImportResult.getCertSubject();
			if (null != this.softKeyCertName)
			{
				this.softKeyInfoLabel.setText(this.softKeyCertName);
				this.softKeyData = softKeyImportResult.getKeyBytes();
				this.softKeyCertData = softKeyImportResult.getCertBytes();
				if (!softKeyPaths.isEmpty())
					this.softKeyPath = (String) softKeyPaths.getFirst();
				
				// show next step (entering password):
				this.createSoftKeyButton.setVisible(false);
				this.loadSoftKeyButton.setVisible(true);
				this.softKeyGenerationNeeded = false;
			}
		}
	}
	
	private final void updateSoftKeyView()
	{
		this.loadSoftKeyData();
		
		if (this.softKeyGenerationNeeded)
			// show Create Soft Key Button:
			this.createSoftKeyButton.setVisible(true);
		else
			// show Load Soft Key Button:
			this.loadSoftKeyButton.setVisible(true);
		
		if (this.softKeyData != null)
		{
			// show Password of Soft Key:
			this.certNameLabel.setVisible(false);
			this.softKeyInfoLabel.setVisible(true);
			this.softKeyPasswordField.setVisible(true);
			this.confirmPasswordButton.setVisible(true);
		}
	}
	
	private final void loadSoftKeyFile()
	{
		// reset soft key GUI:
		this.readerNameLabel.setText("");
		this.certNameLabel.setText("");
		this.softKeyInfoLabel.setVisible(false);
		this.softKeyPasswordField.setVisible(false);
		this.confirmPasswordButton.setVisible(false);
		
		// reset soft key variables:
		this.softKeyData = null;
		this.softKeyCertData = null;
		this.softKeyCertName = null;
		this.softKeyPassword = null;
		
		// reset password field:
		this.softKeyPasswordField.setText(this.softKeyPlaceholder);
		this.softKeyPasswordField.setEchoChar('\u0000');
		this.softKeyPasswordField.setForeground(Color.GRAY);
		
		// import soft key:
		String validExtensions = "pkcs8; p8; pkcs12; p12; pfx";
		SeltaToSession session = this.getController().getSession();
		FileChooserResult fileResult = session.chooseFile(validExtensions, null, this.getMessageText(91000058));
		
		if (null != fileResult)
		{
			String path = fileResult.getDirectory();
			String fileName = fileResult.getFileName();
			if ((null != path) && (null != fileName))
			{
				this.softKeyPath = path + fileName;
				try
				{
					this.softKeyData = FileBytesReader.read(this.softKeyPath);
					
					// show info and next step (entering password):
					this.softKeyInfoLabel.setText(fileName);
					this.softKeyInfoLabel.setVisible(true);
					this.createSoftKeyButton.setVisible(false);
					this.loadSoftKeyButton.setVisible(true);
					this.softKeyGenerationNeeded = false;
				}
				catch (IOException e)
				{
					Log.warn("Can not read soft key file " + this.softKeyPath + " : " + e.toString());
					
					// show error message:
					session.getTools().createMessageDialog(this.getWindow(), this.getMessageText(93070044)).setVisible(true);
				}
			}
		}
		
		// show next step (entering password):
		if (this.softKeyData != null)
		{
			// show Password of Soft Key:
			this.certNameLabel.setVisible(false);
			this.softKeyInfoLabel.setVisible(true);
			this.softKeyPasswordField.setVisible(true);
			this.confirmPasswordButton.setVisible(true);
		}
	}
	
	private final void confirmSoftKeyPassword()
	{
		// save password and load soft key file:
		this.softKeyPassword = this.softKeyPasswordField.getText().trim();
		if ((this.softKeyPlaceholder == null) || (this.softKeyPlaceholder.equals(this.softKeyPassword)))
			this.softKeyPassword = null;
		SeltaToSession session = this.getController().getSession();
		
		if ((null == this.softKeyPassword ? 0 : this.softKeyPassword.length()) < 1)
		{
			// show error message:
			session.getTools().createMessageDialog(this.getWindow(), this.getMessageText(93070042)).setVisible(true);
			return;
		}
		
		// unlock soft key with password:
		this.softKeyPasswordField.setVisible(false);
		this.softKeyInfoLabel.setVisible(false);
		this.loadSoftKeyButton.setVisible(false);
		this.createSoftKeyButton.setVisible(false);
		this.confirmPasswordButton.setVisible(false);
		session.getConfig();
		String error = this.unlockSoftKey(true, true);
		if (null != error)
		{	
			// show error message:
			session.getTools().createMessageDialog(this.getWindow(), this.getMessageText(10020105)).setVisible(true);
			this.softKeyPassword = null;
			this.softKeyPasswordField.setText(this.softKeyPlaceholder);
			this.softKeyPasswordField.setEchoChar('\u0000');
			this.softKeyPasswordField.setForeground(Color.GRAY);
		}
		else
			// load and check the certificate:
			this.loadCardCertificate();
		this.confirmPasswordButton.setVisible((null == error));
		if (null == error && this.certLoaded)
			// login with password (only with a certificate that passed the checks):
			this.loginWithSoftKey(true);
		else
			this.updateSoftKeyView();
	}
	
	private final String unlockSoftKey(boolean storingKey, boolean reloadCertificate)
	{
		SeltaToSession authSession = this.getController().getSession();
		boolean privateKeyIsValid = false;
		try
		{
			// try reading the private key directly:
			KeyStoreLoader.load(
				new ByteArrayInputStream(this.softKeyData), this.softKeyPassword);
			privateKeyIsValid = true;
		}
		catch (Exception e)
		{
			// try reading the private key as a pkcs#12:
			ByteArrayInputStream in = new ByteArrayInputStream(this.softKeyData);
			try
			{
				Pkcs12Reader pkcs12Reader = new Pkcs12Reader(in, this.softKeyPassword);
				// reset cached certificate and get it from pkcs#12:
				this.softKeyCertData = null;
				X509Cert[] allChain = pkcs12Reader.getCertificates();
				if ((null != allChain) && (allChain.length > 0))
					this.softKeyCertName = allChain[0].getIssuer().getName();
			}
			catch (Exception e2)
			{
				Log.exception(e);
				Log.exception(e2);
				return "Private key cannot be parsed: " + e2.getMessage();
			}
		}
		
		// get unparsed certificate (if private key is valid):
		if (privateKeyIsValid)
		{
			if (null == this.softKeyCertData)
			{
				String validCertExtensions = "der; cer";
				FileChooserResult fileResult = authSession.chooseFile(validCertExtensions, null, this.getMessageText(91000059));
				if (null != fileResult)
				{
					String path = fileResult.getDirectory();
					String fileName = fileResult.getFileName();
					if ((null != path) && (null != fileName))
					{
						String softCertPath = path + fileName;
						try
						{
							this.softKeyCertData = FileBytesReader.read(softCertPath);
						}
						catch (IOException e)
						{
							return "Can not read soft cert file " + softCertPath + " : " + e.toString();
						}
					}
				}
			}
			
			// get name of certificate:
			try
			{
				X509Cert currentCert = new X509Cert(this.softKeyCertData);
				this.softKeyCertName = currentCert.getIssuer().getCommonName();
			}
			catch (Exception e)
			{
				Log.warn("Could not parse software certificate: " + e.getMessage());
				Log.exception(e);
			}
		}
		
		// store soft key:
		try
		{
			// create credentials object with updated key data and set it in the session:
			if (!reloadCertificate)
				this.getController().setSignUnitListener(null);
			authSession.loginWithCertificate(
				new SoftKeyCredentials(this.softKeyData, this.softKeyCertData),
				this.softKeyPassword);
			if (!reloadCertificate)
				this.getController().setSignUnitListener(this);
			this.softKeyInfoLabel.setText(this.softKeyCertName);
			
			// store soft key:
			if (storingKey)
				SoftKeyStore.save(
					this.softKeyData,
					this.softKeyCertData,
					this.softKeyCertName,
					this.softKeyPath,
					this.softKeyDataPath);
			
			// return null on success:
			return null;
		}
		catch (Exception e)
		{
			if (!reloadCertificate)
				this.getController().setSignUnitListener(this);
			return "Error: " + e;
		}
	}
	
	/* ###############
	 *  Implementation of 'SignUnitListener'-Interface
	 */
	public void onSignUnitChanged(CardEvent event, CardHandle cardSession, CardStateInfo cardStateInfo)
	{
		// nothing to do here
	}
	
	public void onLoginReset()
	{
		this.refreshReaderInfo();
		this.clearFields();
		this.certLoaded = false;
		this.setMessage("");
	}

	private final void refreshReaderInfo()
	{
		try
		{
			this.readerNameLabel.setText("");
			SeltaToSession session = this.getController().getSession();

			this.readerNameLabel.setText(session.getCard().getReaderName());
			this.readerInfoLabel.setText(session.getCard().getReaderDescription());
		}
		catch (Exception e)
		{
			Log.notice("Could not show card reader information: " + e.getMessage());
			Log.exception(e);
		}
	}
	
	final void loginWithPin()
	{
		// check login parameters:
		this.setControlsEnabled(false);
		if (!this.certLoaded)
		{
			// load the certificate first:
			new CardLoginThread().start();
		}
		else if (this.validatePin())
		{
			this.getController().completeLogin(null);
		}
		this.setControlsEnabled(true);
	}
	
	final void loginWithSoftKey(boolean refreshWindow)
	{
		// check login parameters:
		this.setControlsEnabled(false);
		if (this.validateSoftKey(refreshWindow))
			this.getController().completeLogin(null);
		this.setControlsEnabled(true);
	}
	
	final void loginWithMobileId()
	{
		this.setControlsEnabled(false);
		SeltaToSession session = this.getController().getSession();
		
		this.mobileIdLogin = this.mobileIdField.getText();
		if (this.mobileIdPlaceholder.equals(this.mobileIdLogin))
			this.mobileIdLogin = null;
		
		AuthSession tempSession = session.startSecSignIdLogin(this.mobileIdLogin, this.loginServerName, this.loginServerPort);
		if (null == tempSession)
		{
			Log.warn("Did not receive a Nimbus ID login session from the NimbusRouter. Login with Nimbus ID not possible.");
			this.setControlsEnabled(true);
		}
		else
		{
			byte[] imageData = tempSession.getPassIcon();
			this.loginExpiry = System.currentTimeMillis() + (tempSession.getTimeoutSeconds() * 1000L);
			
			String errorMessage = null;
			if (null == imageData)
				errorMessage = "Did not receive a Nimbus ID pass icon from the NimbusRouter. Login with Nimbus ID not possible.";
			else
			{
				try
				{
					this.iconLabel.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().createImage(imageData)));
					this.cancelButton.setEnabled(true);
					// launch new thread to periodically request the auth session state:
					new AuthSessionStateThread().start();
				}
				catch (Exception e)
				{
					errorMessage = "Received a corrupt Nimbus ID pass icon from the NimbusRouter. Login with Nimbus ID not possible.";
				}
				
				// switch buttons:
				this.mobileIdHint.setVisible(true);
				this.loginButton.setVisible(false);
			}
			// show error message:
			if (null != errorMessage)
			{
				JSignTools tools = session.getTools();
				tools.createMessageDialog(this.getWindow(), errorMessage).setVisible(true);
				this.setControlsEnabled(true);
			}
		}
	}
	
	final void onPinEntered()
	{
		this.loginWithPin();
	}
	
	final void cancelMobileIdLogin()
	{
		if (null != this.mobileIdLogin)
		{
			// send cancel request to the router:
			SeltaToSession session = this.getController().getSession();
			Log.debug("Asking NimbusRouter to cancel the Nimbus ID login session.");
			session.cancelSecSignIdLogin();
		}
		
		this.getProcessManager().closeDialog();
	}
	
	private final void openAssignDialog()
	{
		this.getProcessManager().getSession().startAuthentication();
		String userID = this.mobileIdField.getText();
		if (this.mobileIdPlaceholder.equals(userID))
			userID = null;
		this.getController().setAssignUserId(userID);
		this.showPage("DlgAssignSecSignID");
	}
	
	private final void showMobileIdHelp()
	{
		String helpText = this.getMessageText(93130040);
		this.getProcessManager().getSession().getTools().createTitledMessageDialog(this.getWindow(), "Nimbus ID", helpText).setVisible(true);
	}
	
	/* ###############
	 *  FocusListener:
	 */
	class MobileIdFocusListener implements FocusListener
	{
		public void focusGained(FocusEvent e)
		{
			if (CardLoginPanel.this.mobileIdPlaceholder.equals(CardLoginPanel.this.mobileIdField.getText()))
				CardLoginPanel.this.mobileIdField.setText(null);
			CardLoginPanel.this.mobileIdField.setForeground(Color.BLACK);
		}
		
		public void focusLost(FocusEvent e)
		{
			if (CardLoginPanel.this.mobileIdField.getText().isEmpty())
			{
				CardLoginPanel.this.mobileIdField.setText(CardLoginPanel.this.mobileIdPlaceholder);
				CardLoginPanel.this.mobileIdField.setForeground(Color.GRAY);
			}
		}
	}
	
	class SoftKeyPasswordFocusListener implements FocusListener
	{
		public void focusGained(FocusEvent e)
		{
			if ((CardLoginPanel.this.softKeyPlaceholder == null) || (CardLoginPanel.this.softKeyPlaceholder.equals(CardLoginPanel.this.softKeyPasswordField.getText())))
				CardLoginPanel.this.softKeyPasswordField.setText(null);
			CardLoginPanel.this.softKeyPasswordField.setEchoChar('*');
			CardLoginPanel.this.softKeyPasswordField.setForeground(Color.BLACK);
		}
		
		public void focusLost(FocusEvent e)
		{
			if (CardLoginPanel.this.softKeyPasswordField.getText().isEmpty())
			{
				CardLoginPanel.this.softKeyPasswordField.setText(CardLoginPanel.this.softKeyPlaceholder);
				CardLoginPanel.this.softKeyPasswordField.setEchoChar('\u0000');
				CardLoginPanel.this.softKeyPasswordField.setForeground(Color.GRAY);
			}
		}
	}
	
	class PinFocusListener implements FocusListener
	{
		public void focusGained(FocusEvent e)
		{
			if ((CardLoginPanel.this.pinPrompt == null) || (CardLoginPanel.this.pinPrompt.equals(CardLoginPanel.this.pinField.getText())))
				CardLoginPanel.this.pinField.setText(null);
			CardLoginPanel.this.pinField.setEchoChar('*');
			CardLoginPanel.this.pinField.setForeground(Color.BLACK);
		}
		
		public void focusLost(FocusEvent e)
		{
			if (CardLoginPanel.this.pinField.getText().isEmpty())
			{
				CardLoginPanel.this.pinField.setText(CardLoginPanel.this.pinPrompt);
				CardLoginPanel.this.pinField.setEchoChar('\u0000');
				CardLoginPanel.this.pinField.setForeground(Color.GRAY);
			}
		}
	}
	
	/* ###############
	 *  KeyListener:
	 */
	class EnterKeyListener extends KeyAdapter
	{
		@Override
		public void keyReleased(KeyEvent e)
		{
			if (e.getKeyChar() == KeyEvent.VK_ENTER)
			{
                //do the confirmation action here
            	CardLoginPanel.this.confirmSoftKeyPassword();
            }
			else
				super.keyReleased(e);
		}
	}
	
	/* ###############
	 *  Threads:
	 */
	/**
	 * Loads, tests, and shows the certificate.
	 */
	class CardLoginThread extends Thread
	{
		@Override
		public void run()
		{
			SeltaToSession session = CardLoginPanel.this.getController().getSession();
			
			// connect to smartcard reader:
			try
			{
				session.startLoginWithCard();
			}
			catch (IOException e2)
			{
				Log.exception(e2);
				String message = session.getMessage(93070017);
				Log.error(message + e2);
				session.getTools().createMessageDialog(
					CardLoginPanel.this.getWindow(),
					message + e2.getMessage()).setVisible(true);
				CardLoginPanel.this.getController().reportError(message);
				return;
			}
			catch (CardException c)
			{
				Log.exception(c);
				Log.error("initCryptoCardAdapter: " + c.toString());
				switch (c.getCode())
				{
					case 600 :
					{
						session.getTools().createMessageDialog(
							CardLoginPanel.this.getWindow(),
							session.getMessage(93070018)).setVisible(true);
						break;
					}
					case 601 :
					{
						session.getTools().createMessageDialog(
							CardLoginPanel.this.getWindow(),
							session.getMessage(93070019) + c.getMessage()).setVisible(true);
						break;
					}
					case 605 :
					{
						session.getTools().createMessageDialog(
							CardLoginPanel.this.getWindow(),
							session.getMessage(93070020)
							).setVisible(true);
						break;
					}
					case 606 :
					{
						session.getTools().createMessageDialog(
							CardLoginPanel.this.getWindow(),
							session.getMessage(93070021)
							).setVisible(true);
						break;
					}
					default :
					{
						session.getTools().createMessageDialog(
							CardLoginPanel.this.getWindow(),
							session.getMessage(93070022) + c).setVisible(true);
						break;
					}
				}
				return;
			}
			catch (Exception e2)
			{
				Log.exception(e2);
				Log.warn("Smart card reading error: " + e2);
				return;
			}
			
			// check if we have to set an auth PIN:
			try
			{
				CardHandle handle = session.getCard();
				if ((null != handle) && (handle instanceof ValidatedVerifiable))
				{
					boolean pinIsSet = true;
					try
					{
						pinIsSet = !((ValidatedVerifiable) handle).isTransportPinActive();
					}
					catch (Exception e)
					{
						Log.warn("Could not check wether the authentication transport PIN has been replaced with a user PIN already: " + e.getMessage());
						Log.exception(e);
					}
					if (!pinIsSet)
					{
						Log.warn("No authentication PIN has been set yet");
						Log.warn(session.getMessage(12000012));
						session.getTools().createMessageDialog(
								CardLoginPanel.this.getWindow(),
								session.getMessage(12000012)
							).setVisible(true);
						session.startAuthentication();
					}
				}
			}
			catch (Exception e2) 
			{
				// ignored: the PIN state cannot be determined
			}
			
			// load card certificate:
			CardLoginPanel.this.certLoaded = false;
			CardLoginPanel.this.refreshReaderInfo();
			CardLoginPanel.this.loadCardCertificate();
			CardLoginPanel.this.refreshPinState();
			if (CardLoginPanel.this.certLoaded)
				CardLoginPanel.this.loginWithPin();
		}
	}
	
	class AuthSessionStateThread extends Thread
	{
		@Override
		public void run()
		{
			SeltaToSession session = CardLoginPanel.this.getController().getSession();
			
			boolean keepWaitingForInput = true;
			boolean loggedIn = false;
			
			while (keepWaitingForInput)
			{
				try
				{
					sleep(500);
				}
				catch (InterruptedException e)
				{
					Log.warn("Interrupted while sleeping in AuthSessionStateUpdater: " + e.getMessage());
				}
				
				Log.debug("Asking NimbusRouter for the state of the Nimbus ID login session.");
				
				AuthSessionState getAuthSessionStateResponse = session.queryLoginState(true);
				if (null == getAuthSessionStateResponse)
				{
					keepWaitingForInput = false;
					Log.warn("getAuthSessionStateResponse is null.");
				}
				else
				{
					int state = getAuthSessionStateResponse.getState();
					switch (state)
					{
						case 8:{ Log.warn("Invalid auth session state.");keepWaitingForInput = false;break;}
						case 1:{ Log.info("Waiting for user to select his Nimbus ID in the NimbusApp on his phone.");break;}
						case 3:{ Log.info("User has been authenticated.");keepWaitingForInput = false;loggedIn = true;break;}
						case 4:{ Log.warn("The user has denied login for this session.");keepWaitingForInput = false;break;}
						case 6:{ Log.info("Session cancelled by this service.");keepWaitingForInput = false;break;}
						case 5:{ Log.info("The server suspended this session, because another authentication request was received while this session was still pending.");keepWaitingForInput = false;break;}
						case 7:{ Log.info("Waiting for user to select the correct icon in the NimbusApp on his phone.");break;}
						case 2:{ Log.warn("Session expired.");keepWaitingForInput = false;break;}
						default: { Log.warn("Unkown auth session state: " + state);keepWaitingForInput = false;}
					}
				}
			}
			
			if (loggedIn)
			{
				Log.info("Nimbus ID  \"" + CardLoginPanel.this.mobileIdLogin + "\" is authenticated.");
				System.exit(0);
			}
			else
			{
				Log.warn("Nimbus ID  \"" + CardLoginPanel.this.mobileIdLogin + "\" is NOT authenticated.");
			}
			
			
			CardLoginPanel.this.iconLabel.setIcon(null);
			CardLoginPanel.this.mobileIdLogin = null;
			CardLoginPanel.this.mobileIdField.setText(CardLoginPanel.this.mobileIdPlaceholder);
			CardLoginPanel.this.mobileIdField.setForeground(Color.GRAY);
			CardLoginPanel.this.setControlsEnabled(true);
		}
	}
	
	/* ###############
	 *  ActionListener:
	 */
	class ButtonActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ae)
		{
			CardLoginPanel.this.dispatchAction(ae.getSource());
		}
	}
}
