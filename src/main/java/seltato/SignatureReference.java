package seltato;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * An instance of this class represents a references to content which is
 * involved in an XML signature. Possibly this reference is used to point to
 * content external to the signature element and to perform some transformations
 * on this content.
 */
public class SignatureReference
{
	
	/**
	 * The reference tag which this object is wrapping.
	 */
	private Element referenceElement;
	
	/**
	 * The URI which points to the referenced element.
	 */
	private String uri;
	
	/**
	 * The element which is referenced by the URI.
	 */
	private XmlNode referenceNode;
	
	/**
	 * The transforms to be executed on the referenced content.
	 */
	private DsigTransform[] transforms;
	
	/**
	 * Tells whether the referenced content is canonicalized inclusively rather than exclusively.
	 */
	private boolean inclusive;
	
	/**
	 * The message digest which was used to create the
	 * digest value of the referenced content.
	 */
	private PublicKeyInfo digestMethod;
	
	/**
	 * The digest value of the referenced content.
	 */
	private byte[] digestValue;
	
	// constructors ***********************************************************
	
	/**
	 * Constructor which processed the given reference tag.
	 * 
	 * @param refTag The reference tag of te signature.
	 * @param namespacePrefix The signature element's namespace prefix.
	 * @param knownElements The elements which have an ID in the signature.
	 * @throws ParseException If parsing the referencing tags fails.
	 */
	public SignatureReference(
			final Element refTag, final String namespacePrefix, final Map knownElements)
			throws ParseException
	{
		this.referenceElement = refTag;
		
		// get URI and Id
		this.uri = refTag.getAttribute("URI");
		// Fails when the URI attribute is missing, or when it does not resolve to a known element.
		this.referenceNode = resolveUri(uri, knownElements, refTag.getDocument());
		
		// Handle transformations
		// use descending transformations if available
		Boolean localInclusive = null;
		try
		{
			final Element transformsTag = refTag.getChild(namespacePrefix, "Transforms");
			if (transformsTag != null) // transforms are optional
			{
				// parse transformations
				final Element[] transformTags = transformsTag.findChildren(namespacePrefix, "Transform");
				if (null == transformTags)
				{
					throw new ParseException(
							"No transform children found in transforms " + transformsTag, 0);
				}
				transforms = new DsigTransform[transformTags.length];
				for (int i = 0; i < transformTags.length; i++)
				{
					transforms[i] = DsigTransform.fromElement(transformTags[i], namespacePrefix);
					if (transforms[i] instanceof C14nTransform)
					{
						if (null != localInclusive)
						{
							throw new ParseException(
									"Duplicate canonicalization method.", 0);
						}
						localInclusive = new Boolean(((C14nTransform) transforms[i]).isInclusive());
					}
				}
			}
		}
		catch (final ParseException e)
		{
			Log.exception(e);
			// Any ParseException raised inside this block is logged and rethrown with a prefix.
			// The cause is not chained.
			throw new ParseException(
					"Could not get Transforms from DSig Reference: " + e.getMessage(), 0);
		}
		if (null == localInclusive)
		{
			localInclusive = new Boolean(true);
		}
		this.inclusive = localInclusive.booleanValue();
		
		// get digest method
		try
		{
			final Element digestMethodTag = refTag.getChild(namespacePrefix, "DigestMethod");
			if (null == digestMethodTag)
			{
				throw new ParseException(
						"No digest method found in reference node " + refTag, 0);
			}
			final String digestAlgorithmUri = digestMethodTag.getAttribute("Algorithm");
			
			if (digestAlgorithmUri == null)
			{
				throw new ParseException(
						"Algorithm attribute missing in digest method node " + digestMethodTag, 0);
			}
			// The algorithm URI is mapped to a digest method here. HashAlgorithms decides what
			// happens with an unknown URI.
			digestMethod = HashAlgorithms.fromUri(digestAlgorithmUri);
		}
		catch (final ParseException e)
		{
			Log.exception(e);
			throw new ParseException(
					"Could not get digest method from DSig Reference: " +
							e.getMessage(), 0);
		}
		
		// get digest value
		try
		{
			final Element digestValueTag = refTag.getChild(namespacePrefix, "DigestValue");
			if (null == digestValueTag)
			{
				throw new ParseException(
						"No digest value found in reference node " + refTag, 0);
			}
			final XmlTextNode digestTextNode = digestValueTag.getTextNode();
			if (digestTextNode == null)
			{
				throw new ParseException(
						"Text node missing in digest value node " + digestValueTag, 0);
			}
			// The text is decoded as the SignatureValue's: character references and line breaks allowed.
			this.digestValue = XmlSignature.decodeBase64(digestTextNode.getText());
		}
		catch (final ParseException e)
		{
			Log.exception(e);
			throw new ParseException(
					"Could not get digest value from DSig Reference: " + e.getMessage(), 0);
		}
		
	}
	
