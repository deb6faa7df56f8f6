package seltato;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * A transform of an XMLDSig reference.
 */
public abstract class DsigTransform
{
   static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
   /**
    * The enveloped-signature URI lives in the XMLDSig namespace itself.
    */
   static final String ENVELOPED = DSIG + "enveloped-signature";
   static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
   static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
   static final String FILTER2 = "http://www.w3.org/2002/06/xmldsig-filter2";

   /** The prefix of the XMLDSig namespace. */
   protected final String prefix;
   private final String algorithm;

   protected DsigTransform( String algorithm, String prefix )
   {
      this.algorithm = algorithm;
      this.prefix = prefix;
   }

   /**
    * Creates the transform a Transform element describes.
    * @exception ParseException if the algorithm is not supported.
    */
   public static DsigTransform fromElement( Element transformTag, String dsigPrefix )
      throws ParseException
   {
      String uri = transformTag.getAttribute( "Algorithm" );
      // URIs are matched exactly. Any other variant, such as a WithComments form, falls through to
      // the unsupported error.
      if( ENVELOPED.equals( uri ) )
         return new EnvelopedSignatureTransform( dsigPrefix );
      if( C14N.equals( uri ) )
         return new C14nTransform( true, dsigPrefix );
      if( EXC_C14N.equals( uri ) )
         return new C14nTransform( false, dsigPrefix );
      if( FILTER2.equals( uri ) )
      {
         Element[] xpaths = transformTag.findChildren( null, "XPath" );
         // A null result from findChildren is treated as having no XPath children.
         if( null == xpaths )
            throw new ParseException( "XPath filter 2.0 transform without XPath", 0 );
         TransformFilter[] filters = new TransformFilter[xpaths.length];
         for( int i = 0;i < xpaths.length;i++ )
         {
            HashMap<String, String> namespaces = new HashMap<String, String>();
            for( Map.Entry<String, String> e : xpaths[i].getNamespaces().entrySet() )
               if( e.getKey().length() > 0 )
                  namespaces.put( e.getKey(), e.getValue() );
            String text = xpaths[i].getRawText();
            // An XPath with no text becomes an empty expression rather than null.
            filters[i] = new TransformFilter( xpaths[i].getAttribute( "Filter" ),
               null == text ? "" : text, namespaces );
         }
         return new FilterTransform( filters, dsigPrefix );
      }
      throw new ParseException( "Unsupported transform algorithm " + uri, 0 );
   }

   /**
    * Creates the Transform element of this transform.
    */
   public Element toElement()
   {
      // Uses the prefix given at creation, so the element matches the signature's own namespace
      // prefix.
      Element e = new Element( prefix, "Transform" );
      e.setAttribute( "Algorithm", algorithm );
      return e;
   }

   public String getAlgorithm()
   {
      return algorithm;
   }

   /**
    * The kind of transform: 0 for the enveloped signature transform, 1 for others.
    */
   public int getType()
   {
      // The enveloped signature transform overrides this to return 0.
      return 1;
   }

   /**
    * Transforms a node set of a document into a new node set.
    */
   public abstract NodeSet transform( Document root, NodeSet nodes, NodeCache cache )
      throws ParseException;
}
