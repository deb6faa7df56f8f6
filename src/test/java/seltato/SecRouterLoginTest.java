package seltato;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Login at the SecRouter through SeltaToSession and its SessionHandler (no screen needed). */
class SecRouterLoginTest {

    @Test
    void softKeyLoginSignsTheChallengeAndGetsTheCookie() throws Exception {
        SeltaToSession session = SecRouterFixture.session("S-42");
        byte[] p12 = SecRouterFixture.keyFile("Soft User", "RSA");
        // The same session takes both attempts, so a refused password must leave it ready for the
        // next login.
        CardException wrong = assertThrows(CardException.class,
                () -> session.loginWithCertificate(new SoftKeyCredentials(p12, null), "wrong"));
        assertNotNull(wrong.getMessage());
        session.loginWithCertificate(new SoftKeyCredentials(p12, null), "secret");
        assertEquals("cookie-1", session.performLogin(null, false));
        // The fixture sets this flag once it has checked the challenge signature with the key
        // file's certificate.
        assertTrue(SecRouterFixture.signatureValid);
        // The first message the SecRouter receives is the InitRequest, carrying the session id
        // given to the fixture.
        InitRequest init = (InitRequest) SecRouterFixture.received.get(0);
        assertEquals("S-42", init.getSessionId());
    }

    @Test
    void unexpectedOrErrorRepliesEndTheLoginWithCardException() throws Exception {
        SeltaToSession session = SecRouterFixture.session(null);
        session.loginWithCertificate(new SoftKeyCredentials(SecRouterFixture.keyFile("Reply User", "RSA"), null), "secret");
        // Even an error reply with code 1 and the text "OK" is no success reply and ends the
        // login.
        SecRouterFixture.reply = new ErrorMessage(1, "OK");
        assertThrows(CardException.class, () -> session.performLogin(null, false));
        SecRouterFixture.reply = new ErrorMessage(5, "access denied");
        // The text of the error reply becomes the CardException's message.
        assertEquals("access denied", assertThrows(CardException.class, () -> session.performLogin(null, false)).getMessage());
    }

    @Test
    void onlyTheConfiguredSecRouterCertificateIsAccepted() throws Exception {
        SecRouterFixture.keyFile("Other Router", "RSA");
        SecRouterFixture.keytool("-exportcert", "-alias", "k", "-keystore", "Other_Router.p12", "-storepass", "secret", "-file", "other.cer");
        String other = SecRouterFixture.dir.resolve("other.cer").toString();
        // Trusting only another router's certificate must reject the SecRouter the fixture runs.
        SeltaToSession session = SecRouterFixture.session("S-1", "secrouter.trustedCertificate.0=" + other);
        assertThrows(CardException.class, () -> session.sendMessage(new LoginStateRequest("S-1", false, "/")));
        // no trusted certificate: the chain is checked against the trust centres in certStack.zip
        SeltaToSession noTrust = SecRouterFixture.session("S-1", "secrouter.trustedCertificate.0=");
        assertThrows(CardException.class, () -> noTrust.sendMessage(new LoginStateRequest("S-1", false, "/")));
        // Same setup as noTrust, but with an archive whose certStack.zip names the fixture's CA as
        // a trust centre, so the chain now passes.
        SeltaToSession caTrust = SecRouterFixture.session("S-1", "secrouter.trustedCertificate.0=");
        byte[] ca = java.nio.file.Files.readAllBytes(SecRouterFixture.dir.resolve("ca.cer"));
        // certStack.zip sits inside the archive as a zip of its own, with the CA's properties and
        // certificate under one directory.
        caTrust.setArchive(new JarArchive(zip("certStack.zip", zip("test/ca.properties", "class=1".getBytes(), "test/ca.cer", ca))));
        assertEquals(0, ((AuthSessionState) caTrust.sendMessage(new LoginStateRequest("S-1", false, "/"))).getState());
    }