	/**
	 * Constructor for the reference to an XMLElement with ID id, for an element
	 * in particular it sets up the reference tag in preparation for
	 * generation.
	 * 
	 * @param rootNode The root of the XML document we are gonna modify.
	 * @param referenceId The ID of the reference.
	 * @param referenceUri The URI of the reference.
	 * @param referenceType The reference type.
	 * @param namespacePrefix The signature element's namespace prefix.
	 * @param digestMethod The digest method with which the reference is hashed.
	 * @param withEnvelopedSignature <ul>
	 *        <li>is true if an enveloped signature transform shall be included
	 *        in the reference's transformation chain, and</li>
	 *        <li>false else.</li>
	 *        </ul>
	 * @param transforms The transformations to be performed in this reference.
	 * @param inclusive The setting of the closing canonicalization
	 *        transform.
	 * @param knownElements The elements which have an ID in the signature.
	 * @throws ParseException If resolving the uri fails.
	 */
	public SignatureReference(
			final Document rootNode,
			final String referenceId,
			final String referenceUri,
			final String referenceType,
			final String namespacePrefix,
			final PublicKeyInfo digestMethod,
			final boolean withEnvelopedSignature,
			final SetOperation transforms[],
			final boolean inclusive,
			final Map knownElements)
			throws ParseException
	{
		
		this.digestMethod = digestMethod;
		this.uri = referenceUri;
		this.inclusive = inclusive;
		// Resolving the URI first means an unresolvable URI fails before any element is built.
		this.referenceNode = resolveUri(uri, knownElements, rootNode);
		
		// Init reference
		referenceElement = new Element(namespacePrefix, "Reference");
		referenceElement.setAttribute("URI", referenceUri);
		referenceElement.setAttribute("Id", referenceId);
		referenceElement.setAttribute("Type", referenceType);
		
		// Init transformations
		final LinkedList trfs = new LinkedList();
		// Init transformations as given by the user first:
		if (withEnvelopedSignature)
		{
			// we add an enveloped signature transform (mandatory in case
			// of an enveloped signature)
			trfs.add(new EnvelopedSignatureTransform(namespacePrefix));
		}
		if (null != transforms)
		{
			final TransformFilter[] manualTransforms = new TransformFilter[transforms.length];
			for (int i = 0; i < transforms.length; i++)
			{
				final NameValue[] children = transforms[i].getChildren();
				// A transform with no children gets a null map, not an empty one.
				final int localCount = null == children ? 0 : children.length;
				final HashMap namespaces = localCount > 0
						? new HashMap()
						: null;
				for (int j = 0; j < localCount; j++)
				{
					namespaces.put(children[j].getName(), children[j].getValue());
				}
				
				manualTransforms[i] = new TransformFilter(
						transforms[i].getOperationName(), transforms[i].getName(), namespaces);
			}
			
			trfs.add(new FilterTransform(manualTransforms, namespacePrefix));
		}
		trfs.add(new C14nTransform(inclusive, namespacePrefix));
		
		// convert trfs with transforms in array
		this.transforms = (DsigTransform[]) trfs.toArray(new DsigTransform[trfs.size()]);
		
		// init transforms tag
		final Element transformsTag = new Element(namespacePrefix, "Transforms");
		for (int i = 0; i < this.transforms.length; i++)
		{
			transformsTag.addChild(this.transforms[i].toElement());
		}
		referenceElement.addChild(transformsTag);
		
		// init digest method tag with digest algorithm URI as attribute value
		final Element digestMethodTag = new Element(namespacePrefix, "DigestMethod");
		// No DigestValue child is added here. setDigestValue adds it later, and it can do so only
		// once.
		digestMethodTag.setAttribute("Algorithm", digestMethod.getXmlId());
		referenceElement.addChild(digestMethodTag);
	}
	
