/*
 * Tests creating and checking XML signatures. Once per class, keys() uses the openssl command line
 * to build a CA, an RSA and an EC signer certificate and an OCSP response in a temporary
 * directory, and loads them into static fields that every test reads. sign makes an enveloped
 * signature on DOC with the program's XmlSignature and a software key. verify checks a signature
 * with XmlSignatureVerifier, jdkVerify checks it with javax.xml.crypto, and jdkSign makes JDK
 * signatures for the program to check, so results are compared in both directions. All tests are
 * skipped when /usr/bin/openssl cannot be run.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.NodeList;

class XmlSignatureTest
{
   /**
    * The Item holds an escaped ampersand and a price that the tampering tests change. Every
    * signature is placed in the empty Parent element, inside the document it signs.
    */
   static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<inv:Invoice xmlns:inv=\"urn:inv\" no=\"42\">\n  <inv:Item price=\"10\">Tea &amp; cake</inv:Item>\n"
      + "  <inv:Parent/>\n</inv:Invoice>\n";

   /**
    * One directory is shared by the whole class, and openssl runs with it as working directory, so
    * every relative file name below resolves there.
    */
   @TempDir
   static Path dir;
   /**
    * Set once in keys() and only read afterwards; ca issued both signer certificates.
    */
   static X509Cert ca, rsaCert, ecCert;
   static X509Certificate rsaJdkCert;
   static PrivateKey rsaKey, ecKey;

   /**
    * Merging stderr into stdout puts openssl's messages into the assertion text on a non-zero
    * exit. Reading all output before waitFor keeps the child from blocking on a full pipe.
    */
   static void run( String... cmd ) throws Exception
   {
      Process p = new ProcessBuilder( cmd ).directory( dir.toFile() ).redirectErrorStream( true ).start();
      String out = new String( p.getInputStream().readAllBytes() );
      assertEquals( 0, p.waitFor(), out );
   }

   /**
    * The regex drops the BEGIN/END lines and all whitespace. The base64 that remains must be an
    * unencrypted PKCS#8 key, since it goes straight into a PKCS8EncodedKeySpec.
    */
   static PrivateKey key( String file, String alg ) throws Exception
   {
      String pem = Files.readString( dir.resolve( file ) ).replaceAll( "-----[A-Z ]+-----|\\s", "" );
      return KeyFactory.getInstance( alg ).generatePrivate(
         new PKCS8EncodedKeySpec( java.util.Base64.getDecoder().decode( pem ) ) );
   }

   static X509Cert cert( String file ) throws Exception
   {
      return new X509Cert( Files.readAllBytes( dir.resolve( file ) ) );
   }

   @BeforeAll
   static void keys() throws Exception
   {
      // In @BeforeAll, a failed assumption aborts every test of the class instead of failing them.
      Assumptions.assumeTrue( new File( "/usr/bin/openssl" ).canExecute(), "openssl missing" );
      // Uses -nodes so that the key files are unencrypted and key() can read them.
      run( "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
         "-subj", "/CN=Test CA", "-days", "2" );
      run( "openssl", "x509", "-in", "ca.pem", "-outform", "DER", "-out", "ca.der" );
      // Each pair holds a file prefix and a key spec. The ec entry has its own branch with a P-256
      // parameter, so only the rsa entry's spec is used.
      String[][] signers = { { "rsa", "rsa:2048" }, { "ec", "ec" } };
      for( String[] s : signers )
      {
         // The RSA subject's organisation contains an ampersand, a character that XML output must
         // escape.
         if( s[0].equals( "ec" ) )
            run( "openssl", "req", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes", "-keyout",
               "ec.key", "-out", "ec.csr", "-subj", "/CN=EC Signer" );
         else
            run( "openssl", "req", "-newkey", s[1], "-nodes", "-keyout", s[0] + ".key", "-out", s[0] + ".csr",
               "-subj", "/O=A & B/CN=RSA Signer" );
         // Serial 4660 for rsa and 4661 for ec. The tests look for exactly these values in
         // ds:X509SerialNumber.
         run( "openssl", "x509", "-req", "-in", s[0] + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key",
            "-set_serial", s[0].equals( "ec" ) ? "4661" : "4660", "-days", "2", "-outform", "DER", "-out", s[0] + ".der" );
      }
      // A PEM copy of the RSA certificate for the ocsp command.
      run( "openssl", "x509", "-inform", "DER", "-in", "rsa.der", "-out", "rsa.pem" );
      // The ocsp responder reads its certificate database from this index file, which is left
      // empty.
      Files.writeString( dir.resolve( "index.txt" ), "" );
      // Without a nonce, the request can be answered later from the saved file.
      run( "openssl", "ocsp", "-issuer", "ca.pem", "-cert", "rsa.pem", "-reqout", "req.der", "-no_nonce" );
      // The CA signs the OCSP response itself, valid for one day.
      run( "openssl", "ocsp", "-index", "index.txt", "-rsigner", "ca.pem", "-rkey", "ca.key", "-CA", "ca.pem",
         "-reqin", "req.der", "-respout", "resp.der", "-ndays", "1" );
      ca = cert( "ca.der" );
      rsaCert = cert( "rsa.der" );
      ecCert = cert( "ec.der" );
      // A JDK certificate object, needed for the X509Data that jdkSign puts in KeyInfo.
      rsaJdkCert = (X509Certificate)CertificateFactory.getInstance( "X.509" )
         .generateCertificate( new ByteArrayInputStream( Files.readAllBytes( dir.resolve( "rsa.der" ) ) ) );
      rsaKey = key( "rsa.key", "RSA" );
      ecKey = key( "ec.key", "EC" );
   }

   /** Signs the way CardEvent.signXml does, with a soft key in place of the card. */
   static byte[] sign( boolean ec, boolean xades, Date now ) throws Exception
   {
      Element document = XmlParser.parse( DOC.getBytes( StandardCharsets.UTF_8 ) );
      // Selecting by local-name() avoids binding the inv prefix for the XPath.
      Element parent = XPathEvaluator.selectElement( document, "/*/*[local-name()='Parent']" );
      PublicKeyInfo hashAlg = new Sha256();
      // The same generated id goes to the constructor and to addReference.
      String id = XmlSignature.generateId( "ref-id" );
      XmlSignature sig = new XmlSignature( "ds", null, id, hashAlg, false, ec ? "ecdsa" : "rsa", now, xades, false );
      parent.addChild( sig.getSignatureElement() );
      sig.addReference( "", id, "", hashAlg, true, null );
      X509Cert signer = ec ? ecCert : rsaCert;
      sig.addSigningCertificate( signer, ca );
      // The returned bytes are signed without further hashing. ECDSA takes them as they are, and
      // RSA gets them wrapped in a DigestInfo.
      byte[] hash = sig.getCanonicalSignedInfo( true );
      byte[] value;
      if( ec )
      {
         // P1363 format yields the raw r and s, 32 bytes each for P-256, instead of a DER
         // sequence.
         Signature s = Signature.getInstance( "NONEwithECDSAinP1363Format" );
         s.initSign( ecKey );
         s.update( hash );
         value = s.sign();
      }
      else
      {
         Signature s = Signature.getInstance( "NONEwithRSA" );
         s.initSign( rsaKey );
         // NONEwithRSA only pads its input, so the DigestInfo must be built here to get the same
         // value as SHA256withRSA.
         s.update( DigestInfoEncoder.encode( hash, hashAlg ) );
         value = s.sign();
      }
      sig.setSignature( value, signer, ca, null );
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      BufferedWriter w = new BufferedWriter( new OutputStreamWriter( out, StandardCharsets.UTF_8 ) );
      // The declaration lies outside the canonical form, so its CRLF does not affect the signed
      // content.
      w.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" );
      document.writeTo( w );
      // Closing flushes the buffered writer before the bytes are taken.
      w.close();
      return out.toByteArray();
   }

   static boolean verify( byte[] signed ) throws Exception
   {
      // Finds the signature by its place under Parent. The status Vector is filled but never read
      // here.
      XmlSignatureVerifier verifier = new XmlSignatureVerifier( XmlParser.parse( signed, null, false ),
         "/*/*[local-name()='Parent']/ds:Signature" );
      return verifier.getCurrentSignature().verify( 0, null, (Date)null, false, new Vector<StatusInfo>() );
   }

   static boolean jdkVerify( byte[] signed ) throws Exception
   {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Without namespace awareness, getElementsByTagNameNS would find no ds or xades elements.
      dbf.setNamespaceAware( true );
      org.w3c.dom.Document d = dbf.newDocumentBuilder().parse( new ByteArrayInputStream( signed ) );
      NodeList sigs = d.getElementsByTagNameNS( XMLSignature.XMLNS, "Signature" );
      // The key comes from the test's own certificate, not from KeyInfo: ECDSAKeyValue in the text
      // selects ecCert, and anything else selects rsaCert.
      X509Cert signer = signed.length > 0 && new String( signed, StandardCharsets.UTF_8 ).contains( "ECDSAKeyValue" ) ? ecCert : rsaCert;
      X509Certificate jdk = (X509Certificate)CertificateFactory.getInstance( "X.509" )
         .generateCertificate( new ByteArrayInputStream( signer.getEncoded() ) );
      DOMValidateContext ctx = new DOMValidateContext( jdk.getPublicKey(), sigs.item( 0 ) );
      // The JDK does not treat an Id attribute as an ID without a schema. Registering the first
      // SignedProperties lets its reference resolve.
      NodeList props = d.getElementsByTagNameNS( "http://uri.etsi.org/01903/v1.3.2#", "SignedProperties" );
      if( props.getLength() > 0 )
         ctx.setIdAttributeNS( (org.w3c.dom.Element)props.item( 0 ), null, "Id" );
      // validate checks the SignatureValue and the digest of each reference.
      return XMLSignatureFactory.getInstance( "DOM" ).unmarshalXMLSignature( ctx ).validate( ctx );
   }

   @Test
   void envelopedRsaAndEcdsaVerifyHereAndInTheJdk() throws Exception
   {
      for( boolean ec : new boolean[] { false, true } )
      {
         byte[] signed = sign( ec, false, new Date() );
         assertTrue( verify( signed ), "ec=" + ec );
         assertTrue( jdkVerify( signed ), "ec=" + ec );
         String text = new String( signed, StandardCharsets.UTF_8 );
         // X509IssuerSerial has the signer's serial and the issuer's name.
         assertTrue( text.contains( "<ds:X509SerialNumber>" + ( ec ? 4661 : 4660 ) + "</ds:X509SerialNumber>" ), text );
         // Only EC signatures declare the ecdsa namespace.
         assertEquals( ec, text.contains( "xmlns:ecdsa=\"http://www.w3.org/2001/04/xmldsig-more#\"" ) );
      }
   }

   @Test
   void xadesVerifiesAndIsInspected() throws Exception
   {
      // Drops milliseconds so that the time read back by getSigningTime can equal now exactly.
      Date now = new Date( ( System.currentTimeMillis() / 1000 ) * 1000 );
      for( boolean ec : new boolean[] { false, true } )
      {
         byte[] signed = sign( ec, true, now );
         assertTrue( verify( signed ), "ec=" + ec );
         assertTrue( jdkVerify( signed ), "ec=" + ec );
         XmlSignatureVerifier verifier = new XmlSignatureVerifier( signed );
         XmlSignature sig = verifier.getCurrentSignature();
         assertEquals( now, sig.getSigningTime() );
         assertArrayEquals( ( ec ? ecCert : rsaCert ).getEncoded(), sig.getSignerCert().getEncoded() );
         // The CA is the only other certificate returned.
         assertEquals( 1, sig.getCaCerts().length );
         String text = new String( signed, StandardCharsets.UTF_8 );
         assertTrue( text.contains( "<xades:CertDigest>" ) && text.contains( "<xades:IssuerSerial>" ), text );
         // KeyInfo's and the SigningCertificate's issuer serial both name the signer's cert.
         assertEquals( 2, text.split( "<ds:X509SerialNumber>" + ( ec ? 4661 : 4660 ) + "<" ).length - 1, text );
      }
   }

   @Test
   void embeddedOcspResponseIsAssignedToItsCertificate() throws Exception
   {
      byte[] response = Files.readAllBytes( dir.resolve( "resp.der" ) );
      // The UnsignedProperties go just before the closing QualifyingProperties. They lie outside
      // the signed content, so the verify below still succeeds.
      String signed = new String( sign( false, true, new Date() ), StandardCharsets.UTF_8 ).replace(
         "</xades:QualifyingProperties>", "<xades:UnsignedProperties><xades:UnsignedSignatureProperties>"
            + "<xades:RevocationValues><xades:OCSPValues><xades:EncapsulatedOCSPValue>"
            + java.util.Base64.getEncoder().encodeToString( response ) + "</xades:EncapsulatedOCSPValue>"
            + "</xades:OCSPValues></xades:RevocationValues></xades:UnsignedSignatureProperties>"
            + "</xades:UnsignedProperties></xades:QualifyingProperties>" );
      XmlSignatureVerifier verifier = new XmlSignatureVerifier( signed.getBytes( StandardCharsets.UTF_8 ) );
      assertTrue( verifier.getCurrentSignature().verify( 0, null, (Date)null, false, null ) );
      // The embedded response is matched to the RSA signer's certificate, and none is matched to
      // the CA.
      assertArrayEquals( response, verifier.canonicalize( rsaCert.getEncoded() ) );
      assertNull( verifier.canonicalize( ca.getEncoded() ) );
   }

   @Test
   void changedContentFails() throws Exception
   {
      String signed = new String( sign( false, true, new Date() ), StandardCharsets.UTF_8 );
      // The untouched document must pass first, so the failures below come from the edits alone.
      assertTrue( verify( signed.getBytes( StandardCharsets.UTF_8 ) ) );
      String[] changes = { signed.replace( "Tea &amp; cake", "Tea &amp; cakes" ),
         signed.replace( "price=\"10\"", "price=\"1\"" ),
         signed.replaceFirst( "<xades:SigningTime>....", "<xades:SigningTime>1999" ) };
      for( String changed : changes )
      {
         // Makes sure each pattern matched, so the document really changed.
         assertNotEquals( signed, changed );
         assertFalse( verify( changed.getBytes( StandardCharsets.UTF_8 ) ) );
         assertFalse( jdkVerify( changed.getBytes( StandardCharsets.UTF_8 ) ) );
      }
      // A reference whose transforms leave nothing fails the first verify, and a second one too.
      XmlSignature empty = new XmlSignatureVerifier( XmlParser.parse( jdkSign( DigestMethod.SHA256, "/" ), null, false ),
         "/*/*[local-name()='Parent']/ds:Signature" ).getCurrentSignature();
      assertThrows( java.text.ParseException.class, () -> empty.verify( 0, null, (Date)null, false, null ) );
      assertFalse( empty.verify( 0, null, (Date)null, false, null ) );
   }

   /** Signs DOC with the JDK, leaving the elements that the XPath selects out of the signed content. */
   static byte[] jdkSign( String digest, String subtract ) throws Exception
   {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware( true );
      org.w3c.dom.Document d = dbf.newDocumentBuilder().parse(
         new ByteArrayInputStream( DOC.getBytes( StandardCharsets.UTF_8 ) ) );
      XMLSignatureFactory f = XMLSignatureFactory.getInstance( "DOM" );
      // The URI "" covers the whole document. The enveloped transform drops the Signature, the
      // XPath filter drops the selected subtrees, and inclusive C14N serialises what is left.
      Reference ref = f.newReference( "", f.newDigestMethod( digest, null ),
         java.util.List.of( f.newTransform( Transform.ENVELOPED, (TransformParameterSpec)null ),
            f.newTransform( Transform.XPATH2, new XPathFilter2ParameterSpec( java.util.List.of( new XPathType(
               subtract, XPathType.Filter.SUBTRACT ) ) ) ),
            f.newTransform( CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec)null ) ), null, null );
      SignedInfo si = f.newSignedInfo( f.newCanonicalizationMethod( CanonicalizationMethod.EXCLUSIVE,
         (C14NMethodParameterSpec)null ), f.newSignatureMethod( SignatureMethod.RSA_SHA256, null ),
         Collections.singletonList( ref ) );
      KeyInfoFactory kif = f.getKeyInfoFactory();
      javax.xml.crypto.dsig.keyinfo.KeyInfo ki = kif.newKeyInfo( Collections.singletonList(
         kif.newX509Data( Collections.singletonList( rsaJdkCert ) ) ) );
      // The signature becomes a child of Parent, where verify looks for it.
      DOMSignContext ctx = new DOMSignContext( rsaKey, d.getDocumentElement().getElementsByTagNameNS( "urn:inv", "Parent" ).item( 0 ) );
      // The ds prefix makes the ds:Signature step in verify's XPath match.
      ctx.setDefaultNamespacePrefix( "ds" );
      f.newXMLSignature( si, ki ).sign( ctx );
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // An identity transform writes the DOM out as bytes.
      TransformerFactory.newInstance().newTransformer().transform( new DOMSource( d ), new StreamResult( out ) );
      return out.toByteArray();
   }

   /** SHA-512 digest values are longer than a line, so the JDK wraps them. */
   @ParameterizedTest
   @ValueSource( strings = { DigestMethod.SHA256, DigestMethod.SHA512 } )
   void jdkSignatureVerifiesHere( String digest ) throws Exception
   {
      // The Item is filtered out of the signed content.
      byte[] signed = jdkSign( digest, "//*[local-name()='Item']" );
      assertTrue( verify( signed ) );
      String text = new String( signed, StandardCharsets.UTF_8 );
      // The root's no attribute is still signed, so changing it must fail.
      assertFalse( verify( text.replace( "no=\"42\"", "no=\"43\"" ).getBytes( StandardCharsets.UTF_8 ) ) );
      // The XPath filter leaves the Item out of the signed content.
      assertTrue( verify( text.replace( "Tea", "Coffee" ).getBytes( StandardCharsets.UTF_8 ) ) );
   }
}
