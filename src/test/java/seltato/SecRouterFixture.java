package seltato;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import welroren.secauthenticator.SecAuthenticator;

/**
 * For the login tests: a SecRouter on 127.0.0.1 (JDK HttpsServer, RSA key made by keytool) that
 * answers with the project's message classes, keys made by keytool, and sessions pointing at it.
 */
final class SecRouterFixture {

    static Path dir;
    static HttpsServer server;
    static String serverCert;
    static final List<SecRouterMessage> received = new CopyOnWriteArrayList<>();
    /** State of the SecSign ID session; when reply is set, it answers every message. */
    static volatile int idState;
    static volatile SecRouterMessage reply;
    static volatile boolean signatureValid;
    private static byte[] loginCert, challenge;

    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (0 != p.waitFor())
            throw new IllegalStateException(out);
    }

    /** A PKCS#12 file (password "secret") with a key pair and self-signed certificate for CN=cn. */
    static byte[] keyFile(String cn, String keyAlg, String... extra) throws Exception {
        if (null == dir)
            start();
        Path file = dir.resolve(cn.replace(' ', '_') + ".p12");
        String[] args = { "-genkeypair", "-alias", "k", "-keyalg", keyAlg, "-dname", "CN=" + cn, "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", "secret" };
        String[] all = new String[args.length + extra.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        keytool(all);
        return Files.readAllBytes(file);
    }

    static synchronized void start() throws Exception {
        if (null != server)
            return;
        dir = Files.createTempDirectory("secrouter");
        System.setProperty("user.home", dir.toString());
        // the SecRouter's certificate is issued by a test CA (ca.cer)
        keyFile("Test Root", "RSA", "-ext", "bc:c", "-ext", "KeyUsage=keyCertSign,cRLSign", "-validity", "3");
        keytool("-exportcert", "-alias", "k", "-keystore", "Test_Root.p12", "-storepass", "secret", "-file", "ca.cer");
        keyFile("127.0.0.1", "RSA", "-validity", "2");
        keytool("-certreq", "-alias", "k", "-keystore", "127.0.0.1.p12", "-storepass", "secret", "-file", "router.csr");
        keytool("-gencert", "-alias", "k", "-keystore", "Test_Root.p12", "-storepass", "secret", "-infile", "router.csr",
                "-outfile", "router.cer", "-ext", "san=ip:127.0.0.1", "-validity", "2");
        keytool("-importcert", "-alias", "ca", "-file", "ca.cer", "-keystore", "127.0.0.1.p12", "-storepass", "secret", "-noprompt");
        keytool("-importcert", "-alias", "k", "-file", "router.cer", "-keystore", "127.0.0.1.p12", "-storepass", "secret");
        serverCert = dir.resolve("router.cer").toString();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("127.0.0.1.p12").toFile())) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/~~~SecRouterMsg~~~", exchange -> {
            byte[] out;
            try (InputStream in = exchange.getRequestBody()) {
                SecRouterMessage msg = SecRouterMessage.parse(in.readAllBytes());
                received.add(msg);
                out = answer(msg).getPayload();
            } catch (Exception e) {
                out = new ErrorMessage(2, e.toString()).getPayload();
            }
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(out);
            }
        });
        server.start();
    }

    static synchronized SecRouterMessage answer(SecRouterMessage msg) throws Exception {
        if (null != reply)
            return reply;
        if (msg instanceof InitRequest) {
            loginCert = ((InitRequest) msg).getCertificate();
            challenge = new byte[32];
            new java.security.SecureRandom().nextBytes(challenge);
            String id = ((InitRequest) msg).getSessionId();
            return new InitResponse(challenge, null == id ? "assigned-1" : id);
        }
        if (msg instanceof ChallengeResponseMessage) {
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(loginCert));
            Signature s = Signature.getInstance("RSA".equals(c.getPublicKey().getAlgorithm()) ? "NONEwithRSA" : "NONEwithECDSA");
            s.initVerify(c.getPublicKey());
            s.update(challenge);
            signatureValid = s.verify(((ChallengeResponseMessage) msg).getSignature());
            return signatureValid ? new SessionCookieMessage("cookie-1") : new ErrorMessage(4, "bad signature");
        }
        if (msg instanceof SecSignIdLoginRequest) {
            idState = 1;
            return new AuthSession(Files.readAllBytes(Path.of("src/main/archive/gfx/symbolSoftkey.png")), 120);
        }
        if (msg instanceof LoginStateRequest)
            return new AuthSessionState(idState);
        return new ErrorMessage(1, "OK");
    }

    /** A session against this SecRouter trusting its certificate, with the given settings ("key=value"). */
    static SeltaToSession session(String sessionId, String... settings) throws Exception {
        start();
        received.clear();
        reply = null;
        signatureValid = false;
        idState = 0;
        Properties p = new Properties();
        p.setProperty("secrouter.port", "" + server.getAddress().getPort());
        p.setProperty("secrouter.trustedCertificate.0", serverCert);
        for (String s : settings)
            p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        return new SeltaToSession(new SecAuthenticator(), p, null, "SecAuthenticatorTest", new ResourceLoader(), sessionId, "/app");
    }
}