	/**
	 * Tries to find the node pointed to by the reference.
	 * 
	 * @param refUri The uri to resolve.
	 * @param knownNodes The elements with Id attributes.
	 * @param root The document's root element.
	 * @return The referenced element.
	 * @throws ParseException If the URL cannot be converted to a node.
	 */
	private final XmlNode resolveUri(
			final String refUri, final Map knownNodes, final Document root)
			throws ParseException
	{
		// An empty URI means the whole document. Anything else must start with "#" and is looked
		// up by ID in knownNodes.
		XmlNode node = null;
		String uriValue = refUri;
		if (null == uriValue)
		{
			throw new ParseException("Reference URI not found in SignedInfo", 0);
		}
		if ("".equals(uriValue))
		{
			node = root;
		}
		else
		{
			if (uriValue.startsWith("#"))
			{
				uriValue = uriValue.substring(1);
			}
			else
			{
				throw new ParseException(
						"Reference URI does not start with # " + uriValue, 0);
			}
			
			if (uriValue.startsWith("xpointer"))
			{
				// For an xpointer URI, the leading "xpointer" and the layers of delimiters are
				// stripped by position, down to the id of "(id('a'))". Shorter values are looked up
				// as they are.
				uriValue = uriValue.substring(8).trim();
				// handle quotes
				if (uriValue.length() >= 8)
				{
					uriValue = uriValue.substring(1, uriValue.length() - 1).trim();
					
					if (uriValue.startsWith("id"))
					{
						uriValue = uriValue.substring(2).trim();
						uriValue = uriValue.substring(1, uriValue.length() - 1).trim();
					}
					uriValue = uriValue.substring(1, uriValue.length() - 1).trim();
					
				}
			}
			// The value is cast to Element, so any non-Element value in knownNodes throws
			// ClassCastException.
			node = (Element) knownNodes.get(uriValue);
		}
		if (null == node)
		{
			throw new ParseException(
					"Referenced URI cannot be found: \"" + uriValue + "\"", 0);
		}
		return node;
	}
	
