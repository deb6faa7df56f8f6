/*
 * Tests the XPath engine: XPathParser turns an expression into a tree evaluated against an Element
 * tree from XmlParser. The eval helpers bind q and d to the document's namespaces, so the tests
 * show name tests matching by namespace URI rather than by the document's prefix p, and they
 * format a node-set as its size, a colon and the string value of its first node. Other tests cover
 * here(), XPathEvaluator.selectElement with its dsig prefix, and the offsets reported for syntax
 * errors.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

class XPathTest
{
   /**
    * Two p:a elements in urn:p, a c in the default namespace urn:d, and an e whose text holds
    * escaped angle brackets and double spaces.
    */
   static final String DOC = "<r xmlns:p=\"urn:p\"><p:a id=\"1\" n=\"5\">x<b>y</b></p:a>"
      + "<c xmlns=\"urn:d\"><d>2</d></c><p:a id=\"2\" n=\"7\">z</p:a><e>&lt;t&gt;  u  v</e></r>";

   static Element root() throws ParseException
   {
      return XmlParser.parse( DOC.getBytes( StandardCharsets.UTF_8 ) );
   }

   static String eval( Element context, String xpath, Node here ) throws ParseException
   {
      NamespaceBindings ns = new NamespaceBindings();
      ns.addNamespace( "q", "urn:p" );
      ns.addNamespace( "d", "urn:d" );
      Value v = XPathParser.parse( xpath ).evaluate( new EvalContext( context, 1, 1, here, ns ) );
      // E.g. //q:a gives "2:xy": two nodes, and the first one's string value joins its text x with
      // the y inside b.
      return v instanceof NodeSet ? ((NodeSet)v).size() + ":" + v.asString() : v.asString().toString();
   }

   static String eval( String xpath ) throws ParseException
   {
      return eval( root(), xpath, null );
   }

   @Test
   void axesAndPredicates() throws Exception
   {
      assertEquals( "2:xy", eval( "//q:a" ) );
      assertEquals( "1:z", eval( "/r/q:a[2]" ) );
      assertEquals( "1:z", eval( "/r/q:a[last()]" ) );
      assertEquals( "1:z", eval( "(//q:a)[2]" ) );
      assertEquals( "1:z", eval( "//q:a[@id='2']" ) );
      assertEquals( "2:1", eval( "//q:a/@id" ) );
      assertEquals( "1:y", eval( "//b/ancestor::q:a/descendant::b" ) );
      // The siblings after the first a are c, the second a and e, so three; the first, c, has
      // string value 2.
      assertEquals( "3:2", eval( "/r/q:a[1]/following-sibling::*" ) );
      assertEquals( "1:xy", eval( "//d:d/../preceding-sibling::q:a" ) );
      assertEquals( "1:2", eval( "//d:c/child::d:d" ) );
      // An unprefixed name means no namespace, and c is in urn:d, so nothing matches.
      assertEquals( "0:", eval( "//c" ) );
      // ancestor-or-self::*[2] counts upward from b and gives the first a; the union drops the
      // duplicate and keeps document order.
      assertEquals( "2:xy", eval( "//b/ancestor-or-self::*[2]/self::q:a | //q:a[2]" ) );
      assertEquals( "2:x", eval( "//q:a[1]/descendant-or-self::node()/text()" ) );
      // b has no following b, so only //b contributes.
      assertEquals( "1:y", eval( "/r/q:a/b/following::b | //b" ) );
      // preceding skips ancestors but includes the text x before b.
      assertEquals( "1:x", eval( "//b/preceding::text()" ) );
      // The document has no parent.
      assertEquals( "0:", eval( "/.." ) );
   }

   @Test
   void functionsComparisonsAndArithmetic() throws Exception
   {
      assertEquals( "2", eval( "count(//q:a)" ) );
      assertEquals( "a", eval( "local-name(//q:a)" ) );
      // name() keeps the document's prefix p, not the query's q.
      assertEquals( "p:a", eval( "name(//q:a)" ) );
      assertEquals( "urn:d", eval( "namespace-uri(//d:d)" ) );
      assertEquals( "true", eval( "starts-with(//e, '<t>') and contains(//e, 'u')" ) );
      assertEquals( "<t> u v", eval( "normalize-space(//e)" ) );
      assertEquals( "bcde", eval( "substring('abcdef', 2, 4)" ) );
      // 2.6 rounds to 3, so the result starts at c.
      assertEquals( "cdef", eval( "substring('abcdef', 2.6)" ) );
      // <t>, two spaces, u, two spaces and v make 3 + 2 + 1 + 2 + 1 = 9 characters.
      assertEquals( "9", eval( "string-length(//e)" ) );
      assertEquals( "false", eval( "not(true()) or boolean(//none)" ) );
      assertEquals( "12", eval( "number(//q:a[1]/@n) + //q:a[2]/@n" ) );
      assertEquals( "0.25", eval( "1 div 4" ) );
      assertEquals( "1", eval( "7 mod 3" ) );
      // -(3 - 5) is 2, and 2 * -2 is -4.
      assertEquals( "-4", eval( "-(3 - 5) * -2" ) );
      assertEquals( "Infinity", eval( "1 div 0" ) );
      // Node-set comparisons are existential and honour the operator.
      assertEquals( "true", eval( "//q:a/@n > 6" ) );
      assertEquals( "false", eval( "//q:a/@n > 7" ) );
      assertEquals( "true", eval( "//q:a/@id != '1'" ) );
      // //d:d - 1 is 1, which equals the id of the first a.
      assertEquals( "true", eval( "//q:a/@id = //d:d - 1" ) );
      // The @n values are 5 and 7, and 5 <= 5 holds.
      assertEquals( "true", eval( "//q:a/@n <= 5 and 2 >= 1 and 1 < 2" ) );
      // concat is not among the supported functions.
      assertThrows( ParseException.class, () -> eval( "concat('a', 'b')" ) );
   }

   @Test
   void hereAndContext() throws Exception
   {
      Element r = root();
      // b is in no namespace, hence null as the prefix.
      Element b = r.findChildren( "p", "a" )[0].getChild( null, "b" );
      // here() is the node given to the context; an absolute path leaves the context unchanged.
      assertEquals( "1:y", eval( r, "here()/../b", b ) );
      // With b as context, .. is the first a, already in /r/q:a, so the union still has two nodes.
      assertEquals( "2:xy", eval( b, "/r/q:a | ..", null ) );
      // Without a here node, here() is an error.
      assertThrows( ParseException.class, () -> eval( r, "here()", null ) );
   }

   @Test
   void selectElement() throws Exception
   {
      Element r = XmlParser.parse( ( "<doc><x><s:Signature xmlns:s=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"s1\"/></x>"
         + "<y xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><Signature Id=\"s2\"/></y></doc>" ).getBytes() );
      // dsig resolves to the XML signature namespace even though the document uses the prefix s.
      assertEquals( "s1", XPathEvaluator.selectElement( r, "/doc/x/dsig:Signature" ).getAttribute( "Id" ) );
      assertEquals( "s1", XPathEvaluator.selectElement( r, "x/s:Signature" ).getAttribute( "Id" ) );
      // Matching goes by URI, so the default-namespace y and Signature match dsig names.
      assertEquals( "s2", XPathEvaluator.selectElement( r, "//dsig:y/dsig:Signature" ).getAttribute( "Id" ) );
      assertNull( XPathEvaluator.selectElement( r, "/doc/z" ) );
      // A literal yields no element, so the result is null.
      assertNull( XPathEvaluator.selectElement( r, "'text'" ) );
   }

   @Test
   void syntaxErrorsGivePosition()
   {
      String[] bad = { "/r/q:a[", "1 + ", "/r/bad::a", "//a[@id='1'", "count(//a", "/r/a ! b", "'open" };
      // Offsets point at the end of input for unfinished expressions, at the axis name, at the
      // stray ! and at the start of the unclosed literal.
      int[] pos = { 7, 4, 3, 11, 9, 5, 0 };
      for( int i = 0;i < bad.length;i++ )
      {
         String xpath = bad[i];
         ParseException e = assertThrows( ParseException.class, () -> XPathParser.parse( xpath ), xpath );
         assertEquals( pos[i], e.getErrorOffset(), xpath );
      }
   }
}
