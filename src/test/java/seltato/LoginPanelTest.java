/*
 * Drives the Swing login pages of a fixture-built session on a real display, clicking buttons and
 * reading private fields and message dialogs as a user would see them. Each test goes through
 * show, which creates a fresh session and controller, registers the page under test and displays
 * it; afterwards every window is disposed. Clicks are queued with invokeLater so that a modal
 * dialog they open cannot block the test thread. The test thread then polls with waitFor until a
 * dialog, a label text or a fixture flag shows the outcome. The fixture's static idState, received
 * list and signatureValid flag are how tests steer and observe the server side.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The login pages on a screen (Xvfb) against the test SecRouter. */
class LoginPanelTest {

    /**
     * Set by show. When a test calls show twice, these hold the second session and its controller.
     */
    SeltaToSession session;
    LoginController controller;

    @BeforeEach
    void screen() {
        // This is an assumption, not an assertion, so headless runs skip these tests instead of
        // failing them.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    }

    @AfterEach
    void close() throws Exception {
        // Runs on the event thread and disposes every window, including leftover dialogs, so the
        // next test's openDialog finds none of them.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    /**
     * Assertions compare against the formatter's text for an id rather than literal strings, so
     * they follow the message table.
     */
    static String text(int id) {
        return MessageFormatter.getMessage(id);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // Walks up the superclasses until one of them declares the field. If none does, c becomes
        // null after Object and the next getDeclaredFields call throws NullPointerException.
        Class<?> c = o.getClass();
        while (!java.util.Arrays.stream(c.getDeclaredFields()).anyMatch(x -> x.getName().equals(name)))
            c = c.getSuperclass();
        Field f = c.getDeclaredField(name);
        // Makes private fields readable. The unchecked cast returns the type the caller assigns
        // to, so a wrong type fails only at the caller's use.
        f.setAccessible(true);
        return (T) f.get(o);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check condition, String what) throws Exception {
        // The condition is checked before each 50 ms sleep, for up to 60 s. On timeout the failure
        // message lists every window, to show what was open instead.
        for (long end = System.currentTimeMillis() + 60000; !condition.holds(); Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end, () -> "timed out waiting for " + what + windows());
    }

    /**
     * Diagnostic text only: each window's class name and visibility, plus the title for dialogs.
     */
    static String windows() {
        String all = "";
        for (Window w : Window.getWindows())
            all += " [" + w.getClass().getSimpleName() + " " + w.isVisible() + (w instanceof java.awt.Dialog ? " " + ((java.awt.Dialog) w).getTitle() : "") + "]";
        return all;
    }

    static MessageDialog openDialog() {
        for (Window w : Window.getWindows())
            if (w instanceof MessageDialog && w.isVisible())
                return (MessageDialog) w;
        return null;
    }

    /** Wait for a message dialog, close it and return its text. */
    static String dialog() throws Exception {
        waitFor(() -> null != openDialog(), "a message dialog");
        MessageDialog d = openDialog();
        // Expects the dialog's content pane to be a JOptionPane; its message object is turned into
        // text with String.valueOf.
        String text = String.valueOf(((JOptionPane) d.getContentPane()).getMessage());
        // Hides the dialog on the event thread, then waits until it is invisible. Otherwise a
        // following dialog() call could find this same dialog again.
        SwingUtilities.invokeLater(() -> d.setVisible(false));
        waitFor(() -> !d.isVisible(), "the dialog to close");
        return text;
    }

    static String label(Object page, String name) throws Exception {
        return ((javax.swing.JLabel) field(page, name)).getText();
    }

    static void click(AbstractButton b) {
        // invokeLater, not invokeAndWait: the click may open a modal dialog, and waiting on it
        // would block the test thread until someone closed that dialog.
        SwingUtilities.invokeLater(b::doClick);
    }

    static void type(JTextField f, String s) throws Exception {
        // invokeAndWait, so the text is in place before a click queued afterwards runs.
        SwingUtilities.invokeAndWait(() -> {
            f.requestFocusInWindow();
            f.setText(s);
        });
    }

    /** Show a page of a new session; a stored soft key (PKCS#12) is imported when the page shows. */
    <T extends LoginDialogPanel> T show(T page, byte[] storedKey, String... settings) throws Exception {
        // The session id S-7 is what the cancel test expects to see in the notification.
        session = SecRouterFixture.session("S-7", settings);
        String store = session.getDataDir() + File.separator + "softwareKeyData.base64";
        // Deletes any key file left by an earlier test, so a page only finds the key passed in
        // here, if any.
        new File(store).delete();
        if (null != storedKey)
            SoftKeyStore.save(storedKey, null, "stored", "key.p12", store);
        controller = (LoginController) session.getProcessManager();
        // The page under test is registered as "page" and a CardLoginPanel under its own name, so
        // navigation between them has targets; both are added and shown on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            controller.addPage("page", page);
            controller.addPage("CardLoginPanel", new CardLoginPanel());
            controller.showPage("page");
        });
        return page;
    }

