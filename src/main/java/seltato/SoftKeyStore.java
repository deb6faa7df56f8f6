package seltato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one soft key in the user's data directory. The store file has four lines, each Base64:
 * certificate subject, source file path, key file bytes, certificate bytes (may be empty).
 */
public final class SoftKeyStore
  {
  /**
   * Group 1 is the block label and group 2 the Base64 body. The END label must repeat the BEGIN
   * label, and the body cannot contain '-'.
   */
  private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----([^-]*)-----END \\1-----");

  /**
   * The stored soft key; if none is stored, the first PEM file in pemDir matching the glob pattern
   * is imported into the store (and deleted if cleanup is set). Null if there is no key.
   * The path of the key's source file is added to outPaths.
   */
  public static SoftKeyImportResult autoImport(String pattern, String pemDir, String certSubject,
      String dataPath, boolean cleanup, LinkedList outPaths)
    {
    File store = new File(dataPath);
    try
      {
      // A stored key takes precedence, and pemDir is then not scanned.
      if(store.exists())
        {
        // The -1 limit keeps trailing empty fields. "s\np\nk\n\n" splits into five parts, so
        // lines[3] exists even when the certificate line is empty.
        String[] lines = new String(FileBytesReader.readFile(store), StandardCharsets.US_ASCII).split("\n", -1);
        Base64.Decoder dec = Base64.getDecoder();
        String subject = new String(dec.decode(lines[0].trim()), StandardCharsets.UTF_8);
        String source = new String(dec.decode(lines[1].trim()), StandardCharsets.UTF_8);
        // An empty certificate line decodes to zero bytes and is returned as null.
        byte[] cert = dec.decode(lines[3].trim());
        // save writes a null source path as an empty line, and this check skips it.
        if(!source.isEmpty())
          outPaths.add(source);
        return new SoftKeyImportResult(subject, dec.decode(lines[2].trim()), cert.length == 0 ? null : cert);
        }
      if(null == pattern || null == pemDir)
        return null;
      // pattern is a glob over the directory entries. DirectoryStream does not define their order.
      try(DirectoryStream<Path> files = Files.newDirectoryStream(new File(pemDir).toPath(), pattern))
        {
        for(Path file : files)
          {
          SoftKeyImportResult result = importPem(file, certSubject);
          // Files without a private key block are skipped.
          if(null == result)
            continue;
          // The key is saved before cleanup deletes the file, so a failed save leaves the file in
          // place.
          save(result.getKeyBytes(), result.getCertBytes(), result.getCertSubject(), file.toString(), dataPath);
          if(cleanup)
            Files.delete(file);
          outPaths.add(file.toString());
          Log.info("Imported the soft key " + file + " into " + dataPath);
          return result;
          }
        }
      }
    catch(Exception e)
      {
      // Every failure is logged and ends in null, the same as finding no key.
      Log.exceptionWithMessage(e, "Soft key import failed: " + e.getMessage());
      }
    return null;
    }

  /** A PEM file with a private key block (PKCS#8) and optionally a certificate block. */
  private static SoftKeyImportResult importPem(Path file, String certSubject) throws Exception
    {
    Matcher m = PEM.matcher(new String(Files.readAllBytes(file), StandardCharsets.US_ASCII));
    byte[] key = null, cert = null;
    while(m.find())
      {
      byte[] der = Base64.getMimeDecoder().decode(m.group(2));
      // Any label ending in "PRIVATE KEY" is taken, and the last such block wins. Only the first
      // certificate block is kept.
      if(m.group(1).endsWith("PRIVATE KEY"))
        key = der;
      else if(m.group(1).equals("CERTIFICATE") && null == cert)
        cert = der;
      }
    if(null == key)
      return null;
    String subject = certSubject;
    if(null != cert)
      subject = ((X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(cert))).getSubjectX500Principal().getName();
    // The subject comes from the certificate, else certSubject, else the file name.
    return new SoftKeyImportResult(null == subject ? file.getFileName().toString() : subject, key, cert);
    }

  /** Store the soft key, replacing a stored one. */
  public static void save(byte[] key, byte[] cert, String subject, String sourcePath, String dataPath) throws IOException
    {
    Base64.Encoder enc = Base64.getEncoder();
    String text = enc.encodeToString(utf8(subject)) + "\n" + enc.encodeToString(utf8(sourcePath)) + "\n"
      + enc.encodeToString(key) + "\n" + enc.encodeToString(null == cert ? new byte[0] : cert) + "\n";
    // Overwrites the whole store file, so at most one key is kept.
    FileBytesReader.writeFile(new File(dataPath), text.getBytes(StandardCharsets.US_ASCII));
    }

  private static byte[] utf8(String s)
    {
    return (null == s ? "" : s).getBytes(StandardCharsets.UTF_8);
    }
  }
