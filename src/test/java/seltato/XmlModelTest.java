/*
 * Checks the project's XML model: XmlParser builds an Element tree whose canonical output from
 * encodeToString must equal the JDK's XML signature canonicalizers, mode 2 matching inclusive and
 * mode 3 exclusive canonicalization. Further tests edit a parsed tree, write it with writeTo and
 * parse it again, probe parser edge cases such as comments, line ends, CDATA, attribute quoting
 * and declared encodings, and read an XMP packet through XmpParser.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import org.junit.jupiter.api.Test;

class XmlModelTest
{
   /**
    * Mixes CR LF and lone CR line ends, a tab in an attribute, entity and character references, a
    * default namespace undone on e2, a prefix used only on an attribute, CDATA and a comment, all
    * of which canonicalization must handle exactly.
    */
   static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<doc xmlns=\"urn:a\" xmlns:b=\"urn:b\" xmlns:z=\"urn:z\" z:q=\"1\" a=\"x\ty\" b:c=\"&lt;&quot;&#65;&amp;\" attr2='say \"hi\"'>\r\n"
      + "  <e1   b:x=\"2\"  />\r\n"
      + "  <e2 xmlns=\"\">text &amp; &#x3c; &gt; \"q\" \r\n<![CDATA[cd <&> ]]></e2>\r\n"
      + "  <b:e3 xmlns:b=\"urn:b\" xmlns:c=\"urn:c\"><c:e4 xml:lang=\"en\"/></b:e3><!-- comm -->\n"
      + "<e5 xmlns:b=\"urn:b2\">t\rx</e5>\n</doc>\n";

   /**
    * Runs the JDK canonicalizer for the given method URI over the document's UTF-8 bytes and
    * returns the result as text; the INCLUSIVE and EXCLUSIVE constants name the forms without
    * comments.
    */
   static String jdkCanonical( String xml, String method ) throws Exception
   {
      CanonicalizationMethod cm = XMLSignatureFactory.getInstance( "DOM" )
         .newCanonicalizationMethod( method, (C14NMethodParameterSpec)null );
      OctetStreamData out = (OctetStreamData)cm.transform(
         new OctetStreamData( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) ), null );
      return new String( out.getOctetStream().readAllBytes(), StandardCharsets.UTF_8 );
   }

   @Test
   void canonicalFormsEqualTheJdkCanonicalizer() throws Exception
   {
      Element root = XmlParser.parse( DOC.getBytes( StandardCharsets.UTF_8 ) );
      assertEquals( jdkCanonical( DOC, CanonicalizationMethod.INCLUSIVE ),
         root.encodeToString( null, new HashMap<String, String>(), 2 ) );
      assertEquals( jdkCanonical( DOC, CanonicalizationMethod.EXCLUSIVE ),
         root.encodeToString( null, new HashMap<String, String>(), 3 ) );
      // A subtree: inclusive takes the namespaces in scope, exclusive only the used ones.
      Element e3 = root.findChildren( "b", "e3" )[0];
      // Inclusive declares at the subtree's top every namespace in scope, sorted, including urn:a
      // and urn:z that the subtree never uses; empty elements get end tags.
      assertEquals( "<b:e3 xmlns=\"urn:a\" xmlns:b=\"urn:b\" xmlns:c=\"urn:c\" xmlns:z=\"urn:z\">"
         + "<c:e4 xml:lang=\"en\"></c:e4></b:e3>", e3.encodeToString( null, new HashMap<String, String>(), 2 ) );
      // Exclusive moves xmlns:c down to c:e4, where it is first used.
      assertEquals( "<b:e3 xmlns:b=\"urn:b\"><c:e4 xmlns:c=\"urn:c\" xml:lang=\"en\"></c:e4></b:e3>",
         e3.encodeToString( null, new HashMap<String, String>(), 3 ) );
   }

   @Test
   void parseEditAndWrite() throws Exception
   {
      Element root = XmlParser.parse( DOC.getBytes( StandardCharsets.UTF_8 ) );
      assertEquals( "doc", root.getLocalName() );
      assertEquals( "urn:a", root.getNamespaceUri( null ) );
      // &lt;, &quot;, &#65; and &amp; decode to <, ", A and &.
      assertEquals( "<\"A&", root.getAttribute( "b:c" ) );
      Element e2 = root.getChild( null, "e2" );
      // The expected text has its references resolved and the CR LF as one newline.
      assertEquals( "text & < > \"q\" \n",
         StringUtil.unescape( ((XmlTextNode)e2.getChildren().get( 0 )).getText() ) );
      // CDATA stays a separate child node.
      assertTrue( e2.getChildren().get( 1 ) instanceof CDataNode );
      // A lone CR becomes a newline and keeps the character after it.
      assertEquals( "t\nx", root.getChild( null, "e5" ).getText() );

      Element added = new Element( "b", "new" );
      added.setAttribute( "k", "a&b" );
      // The round trip below shows that < and & in this text and in the attribute survive writing
      // and re-parsing.
      added.addText( new XmlTextNode( "1 < 2", true ) );
      root.addChild( added );
      // getChildren() is the live list, so removing from it removes e1 from the tree.
      root.getChildren().remove( root.getChild( null, "e1" ) );
      StringWriter w = new StringWriter();
      root.writeTo( w );
      Element again = XmlParser.parse( w.toString().getBytes( StandardCharsets.UTF_8 ) );
      assertNull( again.getChild( null, "e1" ) );
      Element n = again.getChild( "b", "new" );
      assertEquals( "a&b", n.getAttribute( "k" ) );
      assertEquals( "1 < 2", n.getRawText() );
      // The new element keeps prefix b, which still resolves through the root's declaration.
      assertEquals( "urn:b", n.getNamespaceUri( "b" ) );
      // A CDATA node's toString gives its content without the markers.
      assertEquals( "cd <&> ", again.getChild( null, "e2" ).getChildren().get( 1 ).toString() );
   }

   @Test
   void parserSlips() throws Exception
   {
      // A comment splits the text around it and is left out.
      Element a = XmlParser.parse( "<a>x<!-- c -->y<b/></a>".getBytes() );
      // The count is 3: text x, text y and element b.
      assertEquals( 3, a.getChildren().size() );
      // Canonical output joins the two texts and gives b an end tag.
      assertEquals( "<a>xy<b></b></a>", a.encodeToString( null, new HashMap<String, String>(), 2 ) );
      // An empty root element.
      assertEquals( "<doc a=\"1\"/>", XmlParser.parse( "<doc a='1'/>".getBytes() ).toXml() );
      // The content of an element with child elements.
      assertEquals( "<b>1</b>x", XmlParser.parse( "<a><b>1</b>x</a>".getBytes() ).toContentString() );
      // Text added to an empty element gets it an end tag.
      Element empty = XmlParser.parse( "<a/>".getBytes() );
      empty.addText( new XmlTextNode( "t" ) );
      assertEquals( "<a>t</a>", empty.toXml() );
      // A lone CR before a start tag keeps the character after it; CDATA without '>' loses its end.
      assertEquals( "t\nx", ((XmlTextNode)XmlParser.parse( "<a>t\rx<b/></a>".getBytes() ).getChildren().get( 0 )).getText() );
      assertEquals( "cd", XmlParser.parse( "<a><![CDATA[cd]]></a>".getBytes() ).getChildren().get( 0 ).toString() );
      // An unquoted attribute value is rejected.
      assertThrows( java.text.ParseException.class, () -> XmlParser.parse( "<a x=1></a>".getBytes() ) );
      // A CR LF in an attribute value is one line end, so one space.
      assertEquals( "line1 line2", XmlParser.parse( "<a b=\"line1\r\nline2\"/>".getBytes() ).getAttribute( "b" ) );
      // A declared encoding other than UTF-8 decodes the bytes again.
      assertEquals( "\u00e4", XmlParser.parse( "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00e4</a>"
         .getBytes( StandardCharsets.ISO_8859_1 ) ).getRawText() );
   }

   @Test
   void xmpPacket() throws Exception
   {
      String xmp = "<?xpacket begin=\"\ufeff\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n"
         + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
         + "<rdf:Description xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\" pdf:Producer=\"P &amp; Q\">"
         + "<dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">T\u00e4st</dc:title></rdf:Description></rdf:RDF>"
         + "</x:xmpmeta>\n<?xpacket end=\"w\"?>";
      // parseXmp returns the x:xmpmeta element, skipping the xpacket instructions around it.
      Element meta = XmpParser.parseXmp( xmp );
      Element desc = meta.getChild( "rdf", "RDF" ).getChild( "rdf", "Description" );
      // Attribute values are decoded, &amp; becoming &.
      assertEquals( "P & Q", desc.getAttribute( "pdf:Producer" ) );
      assertEquals( "T\u00e4st", desc.getChild( "dc", "title" ).getRawText() );
      // Without the closing packet instruction the rest is the element.
      assertEquals( "xmpmeta", XmpParser.parseXmp( xmp.substring( 0, xmp.lastIndexOf( "<?xpacket" ) ) ).getLocalName() );
   }
}