    @Test
    void reportedErrorsAndCancelReachTheSecRouter() throws Exception {
        SeltaToSession session = SecRouterFixture.session("S-9");
        session.reportError("reader broken");
        session.cancelLogin();
        // Messages arrive in call order: the error report first, then the cancel with
        // unregistration set.
        assertEquals("CancelNotification[sessionId=S-9, unregistration=false, errorMessage=reader broken]", SecRouterFixture.received.get(0).toString());
        assertEquals("CancelNotification[sessionId=S-9, unregistration=true, errorMessage=null]", SecRouterFixture.received.get(1).toString());
        // A missing resource throws IOException rather than returning null.
        assertThrows(java.io.IOException.class, () -> session.readResource("missing.properties"));
    }

    @Test
    void encryptAndDecryptWithTheCardKey() throws Exception {
        SeltaToSession session = SecRouterFixture.session(null);
        session.loginWithCertificate(new SoftKeyCredentials(SecRouterFixture.keyFile("EC User", "EC", "-groupname", "secp256r1"), null), "secret");
        byte[] message = "the secret message".getBytes("UTF-8");
        byte[] encrypted = session.encryptMessage(message);
        assertArrayEquals(message, session.decryptMessage(encrypted, false));
    }

    @Test
    void pemSoftKeyIsImportedIntoTheStoreAndLogsIn() throws Exception {
        SeltaToSession session = SecRouterFixture.session(null);
        java.nio.file.Path pemDir = java.nio.file.Files.createDirectories(SecRouterFixture.dir.resolve("pem"));
        // Without openssl the test is skipped; the directory is made before the check either way.
        org.junit.jupiter.api.Assumptions.assumeTrue(new java.io.File("/usr/bin/openssl").canExecute(), "openssl needed");
        openssl(pemDir, "genpkey", "-algorithm", "RSA", "-aes-256-cbc", "-pass", "pass:secret", "-out", "k.pem");
        openssl(pemDir, "req", "-x509", "-key", "k.pem", "-passin", "pass:secret", "-out", "c.pem", "-subj", "/CN=Pem User", "-days", "10");
        java.nio.file.Files.write(pemDir.resolve("user.pem"), (java.nio.file.Files.readString(pemDir.resolve("k.pem"))
                + java.nio.file.Files.readString(pemDir.resolve("c.pem"))).getBytes());
        String store = SecRouterFixture.dir.resolve("store.base64").toString();
        java.util.LinkedList<String> paths = new java.util.LinkedList<>();
        // paths collects the files the import picked up.
        SoftKeyImportResult imported = SoftKeyStore.autoImport("user*.pem", pemDir.toString(), null, store, true, paths);
        assertEquals("CN=Pem User", imported.getCertSubject());
        // An imported PEM file is removed once it is in the store.
        assertFalse(java.nio.file.Files.exists(pemDir.resolve("user.pem")));
        // the next start reads the key from the store
        SoftKeyImportResult stored = SoftKeyStore.autoImport("user*.pem", pemDir.toString(), null, store, true, new java.util.LinkedList<>());
        // paths was filled by the first call with the full path of the imported file.
        assertEquals(paths.getFirst(), pemDir.resolve("user.pem").toString());
        session.loginWithCertificate(new SoftKeyCredentials(stored.getKeyBytes(), stored.getCertBytes()), "secret");
        assertEquals("cookie-1", session.performLogin(null, false));
    }

    static void openssl(java.nio.file.Path dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading the whole output before waitFor keeps the process from blocking on a full pipe;
        // the output is the failure message.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /**
     * Arguments come in name and data pairs; an odd count runs past the array's end.
     */
    static byte[] zip(Object... nameAndData) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
            for (int i = 0; i < nameAndData.length; i += 2) {
                out.putNextEntry(new java.util.zip.ZipEntry((String) nameAndData[i]));
                out.write((byte[]) nameAndData[i + 1]);
            }
        }
        return bytes.toByteArray();
    }
}
