/*
 * Reads a trust store zip held in memory into two lists: trusted CAs and trusted certificates,
 * each tagged with the folder it came from. The getters return new arrays built from those lists.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The trust store archive certStack.zip. Each trust center is a folder named by its id:
 * <pre>
 * &lt;caId&gt;/ca.properties   class=&lt;certificate class&gt;, optional authInfo=&lt;text&gt;
 * &lt;caId&gt;/*.cer, *.der, *.crt, *.pem   the trusted certificates (DER or PEM)
 * </pre>
 */
public class CertStackArchive {

   private final List<TrustedCa> cas = new ArrayList<TrustedCa>();
   private final List<TrustedCertEntry> certs = new ArrayList<TrustedCertEntry>();

   public CertStackArchive(byte[] zip) throws IOException {
      try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
         ZipEntry e;
         while (null != (e = in.getNextEntry())) {
            String name = e.getName();
            int slash = name.lastIndexOf('/');
            // Directories and entries with no slash or only a leading slash are skipped, so every
            // kept entry has a non-empty folder part.
            if (e.isDirectory() || slash < 1) {
               continue;
            }
            // The CA id is the whole folder path, so "a/b/x.cer" belongs to "a/b".
            String caId = name.substring(0, slash);
            // The file name is lower-cased, so "CA.PROPERTIES" and ".CER" match as well.
            String file = name.substring(slash + 1).toLowerCase();
            byte[] data = in.readAllBytes();
            if (file.equals("ca.properties")) {
               Properties p = new Properties();
               p.load(new StringReader(new String(data, StandardCharsets.UTF_8)));
               String cls = p.getProperty("class");
               // A missing class gives null. A class that is not a number throws
               // NumberFormatException out of the constructor.
               cas.add(new TrustedCa(caId, null == cls ? null : Long.valueOf(cls.trim()), p.getProperty("authInfo")));
            } else if (file.endsWith(".cer") || file.endsWith(".der") || file.endsWith(".crt") || file.endsWith(".pem")) {
               // Certificates are not parsed here. Files with any other extension are ignored.
               certs.add(new TrustedCertEntry(pemToDer(data), caId));
            }
         }
      }
   }

   /** PEM text to DER; DER data is returned as it is. */
   private static byte[] pemToDer(byte[] data) {
      String s = new String(data, StandardCharsets.ISO_8859_1);
      int begin = s.indexOf("-----BEGIN");
      if (begin < 0) {
         return data;
      }
      // Decoding starts on the line after BEGIN, and only the first block is read. The MIME
      // decoder skips line breaks. With no END line, substring throws
      // StringIndexOutOfBoundsException.
      int start = s.indexOf('\n', begin) + 1;
      int end = s.indexOf("-----END", start);
      return Base64.getMimeDecoder().decode(s.substring(start, end));
   }

   public TrustedCa[] getTrustedCas() {
      return cas.toArray(new TrustedCa[0]);
   }

   public TrustedCertEntry[] getTrustedCerts() {
      return certs.toArray(new TrustedCertEntry[0]);
   }
}
