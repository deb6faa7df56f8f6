package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * An instance of this class is responsible for the verification of an XML
 * signature.
 */
public class XmlSignatureVerifier
		implements
		SignedDataInterface
{
	
	/**
	 * Represents a XML signature as a Xdocument.
	 */
	private XmlNode document;
	
	/**
	 * The different signature to be handled in this document.
	 */
	private XmlSignature signatures[];
	
	/**
	 * Helds key informations for more signatures.
	 */
	private KeyInfo keyInfos[];
	
	/**
	 * Shared by all signatures of the document. Its root is the document's root.
	 */
	private NodeCache nodeCache;
	
	private OcspCache ocspCache = new OcspCache();
	
	/**
	 * The index of the currently selected signature.
	 */
	private int currentIndex;
	
	// constructors ***********************************************************
	
	/**
	 * Constructor.
	 * 
	 * @param document The serialized XML document to be verified.
	 * @throws ParseException If the XML data is invalid.
	 */
	public XmlSignatureVerifier(final byte[] document) throws ParseException
	{
		this(XmlParser.parse(document));
	}
	
	/**
	 * This constructor gets a signed document and tries to find the first
	 * signature inside it.
	 * 
	 * @param document The signed document.
	 * @throws ParseException If anything fails in the signature parsing.
	 */
	public XmlSignatureVerifier(final Element document)
			throws ParseException
	{
		this(document, null);
	}
	
	/**
	 * This constructor parses an XML signature and stores it as an XDocument.
	 * 
	 * @param document This parameter can either be the signed document itself
	 *        or even the signature element which directly is the parameter.
	 * @param signatureXPath If not null, a single signature is created from the
	 *        given element and this expression. If null, the document is
	 *        naively traversed for signature nodes.
	 * @throws ParseException If anything fails in the signature parsing.
	 */
	public XmlSignatureVerifier(
			final Element document, final String signatureXPath)
			throws ParseException
	{
		// Without an XPath, the document is scanned for every Signature element. With one, only a
		// single signature is built.
		nodeCache = new NodeCache();
		nodeCache.setRoot(document.getDocument()); // set root node
		if (null == signatureXPath)
		{
			loadSignatures(document, false);
		}
		else
		{
			signatures = new XmlSignature[1];
			signatures[0] = new XmlSignature(document, signatureXPath, nodeCache, ocspCache);
			this.document = document;
		}
	}
	
	/**
	 * Fails when the document contains no signature. The signatures are sorted with DateComparator
	 * and stored in reverse order, so index 0 holds the last one after sorting.
	 */
	private final void loadSignatures(final Element document, final boolean useXpath)
			throws ParseException
	{
		// set signatures definitions
		final NodeSet sigNodes = findSignatureElements(document, useXpath);
		int sigNodeCount = sigNodes.size();
		
		if (sigNodeCount < 1)
		{
			throw new ParseException(
					"There are no signature nodes in this XML document.", 0);
		}
		
		// create XMLSignature objects for all signatures:
		final ArrayList sigs = new ArrayList();
		for (int i = 0; i < sigNodeCount; i++)
		{
			sigs.add(new XmlSignature((Element) sigNodes.get(i), nodeCache, ocspCache));
		}
		Collections.sort(sigs, new DateComparator());
		
		// keyInfos is sized to match but never filled here.
		keyInfos = new KeyInfo[sigNodeCount];
		signatures = new XmlSignature[sigNodeCount];
		{
			int counter = 0;
			int i = sigs.size() - 1;
			for (; i >= 0; i--)
			{
				signatures[counter++] = (XmlSignature) sigs.get(i);
			}
		}
		currentIndex = 0;
		
		// set document
		this.document = document;
	}
	
	/**
	 * Returns the Base64 encoded signature value at the
	 * specified index.
	 * 
	 * @param signatureIndex The signature to resolve.
	 * @return The Base64-encoded signature value.
	 * @throws ParseException If the signature value cannot be found.
	 */
	public byte[] getSignatureValue(final int signatureIndex) throws ParseException
	{
		return signatures[signatureIndex].getSignatureValue();
	}
	
	/**
	 * Returns the signature which is marked as the current one.
	 * 
	 * @return The currently selected signature.
	 */
	public XmlSignature getCurrentSignature()
	{
		return signatures[currentIndex];
	}
	
	/**
	 * This method finds the signature elements in an XML document. We let this
	 * method return a node set, because there can be several signatures in one
	 * single document.
	 * 
	 * @param document The document which contains one ore more signatures.
	 * @param useXPath Whether the signatures are selected by an XPath
	 *        expression instead of traversing the document.
	 * @return A node set containing the signature elements found in the
	 *         document.
	 * @throws ParseException If reading the signature using XPath fails.
	 */
	private final NodeSet findSignatureElements(final XmlNode document,
			final boolean useXPath) throws ParseException
	{
		NodeSet signatureNodes = null;
		if (useXPath)
		{
			// The selection uses local-name(), so Signature elements match under any prefix or
			// namespace.
			final String xPath = "/descendant-or-self::*[local-name()='Signature']";
			final OrExpr xPathExpr = XPathParser.parse(xPath);
			final NamespaceBindings namespaceContext =
					new NamespaceBindings();
			namespaceContext.addNamespace("dsig", "http://www.w3.org/2000/09/xmldsig#");
			namespaceContext.addNamespace("xades", "http://uri.etsi.org/01903/v1.3.2#");
			final EvalContext context = new EvalContext(document, 1, 1, null, namespaceContext);
			final Value result = xPathExpr.evaluate(context);
			
			if (result instanceof NodeSet)
			{
				signatureNodes = (NodeSet) result;
			}
			else
			{
				throw new ParseException(
						"The XPath \"" + xPath +
								"\" did not evaluate to a node set but " +
								"to type " + result.getClass().getName(), 0);
			}
		}
		else
		{
			final long start = System.currentTimeMillis();
			signatureNodes = new NodeSet();
			// Non-Element nodes fall back to the XPath search.
			if (document instanceof Element)
			{
				Log.info("Traversing xml document to find signatures. XPath "
						+ "/descendant-or-self::*[local-name()='Signature'] will not be executed.");
				collectSignatures((Element) document, signatureNodes);
				Log.debug("Traversing done in " + (System.currentTimeMillis() - start) + "ms.");
			}
			else
			{
				Log.info("Using XPath '"
						+ "/descendant-or-self::*[local-name()='Signature']' to find all signatures in xml document.");
				signatureNodes = findSignatureElements(document, true);
				Log.debug("Get signatures using XPath done in " + (System.currentTimeMillis() - start) + "ms.");
			}
		}
		return signatureNodes;
	}
	
	/**
	 * Finds the signatures in the given document. We skip text nodes and do not
	 * report whitespaces explicitly.
	 * 
	 * @param document The signed document.
	 * @param currentNodes Summarizes the signature nodes already found.
	 */
	private final void collectSignatures(
			final Element document, final NodeSet currentNodes)
	{
		if (document.getLocalName().equals("Signature"))
		{
			currentNodes.addUnique(document);
		}
		else
		{
			final ArrayList children = new ArrayList();
			for (final Iterator it = document.childIterator(); it.hasNext();)
			{
				final Object o = it.next();
				if (o instanceof Element)
				{
					children.add(o);
				}
			}
			for (final Iterator it = children.iterator(); it.hasNext();)
			{
				final Element e = (Element) it.next();
				if (e.getLocalName().equals("Signature"))
				{
					currentNodes.addUnique(e);
				}
				else
				{
					collectSignatures(e, currentNodes);
				}
			}
		}
	}
	
	// public methods *********************************************************
	
	/**
	 * This method verifies the signature at the given index.
	 * 
	 * @param currentIndex Is the index of the expected signature in the XML document.
	 * @param now The current time point.
	 * @param certValidator Not used for XML signatures.
	 * @param mustReferenceWholeDocument Indicates whether the signature must
	 *        reference the whole document, except the signature itself.
	 * @param shallThrowExceptionIfSignatureIsImplicitlyValid Not used for XML
	 *        signatures.
	 * @param crlUrisClosure Contains a vector, which is meant to be a
	 *        mutable return parameter. All URIs the signature validation may
	 *        need are added to this collection.
	 * @return True, if the signature is valid, e.g. the signature value can be
	 *         verified successfully, the keyInfo is valid and the signature's
	 *         references are correct.
	 * @throws IOException If an error occurs when checking the signature
	 *         beause of resources which shall be fetched by the signature
	 *         validation.
	 * @throws ParseException If an exception occures during signature
	 *         verification.
	 * @throws VerificationException If signature is invalid.
	 */
	public boolean verify(
			final int currentIndex,
			final Date now,
			final CertPathValidator certValidator,
			final boolean mustReferenceWholeDocument,
			final boolean shallThrowExceptionIfSignatureIsImplicitlyValid,
			final Vector crlUrisClosure)
			throws IOException, ParseException, VerificationException
	{
		// The index given here overrides currentIndex. certValidator and
		// shallThrowExceptionIfSignatureIsImplicitlyValid are not passed on.
		return signatures[currentIndex].verify(
				currentIndex, null, now, mustReferenceWholeDocument, crlUrisClosure);
	}
	
	public ExpirationDates getExpirationDates(final int currentIndex) throws ParseException
	{
		return signatures[currentIndex].getExpirationDates(currentIndex);
	}
	
	public int getSignatureCount()
	{
		return signatures.length;
	}
	
	/**
	 * Has no effect for XML signatures.
	 */
	public void addResourceResolver(final X509Cert resolver)
	{
	}
	
	public Date getSigningDate(final int signatureIndex)
	{
		return signatures[signatureIndex].getSigningTime();
	}
	
	public String getSignatureAlgorithm(final int currentIndex)
	{
		return signatures[currentIndex].getProductionPlace();
	}
	
	public String getCanonicalizationMethod(final int currentIndex)
	{
		return null;
	}
	
	public String getSignatureEncoding(final int currentIndex)
	{
		return null;
	}
	
	public String[] getReferenceUris(final int currentIndex)
	{
		try
		{
			// Any failure here is logged and turned into a null result.
			final X509Cert cert = getKeyInfo(currentIndex);
			return CmsSignedData.getSignerCertificateStrings(cert, getTransformNodes(
					cert, currentIndex));
		}
		catch (final Exception e)
		{
			Log.exception(e);
			return null;
		}
	}
	
	public String getSignatureAlgorithmUri(final int currentIndex)
	{
		return signatures[currentIndex].getClaimedRoles();
	}
	
	public Enumeration getTransformNodes(final X509Cert cert, final int currentIndex)
	{
		return signatures[currentIndex].getCertifiedRoles(cert);
	}
	
	/**
	 * Collects the CA certificates of all signatures. Duplicates are kept.
	 */
	public X509Cert[] getObjects()
	{
		final LinkedList objects = new LinkedList();
		for (final XmlSignature sig : signatures)
		{
			final X509Cert[] cas = sig.getCaCerts();
			if (null != cas)
			{
				objects.addAll(Arrays.asList(cas));
			}
		}
		return (X509Cert[]) objects.toArray(new X509Cert[objects.size()]);
	}
	
	public byte[] getFirstSignatureBytes()
	{
		return getSignatureBytes(0);
	}
	
	public byte[] getSignatureBytes(final int signatureIndex)
	{
		return signatures[signatureIndex].getToBeSignedData();
	}
	
	public byte[] getSignatureBytesForCanonical(final int signatureIndex)
			throws ParseException
	{
		return signatures[signatureIndex].getCanonicalSignatureValue();
	}
	
	public byte[] getSignatureValueBytes(final int signatureIndex)
			throws ParseException,
			IOException
	{
		return getSignatureValue(signatureIndex);
	}
	
	/**
	 * Always true, and ensureLoaded does nothing, because all signatures are parsed in the
	 * constructor.
	 */
	public boolean isValidated()
	{
		return true;
	}
	
	public void ensureLoaded() throws ParseException
	{
		// No need to load something in XML mode
	}
	
	public boolean getSignedInfoBytes(final int currentIndex)
	{
		return false;
	}
	
	public Date getTimestamp(final int currentIndex)
			throws ParseException
	{
		return null;
	}
	
	public CertificateHolder[] getReferences(final int currentIndex)
	{
		return signatures[currentIndex].getTimeStamps();
	}
	
	public CertificateHolder[] getManifests(final int currentIndex)
	{
		return null;
	}
	
	public CertificateHolder[] getKeyInfoElements(final int currentIndex)
	{
		return null;
	}
	
	public boolean checkSignatureAt(final int currentIndex, final int sigEl)
			throws ParseException
	{
		return false;
	}
	
	/**
	 * Not supported for XML signatures.
	 * 
	 * @return Always null.
	 * @throws ParseException Never thrown here.
	 */
	public byte[] processBytes(
			final int currentIndex, final byte[] inputName, final int outputName)
			throws ParseException
	{
		return null;
	}
	
	public byte[] canonicalize(final byte[] b)
	{
		return ocspCache.transform(b);
	}
	
	/**
	 * This method gets the X509 certificate of the sign creator.
	 * 
	 * @param currentIndex The index of the signature.
	 * @return The sign creator's X509 certificate.
	 * @throws ParseException If the certificate cannot be read.
	 */
	public X509Cert getKeyInfo(final int currentIndex) throws ParseException
	{
		return signatures[currentIndex].getSignerCert();
	}
	
	/**
	 * Delivers the signature algorithm as an object.
	 * 
	 * @param currentIndex The index of the signature.
	 * @return The information on the signature algorithm.
	 * @throws ParseException If the algorithm cannot be determined.
	 */
	public PublicKeyInfo getSignatureAlgorithmObject(final int currentIndex)
			throws ParseException
	{
		return signatures[currentIndex].getDigestAlgorithm();
	}
	
	/**
	 * Delivers a string representation of this class.
	 * 
	 * @return A serialized XML document corresponding to this signature.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		try
		{
			return document.toXml();
		}
		catch (final ParseException e)
		{
			Log.exception(e);
			return "Could not convert this signed XML element to a string: " + e;
		}
	}
	
	/**
	 * After clear(), every accessor that indexes signatures throws NullPointerException.
	 */
	public void clear()
	{
		if (document != null)
		{
			document.detach();
		}
		
		document = null;
		signatures = null;
	}
}