	/**
	 * Compares this reference object to another object of similar type for
	 * equality. A reference X is equal to another reference Y, if their URIs
	 * are the same, i.e. they point to the same node. Transforms etc. are not
	 * considered.
	 * 
	 * @param other The reference to compare this reference object with.
	 * @return If two references may be considered equal.
	 */
	@Override
	public boolean equals(final Object other)
	{
		if (other == null)
		{
			return false;
		}
		if (other instanceof SignatureReference)
		{
			return getUri().equals(((SignatureReference) other).getUri());
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * The hash code of the URI, as equal references have equal URIs.
	 */
	@Override
	public int hashCode()
	{
		return getUri().hashCode();
	}
	
	// public getters *********************************************************
	
	/**
	 * Delivers an XML element which represents this reference object.
	 * 
	 * @return The reference node.
	 */
	public Element getElement()
	{
		return referenceElement;
	}
	
	/**
	 * Delivers the URI which resolves to the Id of an XML element.
	 * 
	 * @return The reference's URI.
	 */
	public String getUri()
	{
		return uri;
	}
	
	/**
	 * Checks whether the referenced content is canonicalized inclusively rather
	 * than exclusively.
	 * 
	 * @return Whether inclusive C14N is used.
	 * @throws ParseException If the C14N status cannot be determined.
	 */
	public boolean isInclusiveC14n() throws ParseException
	{
		return inclusive;
	}
	
	/**
	 * Delivers the digest method used for the referenced content.
	 * 
	 * @return The digest method.
	 */
	public PublicKeyInfo getDigestMethod()
	{
		return digestMethod;
	}
	
	/**
	 * Gets the digest value as included in this reference.
	 * 
	 * @return An hashed attest of the referenced content.
	 */
	public byte[] getDigestValue()
	{
		return digestValue;
	}
	
	// public setters *********************************************************
	
	/**
	 * Sets the digest value for this reference, i.e. it adds this digest value
	 * to the reference element of the current XDocument which is associated
	 * with this reference.
	 * 
	 * @param digestValue The hash value of the referenced content.
	 * @throws ParseException If a digest value has already been set.
	 */
	public void setDigestValue(final byte[] digestValue)
			throws ParseException
	{
		// Exactly one digest may be set. A reference parsed from XML already holds one, so this
		// call always fails for it.
		if (null != this.digestValue)
		{
			throw new ParseException(
					"A digest was set already in this XML-DSig reference.", 0);
		}
		
		this.digestValue = digestValue;
		final Element digestValueTag = new Element(referenceElement.getPrefix(), "DigestValue");
		try
		{
			digestValueTag.addText(new XmlTextNode(
					new String(Base64Codec.encode(digestValue, false), "UTF-8")));
		}
		catch (final UnsupportedEncodingException e)
		{
			throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
		}
		referenceElement.addChild(digestValueTag);
	}
	
	// transformations ********************************************************
	
	/**
	 * This method takes a document and dereferences the URI of this reference.
	 * Therefore this method performs also some transforms on the referenced
	 * content, for instance, signature-specific transforms.
	 * 
	 * @return A node set containing all nodes of the dereferenced result.
	 * @throws ParseException To indicate several errors which prevent the
	 *         dereferencing of a signed information.
	 */
	public NodeSet dereference() throws ParseException
	{
		return dereferenceWith(null, null);
	}
	
	/**
	 * This method takes a document and dereferences the URI of this reference.
	 * Therefore this method performs also some transforms on the referenced
	 * content, for instance, signature-specific transforms.
	 * 
	 * @param sigElement The signature element. Some transforms need access to
	 *        the signature element itself, e.g. the enveloped signature
	 *        transform. Hence, a signature element must exist already
	 *        (i.e. a signature must already be running) when calling this
	 *        method.
	 * @param cache The context to use for executing transfoms.
	 * @return A node set containing all nodes of the dereferenced result.
	 * @throws ParseException To indicate several errors which prevent the
	 *         dereferencing of a signed information.
	 */
	public NodeSet dereferenceWith(
			final Element sigElement,
			final NodeCache cache)
			throws ParseException
	{
		// referenceNode is set by both constructors, so only getDocument() can yield null here.
		final Document rootNode = referenceNode.getDocument();
		if (null == rootNode)
		{
			throw new ParseException(
					"Cannot transform, because rootNode is null.", 0);
		}
		
		NodeSet nodes = null;
		// The document's depth-first node list is shared through the cache only when the whole
		// document is referenced.
		if (referenceNode == rootNode && null != cache)
		{
			nodes = cache.get("DepthFirstList");
		}
		if (null == nodes)
		{
			nodes = referenceNode.getAllDescendants();
		}
		
		if (referenceNode != rootNode)
		{
			// For a subtree, the referenced node is prepended because the list does not include
			// the node itself.
			nodes.insert(0, referenceNode);
		}
		else if (null != cache)
		{
			// update the context with the list of nodes
			cache.put("DepthFirstList", nodes);
			cache.setRoot(rootNode);
		}
		if (null != transforms)
		{
			for (int i = 0; i < transforms.length; i++)
			{
				if (null == transforms[i])
				{
					continue;
				}
				final long c = System.currentTimeMillis();
				Log.debug("Executing transform " + transforms[i].getAlgorithm());
				// Type 0 is handled as an enveloped signature transform, which also needs the
				// signature element. A null sigElement is passed through as given.
				if (transforms[i].getType() == 0)
				{
					// the enveloped signature transform needs the signature element
					nodes = ((EnvelopedSignatureTransform) transforms[i]).transformWithSignature(
							rootNode, sigElement, nodes, cache);
				}
				else
				{
					nodes = transforms[i].transform(rootNode, nodes, cache);
				}
				Log.debug("Done in "
						+ (System.currentTimeMillis() - c)
						+ "ms.");
			}
		}
		return nodes;
	}
	
	// public methods *********************************************************
	
	/**
	 * Creates a string that represents the reference tag.
	 * 
	 * @return An XML representation of the reference tag.
	 */
	@Override
	public String toString()
	{
		try
		{
			return referenceElement.encodeToString(null, new HashMap(), 2);
		}
		catch (final ParseException e)
		{
			Log.exception(e);
			return "Could not encode the reference: " + e;
		}
	}
}