    @Test
    void softKeyLoginOnSecSignPage() throws Exception {
        SecSignLoginPanel page = show(new SecSignLoginPanel(), SecRouterFixture.keyFile("Key Holder", "RSA"));
        JTextField password = field(page, "softKeyPasswordField");
        AbstractButton ok = field(page, "softKeyOkButton");
        // Clicking OK with an empty password, then with a wrong password, each yields a different
        // message dialog; only the right password leads on to the status label.
        click(ok);
        assertEquals(text(93070042), dialog());
        type(password, "wrong");
        click(ok);
        assertEquals(text(10020105), dialog());
        type(password, "secret");
        click(ok);
        // Success is recognised by the status label matching the formatted message, with no
        // argument, that this test treats as the logged-in text.
        waitFor(() -> label(page, "softKeyStatusLabel").equals(MessageFormatter.format(93070034, (String) null)), "the logged-in text");
        assertTrue(SecRouterFixture.signatureValid);
    }

    /** Log in on the SecSign ID page with a stored soft key; returns the dialogs' texts until logged in or refused. */
    String softKeyLogin(byte[] key, String... settings) throws Exception {
        SecSignLoginPanel page = show(new SecSignLoginPanel(), key, settings);
        type(field(page, "softKeyPasswordField"), "secret");
        AbstractButton ok = field(page, "softKeyOkButton");
        click(ok);
        // Waits until the login has visibly started, so the loop below does not take the untouched
        // page for a refusal.
        waitFor(() -> !ok.isVisible() || null != openDialog(), "the login to start");
        String seen = "";
        // Polls for up to 20 s and appends each dialog's text with a "|" separator. It ends on the
        // logged-in label, or on "refused" once OK is visible again while certReady is false.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (null != openDialog())
                seen += dialog() + "|";
            else if (label(page, "softKeyStatusLabel").equals(MessageFormatter.format(93070034, (String) null)))
                return seen + "logged in";
            else if (ok.isVisible() && !(Boolean) field(page, "certReady"))
                return seen + "refused";
        }
        // The trailing marker shows up in the failing assertion's message, together with the
        // dialog texts seen so far.
        return seen + "timed out";
    }

    @Test
    void certificateChecksAtLogin() throws Exception {
        // expired a moment ago: refused (not counted as 0 days left)
        String expired = softKeyLogin(SecRouterFixture.keyFile("Expired", "RSA", "-startdate", "-1d", "-validity", "1"));
        assertTrue(expired.startsWith(text(93070025)) && expired.endsWith("refused"), expired);
        String soon = softKeyLogin(SecRouterFixture.keyFile("Soon", "RSA", "-validity", "5"));
        // A 5-day certificate is expected to be reported with 4 days left between the two message
        // parts, after which the login goes through.
        assertEquals(text(93070023) + " 4 " + text(93070024) + "|logged in", soon);
        // The key usage allows only key encipherment, so the login is refused unless the setting
        // passed to softKeyLogin below permits untrusted certificates.
        byte[] noSigning = SecRouterFixture.keyFile("Encipher Only", "RSA", "-ext", "KeyUsage=keyEncipherment");
        String untrusted = softKeyLogin(noSigning);
        assertTrue(untrusted.startsWith(text(93070015) + "Encipher Only" + text(93070016)) && untrusted.endsWith("refused"), untrusted);
        assertEquals("logged in", softKeyLogin(noSigning, "certificate.untrusted.allowed=true"));
    }

    @Test
    void secSignIdLoginConfirmedAndDenied() throws Exception {
        SecSignLoginPanel page = show(new SecSignLoginPanel(), null);
        AbstractButton login = field(page, "secSignLoginButton");
        type(field(page, "userIdField"), "alice");
        click(login);
        // Waiting on the ID shows as a pass icon with the login button hidden.
        waitFor(() -> null != ((javax.swing.JLabel) field(page, "passIconLabel")).getIcon() && !login.isVisible(), "the pass icon");
        // The test then waits for the icon to clear and the button to return; it treats this
        // outcome as the denial.
        SecRouterFixture.idState = 4;
        waitFor(() -> null == ((javax.swing.JLabel) field(page, "passIconLabel")).getIcon(), "the denial");
        // after a denial the user can try again with the button
        waitFor(() -> login.isVisible() && login.isEnabled(), "the SecSign ID button");
        type(field(page, "userIdField"), "alice");
        click(login);
        waitFor(() -> null != ((javax.swing.JLabel) field(page, "passIconLabel")).getIcon(), "the pass icon");
        SecRouterFixture.idState = 3;
        waitFor(() -> !((JPanel) field(page, "idPanel")).isVisible(), "the SecSign ID step to end");
        // After the confirmation the user ID is held both by the page and by the controller.
        assertEquals("alice", field(page, "authenticatedUserId"));
        assertEquals("alice", controller.getLastSecSignId());

        // A second show replaces session and controller; the card page runs the same ID flow and
        // waits for the denial outcome.
        CardLoginPanel card = show(new CardLoginPanel(), null);
        type(field(card, "mobileIdField"), "bob");
        click(field(card, "loginButton"));
        waitFor(() -> null != ((javax.swing.JLabel) field(card, "iconLabel")).getIcon(), "the pass icon");
        SecRouterFixture.idState = 4;
        waitFor(() -> null == ((javax.swing.JLabel) field(card, "iconLabel")).getIcon()
                && ((AbstractButton) field(card, "loginButton")).isVisible(), "the denial");
    }

    @Test
    void cancelTellsTheSecRouterAndClosesTheWindow() throws Exception {
        SecSignLoginPanel page = show(new SecSignLoginPanel(), null);
        Window window = session.getWindow();
        assertTrue(window.isShowing());
        click(field(page, "cancelButton"));
        waitFor(() -> !window.isDisplayable(), "the window to close");
        // The first message the fixture received must be a cancel notification for this session,
        // with unregistration set.
        assertTrue(SecRouterFixture.received.get(0).toString().startsWith("CancelNotification[sessionId=S-7, unregistration=true"));
    }

    @Test
    void assignPageAndBackButton() throws Exception {
        CardLoginPanel card = show(new CardLoginPanel(), null);
        SecSignLoginPanel assign = new SecSignLoginPanel();
        assign.setNextPage("page");
        // The assign page gets "page" as its next page and is registered under the name the card
        // page's assign button leads to.
        SwingUtilities.invokeAndWait(() -> controller.addPage("DlgAssignSecSignID", assign));
        type(field(card, "mobileIdField"), "carol");
        click(field(card, "assignButton"));
        waitFor(() -> assign.isShowing(), "the assign page");
        // The ID typed on the card page is carried over into the assign page's field.
        assertEquals("carol", ((JTextField) field(assign, "userIdField")).getText());
        click(field(assign, "backButton"));
        waitFor(() -> card.isShowing(), "the card page again");
    }

    @Test
    void loginErrorDialogClosesItself() throws Exception {
        show(new SecSignLoginPanel(), null);
        // completeLogin runs on its own thread, so the test thread stays free to poll for the
        // dialog it opens.
        new Thread(() -> controller.completeLogin(null)).start();
        waitFor(() -> null != openDialog(), "the login error dialog");
        MessageDialog d = openDialog();
        assertEquals("Anmeldefehler", d.getTitle());
        long shown = System.currentTimeMillis();
        waitFor(() -> !d.isVisible(), "the dialog to close itself");
        // The dialog must stay up for more than 9 s before it closes itself.
        assertTrue(System.currentTimeMillis() - shown > 9000);
    }

    @Test
    void softKeyLoginOnCardPage() throws Exception {
        CardLoginPanel page = show(new CardLoginPanel(), SecRouterFixture.keyFile("Card Page", "RSA"));
        type(field(page, "softKeyPasswordField"), "secret");
        click(field(page, "confirmPasswordButton"));
        // At least two messages must reach the fixture before its signature flag is checked.
        waitFor(() -> SecRouterFixture.received.size() >= 2, "the login at the SecRouter");
        waitFor(() -> SecRouterFixture.signatureValid, "a valid signature");
    }

    /** Type the PIN into the program's PIN dialog and confirm it. */
    static void enterPin(String pin) throws Exception {
        waitFor(() -> null != pinField(), "the PIN dialog");
        javax.swing.JPasswordField f = pinField();
        SwingUtilities.invokeAndWait(() -> f.setText(pin));
        // Posting the action event confirms the field as Enter would. It is queued later because
        // confirming may open further dialogs.
        SwingUtilities.invokeLater(f::postActionEvent);
    }

    static javax.swing.JPasswordField pinField() {
        for (Window w : Window.getWindows())
            if (w.isVisible() && w instanceof javax.swing.JDialog && !(w instanceof MessageDialog) && "PIN".equals(((javax.swing.JDialog) w).getTitle()))
                for (java.awt.Component c : ((java.awt.Container) ((javax.swing.JDialog) w).getContentPane().getComponent(0)).getComponents())
                    if (c instanceof javax.swing.JPasswordField)
                        return (javax.swing.JPasswordField) c;
        return null;
    }

    @Test
    void smartCardLoginWithPin() throws Exception {
        // Skipped unless a SoftHSM configuration and the token module are present.
        assumeTrue(null != System.getenv("SOFTHSM2_CONF") && new File(CardTokenTest.MODULE).isFile(), "softhsm2 and SOFTHSM2_CONF needed");
        // The token is created once and shared with CardTokenTest through its static fields.
        if (null == CardTokenTest.cardKey)
            CardTokenTest.makeToken();
        SecSignLoginPanel page = show(new SecSignLoginPanel(), null, "reader.0=card", "card.pkcs11.library=" + CardTokenTest.MODULE,
                "certificate.expiry.warningDays=0");
        // the token shows its certificate only after the PIN: reading the card asks for it
        click(field(page, "pinLoginButton"));
        // An empty PIN yields one message. A wrong PIN yields a dialog with its own title, then a
        // second dialog with a different message, before the right PIN is tried.
        enterPin("");
        assertEquals(text(93100017), dialog());
        enterPin("9999");
        waitFor(() -> null != openDialog(), "the wrong PIN message");
        assertEquals(text(12000001), openDialog().getTitle());
        dialog();
        assertEquals(text(93070014), dialog());
        click(field(page, "pinLoginButton"));
        enterPin("1234");
        waitFor(() -> label(page, "readerInfoLabel").equals(MessageFormatter.format(93070036, (String) null)), "the logged-in text");
        assertTrue(SecRouterFixture.signatureValid);
        session.startAuthentication();

        CardLoginPanel card = show(new CardLoginPanel(), null, "reader.0=card", "card.pkcs11.library=" + CardTokenTest.MODULE,
                "certificate.expiry.warningDays=0");
        click(field(card, "pinLoginButton"));
        enterPin("1234");
        waitFor(() -> SecRouterFixture.signatureValid, "the card login on the card page");
        session.startAuthentication();
    }

    @Test
    void cardReaderErrorsShowTheirMessages() throws Exception {
        SecSignLoginPanel noReader = show(new SecSignLoginPanel(), null);
        click(field(noReader, "pinLoginButton"));
        assertEquals(text(93070018), dialog());
        // A library path that does not exist must produce a dialog starting with its own message.
        SecSignLoginPanel noDriver = show(new SecSignLoginPanel(), null, "reader.0=card", "card.pkcs11.library=/nonexistent/pkcs11.so");
        click(field(noDriver, "pinLoginButton"));
        assertTrue(dialog().startsWith(text(93070019)));
    }
}
