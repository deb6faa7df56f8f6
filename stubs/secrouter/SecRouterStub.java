/*
 * STAND-IN for the SecRouter (the sign-in service in front of the web application), for tries of the
 * SecAuthenticator on this machine only. It is not part of the program and is built apart from it.
 * A small HTTPS server (JDK HttpsServer) that speaks the program's own SecRouterMessage codec:
 * - InitRequest: a random challenge (InitResponse); ChallengeResponseMessage: the signature is checked
 *   with the key of the certificate the InitRequest carried; SessionCookieMessage or ErrorMessage.
 * - SecSignIdLoginRequest: a SecSign ID session in state 1 (waiting) with a pass icon; the operator types
 *   3 (confirm), 4 (deny) or 6 (cancel) on the console; after 120 s it is expired (2).
 * - LoginStateRequest: the state; CancelLoginRequest and CancelNotification: acknowledged (code 1).
 * Every message received is printed.
 *
 * Build: javac -cp target/classes -d target/stubs stubs/secrouter/SecRouterStub.java
 * Run:   java -cp target/classes:target/stubs secrouter.SecRouterStub [port] [keystore.p12] [password]
 */
package secrouter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import seltato.AuthSession;
import seltato.AuthSessionState;
import seltato.CancelLoginRequest;
import seltato.ChallengeResponseMessage;
import seltato.ErrorMessage;
import seltato.InitRequest;
import seltato.InitResponse;
import seltato.LoginStateRequest;
import seltato.SecRouterMessage;
import seltato.SecSignIdLoginRequest;
import seltato.SessionCookieMessage;

public class SecRouterStub
  {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final int TIMEOUT_SECONDS = 120;

  /** Card / soft key logins by session ID: the certificate and the challenge. */
  private final Map<String, byte[][]> logins = new HashMap<>();
  /** SecSign ID sessions by session ID (which may be null): state and start time. */
  private final Map<String, long[]> idSessions = new HashMap<>();
  private String lastIdSession;

  public static void main(String[] args) throws Exception
    {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8443;
    String keyStore = (args.length > 1) ? args[1] : "stubs/secrouter/secrouter.p12";
    char[] password = ((args.length > 2) ? args[2] : "changeit").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try(InputStream in = new FileInputStream(keyStore))
      {
      ks.load(in, password);
      }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    SecRouterStub stub = new SecRouterStub();
    server.createContext("/~~~SecRouterMsg~~~", stub::handle);
    server.start();
    System.out.println("SecRouter stand-in on https://127.0.0.1:" + port + "/ ; type 3 (confirm), 4 (deny) or 6 (cancel) for a waiting SecSign ID login.");
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    for(String line; null != (line = console.readLine());)
      stub.operator(line.trim());
    }

  private synchronized void operator(String answer)
    {
    long[] session = idSessions.get(lastIdSession);
    if(null == session || 1 != session[0])
      System.out.println("No SecSign ID login is waiting.");
    else if(answer.equals("3") || answer.equals("4") || answer.equals("6"))
      {
      session[0] = Integer.parseInt(answer);
      System.out.println("SecSign ID session " + lastIdSession + " is now in state " + answer);
      }
    else
      System.out.println("Type 3 (confirm), 4 (deny) or 6 (cancel).");
    }

  private void handle(HttpExchange exchange) throws java.io.IOException
    {
    byte[] reply;
    try(InputStream in = exchange.getRequestBody())
      {
      SecRouterMessage msg = SecRouterMessage.parse(in.readAllBytes());
      System.out.println("Received " + msg);
      SecRouterMessage answer = answer(msg);
      System.out.println("Answer   " + answer);
      reply = answer.getPayload();
      }
    catch(Exception e)
      {
      System.out.println("Bad request: " + e);
      reply = new ErrorMessage(2, "Bad request: " + e.getMessage()).getPayload();
      }
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    exchange.sendResponseHeaders(200, reply.length);
    try(OutputStream out = exchange.getResponseBody())
      {
      out.write(reply);
      }
    }

  private synchronized SecRouterMessage answer(SecRouterMessage msg) throws Exception
    {
    if(msg instanceof InitRequest)
      {
      InitRequest init = (InitRequest) msg;
      String id = (null != init.getSessionId()) ? init.getSessionId() : UUID.randomUUID().toString();
      byte[] challenge = new byte[32];
      RANDOM.nextBytes(challenge);
      logins.put(id, new byte[][] { init.getCertificate(), challenge });
      return new InitResponse(challenge, id);
      }
    if(msg instanceof ChallengeResponseMessage)
      {
      ChallengeResponseMessage response = (ChallengeResponseMessage) msg;
      byte[][] login = logins.remove(response.getSessionId());
      if(null == login)
        return new ErrorMessage(3, "Unknown session " + response.getSessionId());
      if(!verify(login[0], login[1], response.getSignature()))
        return new ErrorMessage(4, "The signature of the challenge is not valid.");
      byte[] cookie = new byte[16];
      RANDOM.nextBytes(cookie);
      return new SessionCookieMessage("SRSESSION=" + HexFormat.of().formatHex(cookie));
      }
    if(msg instanceof SecSignIdLoginRequest)
      {
      lastIdSession = ((SecSignIdLoginRequest) msg).getSessionId();
      idSessions.put(lastIdSession, new long[] { 1, System.currentTimeMillis() });
      System.out.println("SecSign ID login waiting: type 3 (confirm), 4 (deny) or 6 (cancel).");
      return new AuthSession(passIcon(), TIMEOUT_SECONDS);
      }
    if(msg instanceof LoginStateRequest)
      {
      long[] session = idSessions.get(((LoginStateRequest) msg).getSessionId());
      if(null == session)
        return new AuthSessionState(8);
      if(1 == session[0] && System.currentTimeMillis() - session[1] > TIMEOUT_SECONDS * 1000L)
        session[0] = 2;
      return new AuthSessionState((int) session[0]);
      }
    if(msg instanceof CancelLoginRequest)
      {
      long[] session = idSessions.get(((CancelLoginRequest) msg).getSessionId());
      if(null != session && 1 == session[0])
        session[0] = 6;
      }
    return new ErrorMessage(1, "OK");
    }

  /** Check the signature (PKCS#1 v1.5 / ECDSA over the raw challenge) with the certificate's key. */
  private static boolean verify(byte[] certificate, byte[] challenge, byte[] signature)
    {
    try
      {
      X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(certificate));
      Signature check = Signature.getInstance("EC".equals(cert.getPublicKey().getAlgorithm()) ? "NONEwithECDSA" : "NONEwithRSA");
      check.initVerify(cert.getPublicKey());
      check.update(challenge);
      return check.verify(signature);
      }
    catch(Exception e)
      {
      System.out.println("Signature check failed: " + e);
      return false;
      }
    }

  /** A random-coloured square as the pass icon the user finds in the phone app. */
  private static byte[] passIcon() throws java.io.IOException
    {
    BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(RANDOM.nextInt(0x1000000)));
    g.fillRect(0, 0, 64, 64);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
    }
  }
