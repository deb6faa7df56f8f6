package seltato;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Handles XML signatures (XMLDSig), optionally with XAdES 1.3.2 qualifying properties:
 * signing time, signing certificate, signature production place, claimed and certified roles,
 * signature time stamps, CA certificates and OCSP responses.
 * Whitespace around Base64 encoded signature or certificate values is stripped before decoding
 * if the plain decoding fails.
 */
public class XmlSignature {

    /** The certificate which signs the document */
    private X509Cert signerCert;
    /** The X509SubjectName element found in an X509Data below KeyInfo, if any */
    private Element subjectName;
    /** The Signature element */
    private Element signatureElement;

    /** Caches the signature algorithm */
    private SignatureAlgorithm cachedAlgorithm;

    /** Digest of signing cert, parsed from XAdES */
    private byte[] signingCertDigest = null;
    /** Hash alg for digest of signing cert, parsed from XAdES */
    private PublicKeyInfo signingCertHashAlg = null;
    /** Signing time, parsed from XAdES */
    private Date signingTime;
    /** Signature production place, parsed from XAdES */
    private String productionPlace;
    /** String-ified claimed roles, parsed from XAdES */
    private String claimedRoles;
    /** Attribute certificates of the certified roles, parsed from XAdES */
    private AttributeCertificate[] certifiedRoles;
    /** Certificates found in the KeyInfo and in the XAdES certificate values */
    private Set<X509Cert> caCerts = Collections.synchronizedSet(new HashSet<X509Cert>());
    /** The signature time stamps found in the XAdES, or null if there are none */
    private CertificateHolder[] timeStamps;

    /** Caches the depth first node list of the document */
    private NodeCache cache;
    /** Caches OCSP responses in XAdES to their certificate target */
    private OcspCache responseAssigner = new OcspCache();
    /** The SignedInfo element */
    private Element signedInfoElement;
    /** As found or to be added, the <I>entire</I> QualifyingProperties element of the XAdES signature */
    private Element qualifyingProperties;
    /** The SignatureValue element */
    private Element signatureValueElement;
    /** The raw signature bytes */
    private byte[] signatureValue;
    /** Cached references inside the SignedInfo element */
    private ArrayList<SignatureReference> references;
    /** A map of all element nodes with an id attribute, by id */
    private HashMap<String, Element> idMap;
    /** The namespace prefix of the XMLDSig namespace (usually "dsig") */
    private String dsigPrefix;
    /** The namespace prefix of the XAdES namespace (usually "xades") */
    private String xadesPrefix = "xades";
    /** The namespace prefix to use in creating new elements for ECDSA keys, usually "ecdsa" */
    private String ecdsaPrefix = "ecdsa";
    /** The namespace prefix to use in creating new dsig-xpath filter2 elements, usually "dsig-xpath" */
    private String filterPrefix = "dsig-xpath";

    /** The canonicalized data of all references, collected during verification */
    private byte[] toBeSignedData;
    /** Encoding used for writing the canonical form */
    private String encoding = "UTF-8";
    /** Signature and references verification results */
    private Vector<StatusInfo> verificationResults;
    /** Signature verification result */
    private boolean signatureValid;
    /** Signature references verification result */
    private boolean referencesValid;
    /** Error message from parsing, reported by verify() */
    private String errorMessage = null;

    private XmlSignature(NodeCache nodeCache, OcspCache responseAssigner) {
        cache = nodeCache;
        this.responseAssigner = responseAssigner;
    }

    /**
     * Creates a new XmlSignature to be verified, selecting the <CODE>Signature</CODE> element
     * by an XPath below the given context element.
     * @param contextNode    the element to search for the <CODE>Signature</CODE> element
     * @param xpath          the XPath selecting the <CODE>Signature</CODE> element
     * @param nodeCache      caches the depth first node list of the document
     * @param responseAssigner      caches OCSP responses in XAdES RevocationValues to their certificate target
     */
    public XmlSignature(Element contextNode, String xpath, NodeCache nodeCache, OcspCache responseAssigner)
    throws ParseException {
        this(nodeCache, responseAssigner);

        // Find the Signature Element in the context element
        signatureElement= XPathEvaluator.selectElement(contextNode, xpath);

        if (null == signatureElement)
            throw new ParseException ("The XPath \"" + xpath + "\" did not select any element node.", 0);

        parseSignature (signatureElement);
    }

    /** Creates a new XmlSignature to be verified based on the Element to parse.
     * @param signatureNode    the Element to parse
     * @param nodeCache        caches the depth first node list of the document
     * @param responseAssigner      caches OCSP responses in XAdES to their certificate target
     */
    public XmlSignature(Element signatureNode, NodeCache nodeCache, OcspCache responseAssigner)
    throws ParseException {
        this(nodeCache, responseAssigner);

        signatureElement= signatureNode;

        parseSignature (signatureNode);
    }

    /**
     * Creates a new XML signature to be signed, optionally with XAdES 1.3.2 qualifying properties.
     *
     * @param nsPrefix             the namespace prefix for the dsig namespace, null for "dsig"
     * @param signatureID          the desired signature ID, null to generate one
     * @param objectID             the object reference ID used in the DataObjectFormat
     * @param digestHashAlgorithm  the XML signature hash algorithm
     * @param isRsaPss             for RSA keys, whether PSS padding should be used
     * @param keyType              "RSA" for RSA keys, anything else for ECDSA keys
     * @param sigDateTimeUtc       the signing time, used if <CODE>withSignedProperties</CODE> is true
     * @param withSignedProperties if true, includes the XAdES <CODE>QualifyingProperties</CODE>
     * @param v2OfXadesSigningCertificate whether to create a SigningCertificateV2 or a SigningCertificate
     */
    public XmlSignature (
        String nsPrefix,
        String signatureID, String objectID,
        PublicKeyInfo digestHashAlgorithm, boolean isRsaPss,
        String keyType,
        Date sigDateTimeUtc,
        boolean withSignedProperties, boolean v2OfXadesSigningCertificate
    ) {
        this (null, null);

        if (nsPrefix == null) dsigPrefix = "dsig";
        else                  dsigPrefix = nsPrefix;

        signedInfoElement= new Element (dsigPrefix, "SignedInfo");

        Element canonicalizationMethod= new Element (dsigPrefix, "CanonicalizationMethod");
        // Signing always uses exclusive canonicalization, which getCanonicalSignedInfo reads back
        // from this element.
        canonicalizationMethod.setAttribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
        signedInfoElement.addChild (canonicalizationMethod);

        Element signatureMethod= new Element (dsigPrefix, "SignatureMethod");
        // Any key type other than "rsa", ignoring case, is written as ECDSA.
        signatureMethod.setAttribute (
            "Algorithm",
            keyType.equalsIgnoreCase("rsa")?
                (
                isRsaPss?
                digestHashAlgorithm.getRsaMgf1XmlId():
                digestHashAlgorithm.getRsaXmlId()
                ):
                digestHashAlgorithm.getEcdsaXmlId()
        );
        signedInfoElement.addChild (signatureMethod);

        String signatureIDLoc;

        if (signatureID != null)
            signatureIDLoc= signatureID;
        else
            signatureIDLoc= generateId ("XmlDSig");

        // The Signature Id is also the Target of the QualifyingProperties, so it is fixed before
        // they are built.
        if (withSignedProperties)
            qualifyingProperties= buildQualifyingProperties (
                signatureIDLoc, objectID,
                sigDateTimeUtc, v2OfXadesSigningCertificate
            );

        signatureElement = new Element (dsigPrefix, "Signature");

        signatureElement.declareNamespace (
            "xsi",
            "http://www.w3.org/2001/XMLSchema-instance"
        );

        signatureElement.declareNamespace (
            dsigPrefix,
            "http://www.w3.org/2000/09/xmldsig#"
        );
        // These prefixes are only declared with XAdES. ECDSAKeyValue declares its own namespace
        // when it is written without XAdES.
        if (withSignedProperties) {
            signatureElement.declareNamespace (
                ecdsaPrefix,
                "http://www.w3.org/2001/04/xmldsig-more#"
            );
            signatureElement.declareNamespace (
                xadesPrefix,
                "http://uri.etsi.org/01903/v1.3.2#"
            );
            signatureElement.declareNamespace (
                filterPrefix,
                "http://www.w3.org/2002/06/xmldsig-filter2"
            );
        }
        signatureElement.setAttribute ("Id", signatureIDLoc);

        // dsig:SignedInfo
        signatureElement.addChild (signedInfoElement);

        // dsig:SignatureValue, filled in by setSignature
        Element signatureValue= new Element(dsigPrefix, "SignatureValue");
        signatureElement.addChild (signatureValue);

        // dsig:KeyInfo, filled in by setSignature
        Element keyInfo = new Element (dsigPrefix, "KeyInfo");
        signatureElement.addChild (keyInfo);

        if (withSignedProperties) {
            Element xadesObject = new Element (dsigPrefix, "Object");
            xadesObject.addChild (qualifyingProperties);

            signatureElement.addChild (xadesObject);
        }

    } // XmlSignature


    /**
     * Indexes all element nodes below the given node by their id attribute
     * ("Id", "ID", "id", "iD" or the SAML "AssertionID").
     *
     * @param signatureRoot    the node whose descendants are indexed
     */
    private final void indexElementIds (XmlNode signatureRoot) {

        Iterator iterator;
        Node xmlNode;
        Element element;

        // Re-init node maps
        if (idMap==null) idMap= new HashMap<String, Element>();
        else             idMap.clear();
        // As an optimization, first look in the cache
        NodeSet allChildren= null;

        // The cached depth-first list is only valid for the node it was built for, so it is used
        // only when the cache root is this very node.
        if (null != cache  &&  cache.getRoot() == signatureRoot) {
            allChildren= cache.get("DepthFirstList");
            if (allChildren == null) {
                allChildren= signatureRoot.getAllDescendants();
                cache.put("DepthFirstList", allChildren);
            }
        }
        if (allChildren == null) {
            allChildren= signatureRoot.getAllDescendants();
        }
        iterator = allChildren.iterator();

        while (iterator.hasNext()) {
            xmlNode = (Node)iterator.next();

            if (xmlNode instanceof Element) {
                element= (Element)xmlNode;

                // The first attribute found in this order gives the id. When two elements share an
                // id, the later one in document order replaces the earlier one in the map.
                String id=        element.getAttribute ("Id");
                if (null == id) id= element.getAttribute ("ID");
                if (null == id) id= element.getAttribute ("id");
                if (null == id) id= element.getAttribute ("iD");

                // This is for saml
                if (null == id) id= element.getAttribute ("AssertionID");

                if (null != id) idMap.put (id, element);
            }
        }
    }


    /**
     * Collects the Reference children of the SignedInfo in document order.
     * @param doParsing  whether a missing Reference is an error
     * @throws ParseException if there are no Reference elements in the
     *         SignedInfo and <CODE>doParsing</CODE> is true
     */
    private final void collectReferences (boolean doParsing) throws ParseException {
        // References are collected once, so doParsing only counts on the first call; later calls
        // return the cached list.
        if (references==null) {
            references=  new ArrayList<SignatureReference>();
            Element[] referenceNodes= signedInfoElement.findChildren (null, "Reference");

            // findChildren gives null, not an empty array, when there are no matches.
            if (null == referenceNodes) {
                if(doParsing)
                    throw new ParseException ("Reference not found in SignedInfo", 0);
            } else {
                SignatureReference signatureReference;
                for (Element referenceNode : referenceNodes) {
                    signatureReference = new SignatureReference (referenceNode, dsigPrefix, getIdMap());
                    references.add (signatureReference);
                }
            }
        }
    } // collectReferences


    /** Helper method called by the constructor for the parsing of the XMLDSig element */
    private final void parseSignature(Element signature) throws ParseException {

        signedInfoElement= signature.getChild (null, "SignedInfo");

        if (null == signedInfoElement)
            throw new ParseException ("SignedInfo not found in Signature", 0);

        // Later lookups with dsigPrefix use the prefix found on SignedInfo, not a fixed one.
        dsigPrefix= signedInfoElement.getPrefix();

        // Either there is a single Object element holding the QualifyingProperties,
        // or the first of several Object elements which has them is used
        Element[] objectElements= signature.findChildren (null, "Object");

        if (null != objectElements) {
            // With one Object element, its QualifyingProperties child is used, or none if it has
            // none. With several, the first Object that has such a child wins.
            if (objectElements.length == 1) qualifyingProperties= objectElements[0].getChild (null, "QualifyingProperties");
            else
                for (int i= 0; i < objectElements.length; i++)
                    if (objectElements[i].hasChild ("QualifyingProperties")) {
                        qualifyingProperties= objectElements[i].getChild (null, "QualifyingProperties");
                        break;
                    }

        }

        signatureValueElement= signature.getChild (null, "SignatureValue");

        if (null == signatureValueElement)
            throw new ParseException ("SignatureValue not found in Signature", 0);

        String base64Value= signatureValueElement.toContentString();

        if (null == base64Value)
            throw new ParseException ("SignatureValue has no content", 0);

        signatureValue= decodeBase64 (base64Value);

        Element keyInfoNode= signature.getChild (null, "KeyInfo");

        if (null == keyInfoNode)
            throw new ParseException ("KeyInfo not found in Signature", 0);

        // Without X509Data the KeyInfo may point to it through a RetrievalMethod. Only an element
        // in the same document, found by id, is looked up.
        if (!parseKeyInfo (keyInfoNode)) {
            // Is there a RetrievalMethod?
            Element retrievalMethodNode= keyInfoNode.getChild (null, "RetrievalMethod");

            if (null == retrievalMethodNode)
                throw new ParseException ("Neither X509Data nor RetrievalMethod found in KeyInfo", 0);

            String retrievalURI= retrievalMethodNode.getAttribute ("URI");

            if (null == retrievalURI)
                throw new ParseException ("No URI found in RetrievalMethod of KeyInfo", 0);

            // The URI "#abc" and the bare "abc" both look up id "abc".
            if (retrievalURI.startsWith ("#"))
                retrievalURI= retrievalURI.substring (1);

            Element retrievalNode= getIdMap().get (retrievalURI);

            if (null == retrievalNode)
                throw new ParseException ("No element node found with ID given in RetrievalMethod of KeyInfo " + retrievalURI, 0);

            if (!parseKeyInfo (retrievalNode))
                throw new ParseException ("No X509Data found in element node with ID " + retrievalURI +
                                          " given in RetrievalMethod of KeyInfo.", 0);

        }

        // XAdES
        if (null != qualifyingProperties) {
            // XAdES children are looked up with the prefix of the QualifyingProperties as found.
            xadesPrefix= qualifyingProperties.getPrefix();
            parseQualifyingProperties();
        }

        // This must run after the KeyInfo and the XAdES are parsed. The candidates include the
        // XAdES CertificateValues, and the SigningCertificate digest is used to pick among them.
        signerCert= findSignerCert();

        // Cross-check the optional KeyValue against the public key of the signer's cert
        if (null != signerCert) {
            Element keyValue= keyInfoNode.getChild (null, "KeyValue");

            if (null == keyValue) {
                Log.debug ("KeyValue"+ errorText (61010100) +"KeyInfo");
            } else {

                Element modulus, exponent;

                Element rsaKeyValue= keyValue.getChild (null, "RSAKeyValue");

                if (null == rsaKeyValue) {

                    Element ecdsaKeyValue= keyValue.getChild (null, "ECDSAKeyValue");

                    if (null == ecdsaKeyValue) {
                        Log.debug ("ECDSAKeyValue/RSAKeyValue"+ errorText (61010100) +"KeyValue");
                    } else {

                        Element dpTags = ecdsaKeyValue.getChild (null, "DomainParameters");
                        if(dpTags == null) {
                            Log.debug ("DomainParameters"+ errorText (61010100) +"ECDSAKeyValue");
                        } else {
                            Element namedCurve = dpTags.getChild (null, "NamedCurve");
                            if(namedCurve == null) {
                                if(null == dpTags.getChild(null, "ExplicitParams")) {
                                    Log.debug("NamedCurve/ExplicitParams" + errorText (61010100) +"DomainParameters");
                                } else {
                                    Log.info("Explicit parameters for ECDSA key will not be checked.");
                                }
                            } else {
                                XmlAttribute namedCurveAttrUrn = namedCurve.getAttributeNode("URN");
                                if(namedCurveAttrUrn == null) {
                                    addError("URN" + errorText (61010100) + "NamedCurve");
                                } else {
                                    String sNamedCurveAttrUrn = namedCurveAttrUrn.getValue(true);
                                    if(sNamedCurveAttrUrn != null && sNamedCurveAttrUrn.toLowerCase().startsWith("urn:oid:")) {
                                        byte[] curveOid_cert = signerCert.getEcPublicKey().getCurve().getOid();
                                        String sOidCert = curveOid_cert == null ? "" : (new Oid(curveOid_cert)).toDottedString();
                                        // substring(8) drops the "urn:oid:" prefix; only that
                                        // prefix is compared ignoring case. If the cert's curve
                                        // has no OID, the empty string never matches, and a
                                        // mismatch is reported.
                                        if(!sOidCert.equals(sNamedCurveAttrUrn.substring(8))) {
                                            addError ("URN" + errorText (61010101) + "NamedCurve"
                                                + messageWithCode (61010104, "URN"));
                                        }
                                    } else {
                                        addError(messageWithCode (61010105, "URN") + sNamedCurveAttrUrn);
                                    }
                                }
                            }
                        }

                        Element publicKey = ecdsaKeyValue.getChild (null, "PublicKey");
                        if (null == publicKey) {
                            Log.debug("PublicKey" + errorText (61010100) +"ECDSAKeyValue");
                        } else {
                            Element tagX = publicKey.getChild (null, "X");
                            if(null == tagX) {
                                Log.debug("X" + errorText (61010100) +"PublicKey");
                            } else {
                                XmlAttribute pubKeyX = tagX.getAttributeNode("Value");
                                if(null == pubKeyX) {
                                    addError("Value" + errorText (61010100) +"X");
                                } else {
                                    String pubKeyXVal = pubKeyX.getValue(true);
                                    BigInteger biXVal = null;
                                    try {
                                        if(pubKeyXVal != null) {
                                            // X and Y are decimal integers, the form setSignature
                                            // writes with BigInteger.toString().
                                            biXVal = new BigInteger(pubKeyXVal);
                                        }
                                    } catch (Exception e) {}
                                    if(biXVal == null) {
                                        addError(messageWithCode (61010105, "Value") + pubKeyXVal);
                                    } else if(biXVal.compareTo(signerCert.getEcPublicKey().getX()) != 0) {
                                        addError ("Value" + errorText (61010101) + "X"
                                            + messageWithCode (61010104, "Value"));
                                    }
                                }
                            }

                            Element tagY = publicKey.getChild (null, "Y");
                            if(null == tagY) {
                                Log.debug("Y" + errorText (61010100) +"PublicKey");
                            } else {
                                XmlAttribute pubKeyY = tagY.getAttributeNode("Value");
                                if(null == pubKeyY) {
                                    addError("Value" + errorText (61010100) +"Y");
                                } else {
                                    String pubKeyYVal = pubKeyY.getValue(true);
                                    BigInteger biYVal = null;
                                    try {
                                        if(pubKeyYVal != null) {
                                            biYVal = new BigInteger(pubKeyYVal);
                                        }
                                    } catch (Exception e) {}
                                    if(biYVal == null) {
                                        addError(messageWithCode (61010105, "Value") + pubKeyYVal);
                                    } else if(biYVal.compareTo(signerCert.getEcPublicKey().getY()) != 0) {
                                        addError ("Value" + errorText (61010101) + "Y"
                                            + messageWithCode (61010104, "Value"));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    modulus= rsaKeyValue.getChild (null, "Modulus");

                    if (null == modulus) {
                        Log.debug ("Modulus"+ errorText (61010100) +"RSAKeyValue");
                    } else {
                        String base64Modulus= modulus.toContentString();

                        if (null == base64Modulus)
                            Log.debug ("Modulus"+ errorText (61010101) +"RSAKeyValue" + errorText (61010102));
                        else {
                            // Compare without leading zero octets
                            byte[] keyModulus= signerCert.getModulus();

                            if (null == keyModulus)
                                addError ("Modulus" + errorText (61010103));
                            else if (!ByteUtil.areEqual(ByteUtil.stripLeadingZeros(decodeBase64 (base64Modulus)), ByteUtil.stripLeadingZeros(keyModulus)) )
                                addError ("Modulus"+ errorText (61010101) +"RSAKeyValue" +
                                                                messageWithCode (61010104, "modulus"));
                        }
                    }

                    exponent= rsaKeyValue.getChild (null, "Exponent");

                    if (null == exponent)
                        Log.debug ("Exponent"+ errorText (61010100) +"RSAKeyValue");
                    else {
                        String base64Exponent= exponent.toContentString();

                        if (null == base64Exponent)
                            Log.debug ("Exponent"+ errorText (61010101) +"RSAKeyValue" + errorText (61010102));
                        else {
                            byte[] exponentBytes= signerCert.getPublicExponent();

                            if (null == exponentBytes)
                                addError ("Exponent"+ errorText (61010103));
                            else if (
                                !ByteUtil.areEqual(
                                    ByteUtil.stripLeadingZeros(decodeBase64 (base64Exponent)),
                                    ByteUtil.stripLeadingZeros(exponentBytes)
                                )
                            ) addError ("Exponent" + errorText (61010101) + "RSAKeyValue" +
                                                                    messageWithCode (61010104, "exponent"));
                        }
                    }
                }
            }
        }

    } // parse


    /**
     * Appends a message to the parsing error which is reported by {@link #verify}.
     * @param what the error message
     */
    private final void addError (String what) {
        // Messages are joined with single spaces; the first one has no leading space.
        errorMessage= (null == errorMessage? "":
               errorMessage + " ") + what;
    }

    /**
     * Returns the message text for a message code.
     * @param what the message code
     */
    private final String errorText (int what) {
        return MessageFormatter.text(what);
    }

    /**
     * Returns the message text for a message code with a parameter.
     * @param specificError the message code
     * @param propertyError the parameter of the message
     */
    private final String messageWithCode (int specificError, String propertyError) {
        return MessageFormatter.format(specificError, propertyError);
    }



    /**
     * Builds the XAdES QualifyingProperties element with SignedProperties containing the
     * SigningTime, an empty SigningCertificate(V2) to be filled later, and the DataObjectFormat.
     * @param signatureID    the XMLDSig Signature element ID, used as Target
     * @param qualifyingID   the object reference ID of the DataObjectFormat
     * @param sigDateTimeUtc the signing time
     * @param v2             true for SigningCertificateV2 instead of SigningCertificate
     */
    private final Element buildQualifyingProperties (
        String signatureID, String qualifyingID,
        Date sigDateTimeUtc, boolean v2
    ) {

        Element signedProperties= new Element (xadesPrefix, "SignedProperties");
        signedProperties.setAttribute ("Id", generateId ("SignedProps"));

        Element signedSignatureProperties= new Element (xadesPrefix, "SignedSignatureProperties");

        Element signingTime= new Element (xadesPrefix, "SigningTime");

        // SimpleDateFormat writes the time zone as -0400 instead of -04:00
        String signDate= new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ssZ").format (sigDateTimeUtc);

        // SimpleDateFormat writes the offset as "+0200". Inserting a colon before its last two
        // digits gives "+02:00", the xsd:dateTime form. The time is formatted in the JVM default
        // zone, but because the offset is written out, the instant is kept.
        signDate= signDate.substring (0, signDate.length() - 2) + ":" + signDate.substring (signDate.length() - 2);

        signingTime.addText (new XmlTextNode (signDate));

        Element dataObjectFormat= new Element (xadesPrefix, "DataObjectFormat");
        Element mimeType= new Element (xadesPrefix, "MimeType");

        dataObjectFormat.addChild (mimeType);

        mimeType.addText (new XmlTextNode ("text/xml"));
        // The DataObjectFormat points at the reference with the given object ID.
        dataObjectFormat.setAttribute ("ObjectReference", "#" + qualifyingID);

        // Filled later by addSigningCertificate
        Element signingCertificate= new Element (xadesPrefix, v2? "SigningCertificateV2": "SigningCertificate");

        signedSignatureProperties.addChild (signingTime);
        signedSignatureProperties.addChild (signingCertificate);

        signedProperties.addChild (signedSignatureProperties);

        Element signedDataObjectProperties= new Element (xadesPrefix, "SignedDataObjectProperties");
        signedDataObjectProperties.addChild (dataObjectFormat);

        signedProperties.addChild (signedDataObjectProperties);

        Element qualifyingProperties= new Element (xadesPrefix, "QualifyingProperties");
        qualifyingProperties.addChild (signedProperties);

        qualifyingProperties.declareNamespace (
            "xsi",
            "http://www.w3.org/2001/XMLSchema-instance"
        );

        qualifyingProperties.declareNamespace (
            xadesPrefix,
            "http://uri.etsi.org/01903/v1.3.2#"
        );

        qualifyingProperties.declareNamespace (
            dsigPrefix,
            "http://www.w3.org/2000/09/xmldsig#"
        );

        qualifyingProperties.declareNamespace (
            ecdsaPrefix,
            "http://www.w3.org/2001/04/xmldsig-more#"
        );

        qualifyingProperties.setAttribute ("Target", "#" + signatureID);

        return qualifyingProperties;

    } // buildQualifyingProperties


    /**
     * Adds a reference to the SignedInfo, after the existing ones.
     * @param targetId             the ID of the referenced element, prefixed with "#" if not empty
     * @param referenceId          the ID of the reference
     * @param type                 the type of the reference
     * @param digestHashAlgorithm  algorithm of the digest
     * @param isRsaPss             whether RSA PSS is used
     * @param setOperations        the set operations of the transforms, or null
     * @throws ParseException if the reference cannot be constructed
     */
    public void addReference (
        String targetId,
        String referenceId, String type,
        PublicKeyInfo digestHashAlgorithm, boolean isRsaPss,
        SetOperation[] setOperations
    )
    throws ParseException {
        // An empty target stays "", the URI for the whole document.
        if (targetId.length() > 0) targetId= "#" + targetId;

        SignatureReference signatureReference= new SignatureReference (
            signedInfoElement.getDocument(),
            referenceId,
            targetId,
            type,
            dsigPrefix, digestHashAlgorithm, isRsaPss, setOperations,
            false, getIdMap()
        );

        // The existing Reference children are collected before the new element is attached to
        // SignedInfo. If these two steps were swapped, the first collection would pick up the new
        // element and the add would then list it twice. Passing false means that a signature with
        // no Reference yet is not an error here.
        getReferences(false).add (signatureReference);

        signedInfoElement.addChild (signatureReference.getElement());
    } // addReference



    /** Returns the map of element nodes by id, building it on first use. */
    public HashMap<String, Element> getIdMap() {
        // The id map covers the whole document, not just the Signature, and is built only once.
        if (idMap==null) indexElementIds (signatureElement.getDocument());

        return idMap;
    } // getIdMap

    /**
     * Returns the references from the SignedInfo of this signature in document order.
     * @param doParsing  whether a missing Reference is an error
     */
    private final List<SignatureReference> getReferences(boolean doParsing) throws ParseException{
        if (null == references) collectReferences(doParsing);

        return references;
    } // getReferences


    /**
     * Returns an iterator over the signature references from the SignedInfo.
     * @return an Iterator over {@link SignatureReference} objects
     */
    private final Iterator<SignatureReference> referenceIterator() throws ParseException{
        return getReferences(true).iterator();
    } // referenceIterator



    /**
     * Computes and returns the hash of the canonicalized SignedInfo element, using the hash
     * algorithm of the signature method.
     * @param computeReferenceDigests  if true, a reference to the XAdES SignedProperties is added and the
     *                                 digest values of all references are computed first
     * @throws ParseException         if the SignedProperties cannot be added, or the canonicalization fails
     */
    public byte[] getCanonicalSignedInfo (boolean computeReferenceDigests)
    throws ParseException {
        return getCanonicalSignedInfo (computeReferenceDigests, null);
    } // getCanonicalSignedInfo



    /**
     * Computes and returns the hash of the canonicalized SignedInfo element.
     * @param computeReferenceDigests  if true, a reference to the XAdES SignedProperties is added and the
     *                                 digest values of all references are computed first
     * @param digestHashAlgorithm      the hash algorithm, null for the one of the signature method
     * @throws ParseException              if the SignedProperties cannot be added, or the canonicalization fails
     */
    private final byte[] getCanonicalSignedInfo (boolean computeReferenceDigests, PublicKeyInfo digestHashAlgorithm)
    throws ParseException {
        if (computeReferenceDigests) {
            // The SignedProperties reference, always with SHA-256, is added before the digest
            // loop, so its digest is computed in the same pass. The digest covers SignedProperties
            // as they are at this call, so the signing certificate and any roles must already be
            // added.
            if (null != qualifyingProperties) {
                Element signedProperties= qualifyingProperties.getChild (xadesPrefix, "SignedProperties");
                String id= signedProperties.getAttribute ("Id");
                // This registers SignedProperties under its Id so that the reference added next
                // can resolve it through the id map.
                getIdMap().put (id, signedProperties);
                addReference (
                    id,
                    generateId ("ref-id-sp"), "http://uri.etsi.org/01903#SignedProperties",
                    new Sha256(), false, null
                );
            }

            // Calculate the digest of each of the references
            ByteArrayOutputStream temp= null;
            // temp is null here, so signing does not collect the canonical data. Only verify()
            // fills toBeSignedData.
            Iterator<SignatureReference> iterateRef= referenceIterator();
            while (iterateRef.hasNext()) {
                SignatureReference ref= iterateRef.next();
                NodeSet transformedSet= ref.dereferenceWith (signatureElement, cache);
                if (transformedSet.isEmpty())
                    throw new ParseException ("The result of the transforms is an empty node set.", 0);
                ref.setDigestValue (canonicalHash (transformedSet, ref.getDigestMethod(), ref.isInclusiveC14n(), temp));
            }
        }

        Element canonicalizationMethod = signedInfoElement.getChild (dsigPrefix, "CanonicalizationMethod");
        if (null == canonicalizationMethod )
            throw new ParseException ("No canonicalization method found in SignedInfo", 0);

        Boolean useInclusiveCanon= parseCanonicalization (canonicalizationMethod);
        if (null == useInclusiveCanon)
            throw new ParseException ("Unknown canonicalization method algorithm found in SignedInfo: " + canonicalizationMethod, 0);
        if(digestHashAlgorithm == null) {digestHashAlgorithm = getSignatureAlgorithm().getDigest();}
        // SignedInfo itself must be the first node, because canonicalHash starts writing from the
        // first element of the set.
        NodeSet selectedNodes= signedInfoElement.getAllDescendants();
        selectedNodes.prepend (signedInfoElement);

        return canonicalHash (
            selectedNodes, digestHashAlgorithm,
            useInclusiveCanon.booleanValue(), null
        );
    } // getCanonicalSignedInfo



    /**
     * Returns the hash algorithm of the signature method.
     * @throws ParseException if the signature method is missing or unknown
     */
    public PublicKeyInfo getDigestAlgorithm() throws ParseException {
        SignatureAlgorithm cachedSignatureMethod= getSignatureAlgorithm();

        if (null == cachedSignatureMethod)
            throw new ParseException ("XMLDSig hash algorithm not parsed yet.", 0);
        return cachedSignatureMethod.getDigest();
    } // getDigestAlgorithm



    private final SignatureAlgorithm getSignatureAlgorithm() throws ParseException{
        // The algorithm is parsed once; later changes to SignatureMethod are not seen.
        if (cachedAlgorithm != null)
            return cachedAlgorithm;

        Element signatureMethod= signedInfoElement.getChild (dsigPrefix, "SignatureMethod");

        if (null == signatureMethod)
            throw new ParseException ("No signature method found in SignedInfo", 0);

        String hashMethod= signatureMethod.getAttribute ("Algorithm");

        if (null == hashMethod)
            throw new ParseException ("No algorithm found in SignatureMethod in SignedInfo " + signatureMethod, 0);

        cachedAlgorithm= null;

        if (hashMethod.equals ("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
            cachedAlgorithm = new SignatureAlgorithm(new Sha1(), false);
        } else if (hashMethod.equals ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha256(), false);
        } else if (hashMethod.equals ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha384(), false);
        } else if (hashMethod.equals ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha512(), false);
        } else if (hashMethod.equals ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha224")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha224(), false);
        } else if (hashMethod.equals ("http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160")) {
            cachedAlgorithm= new SignatureAlgorithm (new Ripemd160Digest(), false);
        } else if (hashMethod.equals ("http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha1(), true);
        } else if (hashMethod.equals ("http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha224(), true);
        } else if (hashMethod.equals ("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha256(), true);
        } else if (hashMethod.equals ("http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha384(), true);
        } else if (hashMethod.equals ("http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha512(), true);
        } else if (hashMethod.equals ("http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha3_224(), true);
        } else if (hashMethod.equals ("http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha3_256(), true);
        } else if (hashMethod.equals ("http://www.w3.org/2007/05/xmldsig-more#sha3-384-rsa-MGF1")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha3_384(), true);
        } else if (hashMethod.equals ("http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha3_512(), true);
        } else if (hashMethod.equals ("http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1")) {
            cachedAlgorithm= new SignatureAlgorithm (new Ripemd160Digest(), true);
        } else if (hashMethod.equals ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha1(), false);
        } else if (hashMethod.equals ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha224(), false);
        } else if (hashMethod.equals ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha256(), false);
        } else if (hashMethod.equals ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha384(), false);
        } else if (hashMethod.equals ("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512")) {
            cachedAlgorithm= new SignatureAlgorithm (new Sha512(), false);
        }

        // An unknown URI is an error. RSA PKCS#1 and ECDSA URIs both give pss false; the signer's
        // key decides which verification is used.
        if (null == cachedAlgorithm) throw new ParseException (
            "Unknown signature algorithm found in SignedInfo: " + hashMethod, 0
        );
        return cachedAlgorithm;
    } // getSignatureAlgorithm

    /**
     * Returns true for inclusive, false for exclusive canonicalization, or null if the
     * algorithm is unknown.
     */
    private final Boolean parseCanonicalization (Element canonicalizationMethod)
    throws ParseException {
        String canonicalization= canonicalizationMethod.getAttribute ("Algorithm");

        if (null == canonicalization)
            throw new ParseException ("No algorithm found in canonicalization or transform in SignedInfo " + canonicalizationMethod, 0);

        Boolean useInclusiveCanon = null;

        // Only w3.org URIs are accepted. The exclusive form is tested first; any URI containing
        // "xml-c14n" then counts as inclusive.
        if (!canonicalization.startsWith("http://www.w3.org/")) return null;

        // ... is it exclusive?
        if (canonicalization.indexOf ("xml-exc-c14n") > 0) {
            useInclusiveCanon= new Boolean (false);
        }

        // ... or inclusive?
        else if (canonicalization.indexOf ("xml-c14n") > 0) {
            useInclusiveCanon= new Boolean (true);
        }

        return useInclusiveCanon;
    } // parseCanonicalization



    /**
     * Sets the signature value and fills the KeyInfo, either with the signer's cert
     * (plus subject name, issuer serial and key value if the issuer is given) or with a RetrievalMethod.
     * @param signatureValue         the actual signature bytes
     * @param signerCert             the signer's cert, or null to add a RetrievalMethod instead
     * @param issuerCert             the issuer's cert, or null to omit the subject name, issuer serial and key value
     * @param retrievalUri           the URI of the RetrievalMethod, used if <CODE>signerCert</CODE> is null
     */
    public void setSignature (byte[] signatureValue, X509Cert signerCert, X509Cert issuerCert, String retrievalUri)
    throws ParseException {

        this.signatureValue= signatureValue;
        this.signerCert= signerCert;

        Element SignatureValueNode= signatureElement.getChild (dsigPrefix, "SignatureValue");

        Element KeyInfoNode= signatureElement.getChild (dsigPrefix, "KeyInfo");

        try {
            SignatureValueNode.addText (new XmlTextNode (
                new String (Base64Codec.encode (this.signatureValue, true), "UTF-8")
            ));
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException ("JVM does not know UTF-8: " + e.getMessage());
        }

        // Without a signer's cert, the KeyInfo holds only a RetrievalMethod to the given URI.
        if (null == signerCert) {
            Element RetrievalMethodNode= new Element (dsigPrefix, "RetrievalMethod");
            RetrievalMethodNode.setAttribute ("URI", retrievalUri);

            KeyInfoNode.addChild (RetrievalMethodNode);
        } else {

            Element x509dataNode= new Element (dsigPrefix, "X509Data");

            // The subject name, issuer serial and KeyValue are only written when the issuer's cert
            // is given.
            if (issuerCert != null) {

                Element subjectNameNode= new Element (dsigPrefix, "X509SubjectName");

                subjectNameNode.addText (new XmlTextNode (signerCert.getSubject().toDnString(), true));
                x509dataNode.addChild (subjectNameNode);
            }

            Element x509CertificateNode= new Element (dsigPrefix, "X509Certificate");

            try {
                x509CertificateNode.addText (new XmlTextNode (
                    new String (Base64Codec.encode (signerCert.getEncoded(), true), "UTF-8"))
                );
            } catch (IOException e) {
                Log.exception(e);
                throw new ParseException ("XML signer's cert cannot be encoded: " + e, 0);
            }

            x509dataNode.addChild (x509CertificateNode);

            if (issuerCert != null) {

                Element x509IssuerSerialNode= new Element (dsigPrefix, "X509IssuerSerial");
                Element issuerNameNode= new Element (dsigPrefix, "X509IssuerName");
                Element SerialNumberNode= new Element (dsigPrefix, "X509SerialNumber");

                if (issuerCert != null) {
                    // The issuer's name with the serial number of the signer's cert.
                    issuerNameNode.addText (new XmlTextNode (issuerCert.getSubject().toDnString(), true));

                    SerialNumberNode.addText (new XmlTextNode (String.valueOf (signerCert.getSerialNumber())));
                } else {
                    issuerNameNode.addText (new XmlTextNode (signerCert.getIssuer().toDnString()));

                    SerialNumberNode.addText (new XmlTextNode (String.valueOf (-1)));
                }

                x509IssuerSerialNode.addChild (issuerNameNode);
                x509IssuerSerialNode.addChild (SerialNumberNode);
                x509dataNode.addChild (x509IssuerSerialNode);
            }

            KeyInfoNode.addChild (x509dataNode);

            if (issuerCert != null) {
                Element xmlDSigKey= new Element (dsigPrefix, "KeyValue");
                KeyInfoNode.addChild (xmlDSigKey);

                try {
                    byte[] rsaParameters= this.signerCert.getModulus();
                    // A cert without an RSA modulus is treated as ECDSA.
                    if (null == rsaParameters) {
                        EcPublicKey ecPublicKeyParameter = this.signerCert.getEcPublicKey();

                        if (null == ecPublicKeyParameter)
                            throw new ParseException ("XMLDSig currently only supported with RSA or ECDSA keys.", 0);

                        BigInteger xValue = ecPublicKeyParameter.getX();
                        BigInteger yValue = ecPublicKeyParameter.getY();
                        EcCurve domainParameters = ecPublicKeyParameter.getCurve();

                        if (null == domainParameters) throw new ParseException ("ECDSA curve cannot be read.", 0);

                        Element ecdsaKeyValue = new Element (ecdsaPrefix, "ECDSAKeyValue");
                        // Declared here, as Signature declares it only with XAdES.
                        ecdsaKeyValue.declareNamespace (ecdsaPrefix, "http://www.w3.org/2001/04/xmldsig-more#");
                        xmlDSigKey.addChild (ecdsaKeyValue);

                        Element domainParametersNode= new Element (ecdsaPrefix, "DomainParameters");
                        ecdsaKeyValue.addChild (domainParametersNode);

                        // Only named curves are written out
                        boolean isNamedCurve= domainParameters instanceof EcCurve256 ||
                                              domainParameters instanceof EcCurve384 ||
                                              domainParameters instanceof EcCurve521 ||
                                              domainParameters instanceof EcCurve224 ||
                                              domainParameters instanceof EcCurve192;

                        if (isNamedCurve) {
                            byte[] curveOid= domainParameters.getOid();

                            Element namedCurveNode= new Element (ecdsaPrefix, "NamedCurve");
                            namedCurveNode.setAttribute ("URN", "urn:oid:" + new Oid (curveOid).toDottedString());

                            domainParametersNode.addChild (namedCurveNode);
                        }

                        Element publicKeyNode= new Element (ecdsaPrefix, "PublicKey");
                        ecdsaKeyValue.addChild (publicKeyNode);

                        Element xValueNode = new Element (ecdsaPrefix, "X");
                        // X and Y are written in decimal, the form parseSignature reads back.
                        xValueNode.setAttribute ("Value", xValue.toString());
                        xValueNode.setAttribute ("xsi:type", "ecdsa:PrimeFieldElemType");

                        publicKeyNode.addChild (xValueNode);

                        Element yValueNode = new Element (ecdsaPrefix, "Y");
                        yValueNode.setAttribute ("Value", yValue.toString());
                        yValueNode.setAttribute ("xsi:type", "ecdsa:PrimeFieldElemType");

                        publicKeyNode.addChild (yValueNode);
                    } else {

                        Element rsaKeyValue= new Element (dsigPrefix, "RSAKeyValue");
                        xmlDSigKey.addChild (rsaKeyValue);

                        Element modulus= new Element (dsigPrefix, "Modulus");
                        modulus.addText (new XmlTextNode (
                            new String (Base64Codec.encode (rsaParameters, true), "UTF-8")
                        ));
                        rsaKeyValue.addChild (modulus);

                        Element exponent= new Element (dsigPrefix, "Exponent");
                        exponent.addText (new XmlTextNode (
                            new String (Base64Codec.encode (this.signerCert.getPublicExponent(), false), "UTF-8")
                        ));
                        rsaKeyValue.addChild (exponent);
                    }
                }
                catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException ("JVM does not know UTF-8: " + e.getMessage());
                }
            } // Key values
        }
    } // setSignature



    /**
     * Verifies the signature and the digests of the contents it references.
     * The results are computed once and returned again on later calls.
     * @param signatureIndex         not used
     * @param expectedObjRefs        not used
     * @param certOnlineDate         the date used for the expiration checks of the algorithms
     * @param online                 passed on to the expiration checks of the algorithms
     * @param verificationResults    the results are appended to this vector if not null
     * @return true if both the signature and all reference digests are valid
     * @throws ParseException        if the signer's cert is missing, or the canonicalization fails
     */
    public boolean verify (
        int signatureIndex,
        byte[] expectedObjRefs,
        Date certOnlineDate, boolean online, Vector<StatusInfo> verificationResults)
    throws ParseException, VerificationException {

        // Errors collected while parsing, such as KeyValue mismatches, make every call fail before
        // any cryptographic check is done. This result is not cached.
        if (errorMessage != null) {
            if (null != verificationResults) verificationResults.add (new StatusInfo (6042, errorMessage));
            return false;
        }

        if (null == signerCert)
            throw new ParseException ("Cannot verify, sig cert is null.", 0);

        // No repetition needed
        if (null != this.verificationResults) {
            if (null != verificationResults) verificationResults.addAll (this.verificationResults);
            return signatureValid && referencesValid;
        }

        this.verificationResults= new Vector<StatusInfo>();

        SignatureAlgorithm algorithm= getSignatureAlgorithm();
        PublicKeyInfo digestHashAlgorithm= algorithm.getDigest();
        // This hashes SignedInfo as found, with its stored DigestValues. The reference digests are
        // recomputed separately below.
        byte[] signedInfoHash = getCanonicalSignedInfo(false, digestHashAlgorithm);

        EcPublicKey ecPublicKeyParameters= null;
        byte[] rsaModulus= signerCert.getModulus();

        if (null != rsaModulus) { // RSA
            int saltLength= 0;
            if (algorithm.isPss()) {
                // The PSS salt length is taken to equal the digest length, for example 32 bytes
                // for SHA-256.
                saltLength= digestHashAlgorithm.getDigestLength();
                Log.debug(
                    "Validating a XMLDSig RSA PSS signature with "+
                    "hash alg="+ digestHashAlgorithm.getName() + " and salt length="+ saltLength +"."
                );
            }

            RsaPublicKey publicKey= new RsaPublicKey (
                new BigInteger (1, rsaModulus),
                new BigInteger (1, signerCert.getPublicExponent())
            );

            signatureValid= RsaSignature.verify (
                signatureValue,
                signedInfoHash,
                saltLength,
                digestHashAlgorithm.getName(),
                publicKey
            );
        } else {
            ecPublicKeyParameters= signerCert.getEcPublicKey();
            if (null == ecPublicKeyParameters)
                throw new ParseException ("XMLDSig currently only supported with RSA or ECDSA keys.", 0);

            // The SignatureValue holds the plain R and S octets one after another
            int keySize= ecPublicKeyParameters.getKeySize();
            // Each of R and S takes the key size rounded up to whole bytes. For example, a 256-bit
            // key gives (256 + 7) / 8 = 32 bytes, so the value is 64 bytes long; a 521-bit key
            // gives 66 bytes, so the value is 132 bytes long.
            int rOrSLength= (keySize + 7) / 8;

            // The SignatureValue must hold exactly R followed by S, each padded to that fixed
            // length. Any other length is a parse error, not an invalid signature.
            if (2 * rOrSLength != signatureValue.length) throw new ParseException (
                "Plain ECDSA signature has wrong length " + HexUtil.toHex (signatureValue), 0
            );

            byte[] R= new byte[rOrSLength];
            System.arraycopy (signatureValue, 0, R, 0, rOrSLength);

            // The sign argument 1 reads the bytes as an unsigned magnitude, so a leading byte of
            // 0x80 or more still gives a positive R. The same applies to S and to the RSA modulus
            // and exponent.
            BigInteger r= new BigInteger (1, R);

            byte[] S= new byte[rOrSLength];
            System.arraycopy (signatureValue, rOrSLength, S, 0, rOrSLength);

            BigInteger s= new BigInteger (1, S);

            signatureValid= new EcdsaSignature (ecPublicKeyParameters.getCurve()).verify (r, s,
                        signedInfoHash,
                        ecPublicKeyParameters
                    );
        }

        if (!signatureValid)
            Log.error ("XML signature does not match SignedInfo (hash: " + HexUtil.toHex (signedInfoHash) +").");

        // Recompute and compare the digest values of all references
        ByteArrayOutputStream temp= new ByteArrayOutputStream();
        Iterator<SignatureReference> iterateRef= referenceIterator();
        boolean allReferencesMatch=  true;
        while (iterateRef.hasNext()) {
            SignatureReference signatureReference= iterateRef.next();

            Log.trace (
                "Verifying hash of reference for URI '"+ signatureReference.getUri() +"'"+
                ", reference='"+ signatureReference +"'"
            );

            byte[] originalDigestValue= signatureReference.getDigestValue();

            NodeSet transformedSet= signatureReference.dereferenceWith (signatureElement, cache);
            // An empty transform result aborts verification with an exception instead of counting
            // as a digest mismatch.
            if (transformedSet.isEmpty())
                throw new ParseException ("The result of the transforms is an empty node set.", 0);
            byte[] calculatedDigestValue= canonicalHash (transformedSet, signatureReference.getDigestMethod(),
                                                         signatureReference.isInclusiveC14n(), temp);

            boolean digestValuesMatch=  ByteUtil.areEqual (
                originalDigestValue,
                calculatedDigestValue
            );

            Log.trace ( "XML DSig Reference digestValue " +           HexUtil.toHex (originalDigestValue));
            Log.trace ( "XML DSig Reference new hash    " +           HexUtil.toHex (calculatedDigestValue));

            if (!digestValuesMatch) {
                Log.warn (
                    "DigestValue "+ HexUtil.toHex (originalDigestValue)+
                    " does not match object hash "+ HexUtil.toHex (calculatedDigestValue) +
                    " of referenced URI '"+ signatureReference.getUri() +"'."
                );

                this.verificationResults.add (new StatusInfo (6018));
                allReferencesMatch=    false;
                // A mismatch does not stop the loop. Every reference is checked, and each mismatch
                // adds its own status entry.
                continue;
            }
            Log.debug ("DigestValue of '"+ signatureReference.getUri() +"' ok");
        } // for all references
        // Set only once every reference was checked, so a repeated call after an exception fails
        referencesValid= allReferencesMatch;

        // temp was shared by every reference above, so this holds the canonical forms of all
        // references concatenated in document order.
        toBeSignedData= temp.toByteArray();

        SignatureScheme basicSignatureAlgorithmUsed;
        // ecPublicKeyParameters stays null exactly when the RSA branch above was taken.
        if (null == ecPublicKeyParameters) {
            basicSignatureAlgorithmUsed = new RsaSignature();
        } else {
            basicSignatureAlgorithmUsed = new EcdsaSignature (ecPublicKeyParameters.getCurve());
        }

        // For RSA the key length is the modulus length in bits. For example, a 256-byte modulus
        // gives 256 << 3 = 2048.
        int keyLength= null == ecPublicKeyParameters? signerCert.getModulusByteLength() << 3: ecPublicKeyParameters.getKeySize();
        // The curve size is only meaningful for ECDSA; -1 is passed for RSA.
        int ecdsaCurveSize= null == ecPublicKeyParameters? -1: ecPublicKeyParameters.getCurve().getOrder().bitLength();

        this.verificationResults.add (new StatusInfo (51, basicSignatureAlgorithmUsed.getName()));
        this.verificationResults.add (new StatusInfo (52, Integer.toString (keyLength)));
        this.verificationResults.add (new StatusInfo (signatureValid && referencesValid? 53: 6019));

        // Algorithm validity is judged at the XAdES signing time, which is null when there is none
        // or when it could not be parsed.
        Date verificationTime= getSigningTime();
        digestHashAlgorithm.checkValidity (certOnlineDate, verificationTime, -1, -1, online, this.verificationResults);

        basicSignatureAlgorithmUsed.checkValidity (certOnlineDate, verificationTime, keyLength, ecdsaCurveSize, online, this.verificationResults);

        if (null != verificationResults) verificationResults.addAll (this.verificationResults);
        return signatureValid && referencesValid;
    } // verify


    /**
     * Returns the expiration dates of the hash algorithm and of the signature algorithm
     * for the key of the signer's cert.
     * @param numberOfPreviousArchiveRenewals  not used
     */
    public ExpirationDates getExpirationDates (int numberOfPreviousArchiveRenewals)
    throws ParseException {

        if (null ==  signerCert)
            throw new ParseException ("Signer's cert missing, get XML-DSig expiration dates impossible", 0);

        SignatureScheme scheme= new RsaSignature();

        // Key size and curve order size, as verify() passes them
        int keyLength= signerCert.getModulusByteLength() << 3;
        int ecdsaCurveSize = -1;
        if(keyLength == 0) {
            EcPublicKey ecPublicKeyParameters= signerCert.getEcPublicKey();
            scheme= new EcdsaSignature (ecPublicKeyParameters.getCurve());
            keyLength = ecPublicKeyParameters.getKeySize();
            ecdsaCurveSize= ecPublicKeyParameters.getCurve().getOrder().bitLength();
        }

        return new ExpirationDates (
            getSignatureAlgorithm().getDigest().getStartDate(),
            scheme.getExpirationDate (keyLength, ecdsaCurveSize)
        );
    } // getExpirationDates


    /**
     * Returns the signature time stamps found in the XAdES, or null if there are none.
     */
    public CertificateHolder[] getTimeStamps() {
        return timeStamps;
    } // getTimeStamps


    /**
     * Returns the X509 certificate that signs the data of this signature.
     */
    public X509Cert getSignerCert() {
        return signerCert;
    } // getSignerCert


    /**
     * Adds attribute certificates as certified roles to the XAdES SignerRole.
     * Does nothing if there are no qualifying properties.
     *
     * @param attrCert    the encoded attribute certificates; null entries are skipped
     * @param version1    if true, SignerRole/CertifiedRoles are used, otherwise SignerRoleV2/CertifiedRolesV2
     */
    public void addCertifiedRoles (byte[][] attrCert, boolean version1) {
        // Nothing is added for null or no attribute certificates. Each call appends another
        // CertifiedRoles element.
        if (attrCert == null || attrCert.length == 0) return;
        if (null == qualifyingProperties)
            ;
        else {
            try {
                Element signedSignatureProperties= qualifyingProperties.getChild (xadesPrefix, "SignedProperties").getChild (xadesPrefix, "SignedSignatureProperties");
                Element signerRoleNode= signedSignatureProperties.getChild (xadesPrefix, "SignerRole");
                if (signerRoleNode == null) {
                    signerRoleNode= new Element (xadesPrefix, version1? "SignerRole": "SignerRoleV2");
                    signedSignatureProperties.addChild (signerRoleNode);
                }
                Element certifiedRolesNode= new Element (xadesPrefix, version1? "CertifiedRoles": "CertifiedRolesV2");

                for (int i= 0; i < attrCert.length; i++)
                    if (null != attrCert[i]) {
                        Element certifiedRoleNode= new Element (xadesPrefix, "CertifiedRole");

                        XmlTextNode certifiedRoleEntry;
                        try {
                            certifiedRoleEntry= new XmlTextNode (new String (Base64Codec.encode (attrCert[i], false, true), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            throw new IllegalStateException ("JVM does not know UTF-8: " + e.getMessage());
                        }
                        // Version 1 holds the Base64 directly in CertifiedRole; V2 wraps it in
                        // X509AttributeCertificate.
                        if (version1) {
                            certifiedRoleNode.addText (certifiedRoleEntry);
                        } else {
                            Element x509AttributeCertifcateNode= new Element (xadesPrefix, "X509AttributeCertificate");
                            certifiedRoleNode.addChild (x509AttributeCertifcateNode);
                            x509AttributeCertifcateNode.addText (certifiedRoleEntry);
                        }
                        certifiedRolesNode.addChild (certifiedRoleNode);
                    }
                if (attrCert.length > 0)
                    signerRoleNode.addChild (certifiedRolesNode);

            }
            catch (ParseException e) {
                Log.error ("Unable to get SignedProperties: " + e.getMessage());
            }
        }
    } // addCertifiedRoles


    /**
     * Sets the signer's cert and fills the XAdES SigningCertificate(V2) element with its
     * SHA-256 digest and, if the issuer's cert is given, the issuer serial.
     * @param certToAdd    the signer's cert
     * @param issuerCert   the issuer's cert for the IssuerSerial of a SigningCertificate, or null
     */
    public void addSigningCertificate (X509Cert certToAdd, X509Cert issuerCert) {
        signerCert= certToAdd;
        if (null != qualifyingProperties) {
            try {
                Element signedSignatureProperties= qualifyingProperties.getChild (xadesPrefix, "SignedProperties").getChild (xadesPrefix, "SignedSignatureProperties");
                // The element the constructor created, SigningCertificate or SigningCertificateV2
                Element certificateDigestNode= signedSignatureProperties.getChild (xadesPrefix, "SigningCertificate");
                // The kind of element the constructor created decides the version. IssuerSerial is
                // only added to SigningCertificate, not to V2.
                boolean v2= null == certificateDigestNode;
                if (v2) certificateDigestNode= signedSignatureProperties.getChild (xadesPrefix, "SigningCertificateV2");

                if (certificateDigestNode != null) {
                    Element certNode= new Element (xadesPrefix, "Cert");

                    Element certDigestNode= new Element (xadesPrefix, "CertDigest");

                    Element digestMethod= new Element (dsigPrefix, "DigestMethod");

                    Element digestValue= new Element (dsigPrefix, "DigestValue");

                    try {
                        byte[] certBytes= certToAdd.getEncoded();

                        // The signing cert digest is always SHA-256, whatever digest the
                        // references use.
                        Sha256 sha256Digester= new Sha256();
                        sha256Digester.reset();
                        sha256Digester.update (certBytes);
                        digestValue.addText (new XmlTextNode (
                            new String (Base64Codec.encode (sha256Digester.digest(), false), "UTF-8")
                        ));

                        digestMethod.setAttribute ("Algorithm", sha256Digester.getXmlId());

                    } catch (IOException e) {
                        Log.error ("Error calculating digest of signers cert: " +  e.getMessage());
                        Log.exception (e, "error calculating digest of signers cert");
                    }

                    certDigestNode.addChild (digestMethod);
                    certDigestNode.addChild (digestValue);

                    certNode.addChild (certDigestNode);

                    if (issuerCert != null && !v2) {
                        Element issuerNameNode= new Element (dsigPrefix, "X509IssuerName");

                        Element SerialNumberNode= new Element (dsigPrefix, "X509SerialNumber");

                        // The issuer's name with the serial number of the signer's cert.
                        issuerNameNode.addText (new XmlTextNode (issuerCert.getSubject().toDnString(), true));
                        SerialNumberNode.addText (new XmlTextNode (String.valueOf (certToAdd.getSerialNumber())));

                        Element issuerSerialNode= new Element (xadesPrefix, "IssuerSerial");
                        issuerSerialNode.addChild (issuerNameNode);
                        issuerSerialNode.addChild (SerialNumberNode);

                        certNode.addChild (issuerSerialNode);
                    }

                    certificateDigestNode.addChild (certNode);
                }
            }
            catch (ParseException e) {
                Log.error ("Could not add XML signing cert: " + e.getMessage());
                Log.exception (e);
            }
        }
    } // addSigningCertificate


    /**
     * Returns the Signature element this object handles.
     */
    public Element getSignatureElement() {
        return signatureElement;
    } // getSignatureElement


    /**
     * Returns the decoded content of the SignatureValue element.
     */
    public byte[] getSignatureValue() throws ParseException {
        // This decodes the element's text again rather than returning the cached value.
        return decodeBase64 (getSignatureElement().getChild (null, "SignatureValue").getTextNode().getText());
    } // getSignatureValue


    /**
     * Generates an ID from a prefix and the current time.
     * @param prefix  the prefix to the identifier, null for "XmlDSig"
     * @return the prefix followed by a dash and the current time in milliseconds
     */
    public static String generateId (String prefix) {
        // Two calls with the same prefix in the same millisecond return the same ID. The
        // constructor uses different prefixes for the Signature and the SignedProperties.
        return (prefix != null? prefix: "XmlDSig") +"-"+ System.currentTimeMillis();
    } // generateId


    /**
     * Canonicalizes the given node set and returns its hash.
     * @param selectedXML              the nodes to canonicalize
     * @param digestHashAlgorithm      the algorithm to use
     * @param inclusiveCanonicalization  whether inclusive or exclusive canonicalization is used
     * @param digestValueCalculationIOS  receives the canonical data as well if not null
     * @throws ParseException when the canonicalization fails
     */
    private final byte[] canonicalHash (
        NodeSet selectedXML, PublicKeyInfo digestHashAlgorithm,
        boolean inclusiveCanonicalization,
        ByteArrayOutputStream digestValueCalculationIOS
    )
    throws ParseException {

        // Digest objects are shared, for example the digest method of a reference or the signature
        // method, so any earlier state is cleared first.
        digestHashAlgorithm.reset();

        try {
            long start= System.currentTimeMillis();
            Log.debug ("Start calculating canonicalized Hash.");

            HashMap namespaces= new HashMap();

            ByteArrayOutputStream canonicalFormOS= new ByteArrayOutputStream();

            BufferedWriter bufferedCanonicalFormOS= new BufferedWriter (
                new OutputStreamWriter (canonicalFormOS, encoding)
            );

            ((Element) selectedXML.get(0)).writeNodes (
                bufferedCanonicalFormOS, selectedXML, namespaces,
                inclusiveCanonicalization ? 2 : 3
            );

            bufferedCanonicalFormOS.close();

            byte[] canonicalFormData= canonicalFormOS.toByteArray();

            Log.debug ("Getting Canonicalized Hash done in "+ (System.currentTimeMillis() - start) +"ms.");

            long start1= System.currentTimeMillis();

            digestHashAlgorithm.update (canonicalFormData);

            if (null != digestValueCalculationIOS)
                digestValueCalculationIOS.write (canonicalFormData);

            Log.debug ("Calculating hash over canonicalized hash done in "+ (System.currentTimeMillis() - start1) +"ms.");
        }
        catch (Exception e) {
            Log.exception(e);
            // Every failure, including the canonical write, is reported as a ParseException.
            throw new ParseException ("UTF-8 encoding for hash output failed: " + e.getMessage(), 0);
        }

        return digestHashAlgorithm.digest();
    } // canonicalHash


    /**
     * Decodes Base64 content, removing whitespace if the plain decoding fails.
     * @param textContent    the Base64 data, possibly with whitespace or character references
     * @return the decoded data
     */
    static final byte[] decodeBase64 (String textContent) {

        try {
            // Character references are resolved first. If strict decoding fails, the whitespace of
            // line-wrapped Base64 is removed, and a failure of that second decode propagates.
            return Base64Codec.decode (StringUtil.unescape (textContent));
        }
        catch  (IllegalArgumentException e) {
            return Base64Codec.decode (TextUtil.clean (textContent).replaceAll ("\\s", ""));
        }
    } // decodeBase64


    /**
     * Parses the XAdES QualifyingProperties: signing time, signing certificate digest,
     * signature production place, signer roles, signature time stamps, certificate values
     * and revocation values.
     */
    private final void parseQualifyingProperties() throws ParseException {
        Element signedProperties= qualifyingProperties.getChild (xadesPrefix, "SignedProperties");

        if (null != signedProperties) {

            Element signedSignatureProperties= signedProperties.getChild (xadesPrefix, "SignedSignatureProperties");

            if (null != signedSignatureProperties) {
                String tagName= "SigningTime";
                Element signingTimeNode= signedSignatureProperties.getChild (xadesPrefix, tagName);

                if (null == signingTimeNode)
                    Log.debug ("No "+ tagName +" found in XAdES QualifyingProperties");
                else {
                    String signingTimeStr= signingTimeNode.toContentString().trim();
                    try {
                        // Index of the fraction of seconds or the time zone, after a possible leading minus sign
                        int secondsEnd= signingTimeStr.charAt(0) == '-' ? 20 : 19;
                        int indeksOfTimeZone= secondsEnd;

                        String secfrac;
                        if (signingTimeStr.length() > secondsEnd && signingTimeStr.charAt (secondsEnd) == '.') {
                            String fractionPattern= "";
                            // The first pass steps over the '.', and every later pass steps over
                            // one digit. Each pass also adds one "S", so the pattern is one letter
                            // too long. For ".123Z" the loop stops on 'Z' with "SSSS", and
                            // substring(1) leaves "SSS". That gives the pattern ".SSS", with
                            // indeksOfTimeZone on 'Z'.
                            do {
                                indeksOfTimeZone++;
                                fractionPattern+= "S";
                            } while (indeksOfTimeZone < signingTimeStr.length() && Character.isDigit (signingTimeStr.charAt (indeksOfTimeZone)));
                            secfrac= "."+ fractionPattern.substring (1);
                        } else {
                            secfrac= "";
                        }

                        boolean tzWasZ=       false;
                        boolean tzWasNumeric= false;

                        if (indeksOfTimeZone < signingTimeStr.length()) {
                            switch (signingTimeStr.charAt (indeksOfTimeZone)) {
                                case '+':
                                case '-':
                                    tzWasNumeric= true;
                                    break;
                                case 'Z':
                                    tzWasZ= true;
                                    // 'Z' must be the last character. Anything after it is
                                    // rejected rather than ignored.
                                    if (indeksOfTimeZone != signingTimeStr.length() - 1)
                                        throw new ParseException ("Illegal time zone in "+ signingTimeStr, 0);
                                    break;
                                default:
                                    throw new ParseException (
                                        "Illegal character at time zone start index in "+
                                        signingTimeStr, 0
                                    );
                            }
                        }

                        String signingTime;

                        // Remove the colon from the numeric time zone for SimpleDateFormat
                        if (tzWasNumeric) {
                            // In a numeric zone such as "+02:00" the colon sits three characters
                            // after the sign. Removing it gives "+0200", which is the form the "Z"
                            // pattern letter of SimpleDateFormat parses.
                            int colonIndex= indeksOfTimeZone + 3;
                            signingTime= signingTimeStr.substring (0, colonIndex) + signingTimeStr.substring (colonIndex + 1);
                        } else if (tzWasZ)
                            signingTime= signingTimeStr.substring (0, indeksOfTimeZone);
                        else
                            signingTime= signingTimeStr;

                        SimpleDateFormat df= new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss"+ secfrac + (tzWasNumeric? "Z": ""));
                        // A trailing 'Z' is cut off above and replaced by parsing in UTC. Without
                        // any zone, SimpleDateFormat uses the default time zone of the JVM.
                        if (tzWasZ)
                            df.setTimeZone (TimeZone.getTimeZone ("UTC"));
                        this.signingTime= df.parse (signingTime);
                    } catch (ParseException e) {
                        Log.warn ("XML signing time '"+ signingTimeStr +"' could not be parsed: " + e.getMessage());
                        Log.exception (e);
                    }
                }

                // SigningCertificateV2 is preferred when both are present. Only the first Cert is
                // used.
                Element certificateDigestNode= signedSignatureProperties.getChild (xadesPrefix, "SigningCertificateV2");

                if (null == certificateDigestNode) {
                    certificateDigestNode= signedSignatureProperties.getChild (xadesPrefix, "SigningCertificate");
                }

                if (null != certificateDigestNode) {

                    Element[] signCertChildren= certificateDigestNode.findChildren (xadesPrefix, "Cert");

                    if (null != signCertChildren && signCertChildren.length > 0) {

                        Element certDigestNode= signCertChildren[0].getChild (xadesPrefix, "CertDigest");

                        if (null != certDigestNode) {
                            Element certificateDigestMethod= certDigestNode.getChild (dsigPrefix, "DigestMethod");
                            if (null == certificateDigestMethod)
                                throw new ParseException ("DigestMethod missing in SigningCertificate(V2)", 0);

                            String alg= certificateDigestMethod.getAttribute ("Algorithm");
                            if (alg == null)
                                throw new ParseException ("Algorithm attribute missing in digest method node in SigningCertificate(V2).", 0);

                            Element certificateDigestValue= certDigestNode.getChild (dsigPrefix, "DigestValue");
                            if (null == certificateDigestValue)
                                throw new ParseException ("DigestValue missing in SigningCertificate(V2)", 0);

                            String digestValue= certificateDigestValue.getText();
                            if (digestValue == null)
                                throw new ParseException ("Base64 digest value missing in SigningCertificate(V2).", 0);

                            // The digest and its algorithm are kept so that findSignerCert can
                            // pick the cert whose encoding hashes to it.
                            signingCertDigest  = decodeBase64 (digestValue);
                            signingCertHashAlg = HashAlgorithms.fromUri(alg);
                        }
                    }
                }

                Element signatureProductionPlace= signedSignatureProperties.getChild (xadesPrefix, "SignatureProductionPlaceV2");

                if (null != signatureProductionPlace) {

                    Element city        = signatureProductionPlace.getChild (xadesPrefix, "City");
                    Element streetAddr  = signatureProductionPlace.getChild (xadesPrefix, "StreetAddress");
                    Element region      = signatureProductionPlace.getChild (xadesPrefix, "StateOrProvince");
                    Element zipcode     = signatureProductionPlace.getChild (xadesPrefix, "PostalCode");
                    Element country     = signatureProductionPlace.getChild (xadesPrefix, "CountryName");

                    // Parts are joined with ", " in the order country, postal code, city, region,
                    // street. Only SignatureProductionPlaceV2 is read.
                    StringBuffer place= new StringBuffer();

                    if (null != country   ) place.append (country.getText());

                    if (null != zipcode) {
                        if (place.length() > 0) place.append (", ");
                        place.append (zipcode.getText());
                    }

                    if (null != city    ) {
                        if (place.length() > 0) place.append (", ");
                        place.append (city.getText    ());
                    }

                    if (null != region) {
                        if (place.length() > 0) place.append (", ");
                        place.append (region.getText());
                    }

                    if (null != streetAddr) {
                        if (place.length() > 0) place.append (", ");
                        place.append (streetAddr.getText());
                    }

                    productionPlace= place.toString();
                }


                Element signerRole= signedSignatureProperties.getChild (xadesPrefix, "SignerRoleV2");
                if (null == signerRole) {
                    signerRole= signedSignatureProperties.getChild (xadesPrefix, "SignerRole");
                }

                if (null != signerRole) {

                    Element claimedRolesNode= signerRole.getChild (null, "ClaimedRoles");

                    if (null != claimedRolesNode) {
                        Element[] claimedRoleChildren= claimedRolesNode.findChildren (xadesPrefix, "ClaimedRole");

                        // ClaimedRoles present with no ClaimedRole gives "", while no ClaimedRoles
                        // gives null.
                        claimedRoles= "";
                        if (null != claimedRoleChildren)
                            for (Element claimedRoleNode: claimedRoleChildren)
                                claimedRoles+= claimedRoleNode.toContentString() +" ";
                    }


                    LinkedList<AttributeCertificate> roles= new LinkedList<AttributeCertificate>();

                    Element certifiedRolesNode= signerRole.getChild (xadesPrefix, "CertifiedRolesV2");
                    if (null == certifiedRolesNode)
                        certifiedRolesNode= signerRole.getChild (xadesPrefix, "CertifiedRoles");

                    if (null != certifiedRolesNode) {
                        for (Element certifiedRole: certifiedRolesNode.findChildren (xadesPrefix, "CertifiedRole")) {
                            String base64Value;

                            Iterator certifiedAttrCertNodeList= certifiedRole.childIterator();
                            // A CertifiedRole is either Base64 text or a single
                            // X509AttributeCertificate child.
                            if (!certifiedAttrCertNodeList.hasNext()) {
                                base64Value= certifiedRole.getText();
                                if (null == base64Value)
                                    throw new ParseException ("CertifiedRole in SignerRole(V2) is empty.", 0);
                            } else {
                                Element attrCertNode= (Element) certifiedAttrCertNodeList.next();

                                if (!"X509AttributeCertificate".equals (attrCertNode.getLocalName()))
                                    throw new ParseException ("CertifiedRole in SignerRole(V2) "+
                                        "contains the unsupported "+ attrCertNode.getLocalName(), 0);

                                base64Value= attrCertNode.getText();
                            }

                            if (null != base64Value) {
                                try {
                                    roles.add (new AttributeCertificate (decodeBase64 (base64Value)));
                                }
                                catch (Exception e) {
                                    Log.warn ("Unable to get attribute certificates from SignerRole: "+
                                        e.getMessage());
                                    Log.exception (e);
                                }
                            }

                            // The first child has already been used, so a second one makes the
                            // whole parse fail.
                            if (certifiedAttrCertNodeList.hasNext())
                                throw new ParseException ("CertifiedRole in SignerRole(V2) has more than one child.", 0);
                        } // for all CertifiedRole elements

                        this.certifiedRoles= roles.toArray (new AttributeCertificate[roles.size()]);

                    }

                    // SignedAssertions fail the parse even after the roles have been read.
                    if (null != signerRole.findChildren (xadesPrefix, "SignedAssertions")) {
                        throw new ParseException ("signedAssertions not supported in SignerRole(V2)", 0);
                    }

                } // if signerRole
            } // if signedSignatureProperties
        } // if SignedProperties

        // Find the timestamps and validation data
        Element unsignedProperties= qualifyingProperties.getChild (xadesPrefix, "UnsignedProperties");

        if (null != unsignedProperties) {

            Element unsignedSignatureProperties= unsignedProperties.getChild (xadesPrefix, "UnsignedSignatureProperties");

            if (null != unsignedSignatureProperties) {
                Element[] timeStampChildren= unsignedSignatureProperties.findChildren (xadesPrefix, "SignatureTimeStamp");

                if (null != timeStampChildren) {

                    LinkedList<CertificateHolder> timeStampList= new LinkedList<CertificateHolder>();

                    for (Element timeStamp: timeStampChildren) {

                        Element encapsulatedTimeStamp= timeStamp.getChild (xadesPrefix, "EncapsulatedTimeStamp");

                        if (null == encapsulatedTimeStamp)
                            throw new ParseException ("EncapsulatedTimeStamp missing in SignatureTimeStamp", 0);

                        String encapsulatedData= encapsulatedTimeStamp.getText();

                        // A time stamp without text is skipped without error.
                        if (null != encapsulatedData) {
                            CertificateHolder timeStampSignature;

                            try {
                                timeStampSignature = new CertificateHolder (
                                    (DerSequence) Asn1Parser.parse (decodeBase64 (encapsulatedData))
                                );
                            } catch (Exception e) {
                                Log.exception (e);
                                throw new ParseException ("Could not parse the SignatureTimeStamp: " + e.getMessage(), 0);
                            }

                            timeStampList.add (timeStampSignature);
                        }

                        Element canonicalizationMethodNode= timeStamp.getChild (dsigPrefix, "CanonicalizationMethod");

                        boolean canonicalizeExclusive;
                        if (null == canonicalizationMethodNode) {
                            canonicalizeExclusive= false;
                            Log.warn ("CanonicalizationMethod missing in SignatureTimeStamp. Will try http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                        } else {
                            Boolean useInclusiveCanon= parseCanonicalization (canonicalizationMethodNode);
                            if (null == useInclusiveCanon)
                                throw new ParseException ("Unknown canonicalization method algorithm found in SignatureTimeStamp: " + canonicalizationMethodNode, 0);
                            canonicalizeExclusive= !useInclusiveCanon.booleanValue();
                        }

                        if (canonicalizeExclusive)
                            Log.warn ("Exclusive canonicalization for timestamps not supported, but will try validation anyway.");
                    } // for all timeStamps
                    // No parsed time stamp gives null, not an empty array.
                    timeStamps= timeStampList.isEmpty()? null: timeStampList.toArray (new CertificateHolder[timeStampList.size()]);

                }

                Element certificateValues= unsignedSignatureProperties.getChild (xadesPrefix, "CertificateValues");
                if (null != certificateValues) parseCaCerts (certificateValues);

                Element attrAuthoritiesCertValues= unsignedSignatureProperties.getChild (xadesPrefix, "AttrAuthoritiesCertValues");
                if (null != attrAuthoritiesCertValues) parseCaCerts (attrAuthoritiesCertValues);

                Element revocationValues= unsignedSignatureProperties.getChild (xadesPrefix, "RevocationValues");
                if (null != revocationValues) parseOcspValues (revocationValues);

                Element attributeRevocationValues= unsignedSignatureProperties.getChild (xadesPrefix, "AttributeRevocationValues");
                if (null != attributeRevocationValues) parseOcspValues (attributeRevocationValues);
            }
        }
    }


    /**
     * Certificates go into the same set as the KeyInfo certificates, so they are also candidates
     * for the signer's cert. A cert that cannot be parsed aborts the parse.
     */
    private final void parseCaCerts (Element certificateValues) throws ParseException {
        Element[] caCertNodes= certificateValues.findChildren (xadesPrefix, "EncapsulatedX509Certificate");

        if (null != caCertNodes) {
            for (Element caCertNode: caCertNodes) {
                String certText= caCertNode.getText();

                if (null != certText) {
                    X509Cert cacert;
                    try {
                        cacert= new X509Cert ((DerSequence) Asn1Parser.parse (decodeBase64 (certText)));
                    }
                    catch (Exception e) {
                        Log.exception (e);
                        throw new ParseException ("Could not parse a XAdES CA certificate " + e.getMessage(), 0);
                    }
                    caCerts.add (cacert);
                }
            }
        }
    }




    /**
     * Only the OCSPValues child is read. A response that cannot be decoded aborts the whole parse.
     */
    private final void parseOcspValues (Element ocspValues) throws ParseException {
        Element ocspNodes= ocspValues.getChild (xadesPrefix, "OCSPValues");

        if (null != ocspNodes) {
            Element[] ocspValueNodes= ocspNodes.findChildren (xadesPrefix, "EncapsulatedOCSPValue");
            if (null != ocspValueNodes) {
                for (Element ocspNode: ocspValueNodes) {
                    String ocspResponseStr= ocspNode.getText();

                    if (null != ocspResponseStr) {
                        OcspResponseData ocspResponse;
                        try {
                            ocspResponse= new OcspResponseData (decodeBase64 (ocspResponseStr));
                        }
                        catch (Exception e) {
                            Log.exception (e);
                            throw new ParseException ("Could not parse the OCSP response: " + e.getMessage(), 0);
                        }
                        // Exactly one status has to be there
                        SingleResponse[] certStatuses= ocspResponse.getResponses();
                        if (null == certStatuses) Log.warn ("Ignoring OCSP response in XAdES since there is no cert status in it: "+ ocspResponse.toString());
                        else if (certStatuses.length != 1) Log.warn ("Ignoring OCSP response in XAdES since there are "+ certStatuses.length +" cert status in it: "+ ocspResponse.toString());
                        else if (null == caCerts && null == certifiedRoles) Log.warn ("Ignoring OCSP response in XAdES since there are no certificates to assign them to.");
                        else {
                            SingleResponse certStatus= certStatuses[0];
                            synchronized (caCerts) {
                                // The response is stored for the first cert it matches only. The
                                // attribute certificates below are then searched independently.
                                for (X509Cert caCert: caCerts) if (
                                    assignOcspResponse (certStatus, ocspResponse, caCert)
                                ) break;
                            }
                            if (null != certifiedRoles) for (AttributeCertificate attrCert: certifiedRoles)
                                if (assignOcspResponse (certStatus, ocspResponse, attrCert)) break;
                        }
                    }
                } // for all responses
            }
        }
    }


    /**
     * Checks whether the certificate or attribute certificate is the one the OCSP cert status
     * is about, and if so stores the response for it.
     * @return true if the response was assigned to the certificate
     */
    private final boolean assignOcspResponse (
        SingleResponse        certStatus,
        OcspResponseData   ocspResponse,
        Certificate receiver
    ) {
        CertId certIDHashes= certStatus.getCertId();
        // The serial number is compared first. The issuer name hash is only computed for a cert
        // with the same serial.
        if (certIDHashes.getSerialNumber().equals (receiver.getSerialNumber())) {
            PublicKeyInfo requestHasher;
            try {
                requestHasher= HashAlgorithms.forOid (certIDHashes.getHashAlgorithm().getAlgorithm());
            }
            catch (UnsupportedAlgorithmException e) {
                Log.warn ("Unsupported hash algorithm in OCSP response to assign to a base certificate.");
                Log.exception (e);
                // An unknown hash algorithm only skips this receiver. The caller goes on with the
                // next cert.
                return false;
            }
            try {
                // The issuer's name; X509Cert.getIssuer() gives the subject.
                requestHasher.update (receiver.getIssuerName().getEncoded());
            }
            catch (Exception e) {
                Log.warn ("Ignoring OCSP response in XAdES due to issuer name error: "+ e.getMessage());
            }
            if (ByteUtil.areEqual (requestHasher.digest(), certIDHashes.getIssuerNameHash())) {
               responseAssigner.put (receiver.getEncoded(), ocspResponse.getEncoded());
               return true;
            }
        }
        return false;
    }




    /**
     * Collects the certificates and the X509SubjectName from all X509Data children of the given element.
     * @param keyInfoNode  the KeyInfo element or the element a RetrievalMethod points to
     * @return false if there is no X509Data
     */
    private final boolean parseKeyInfo (Element keyInfoNode)
    throws ParseException {

        Element[] x509DataChildren= keyInfoNode.findChildren (null, "X509Data");

        if (null == x509DataChildren)
            return false;

        for (int i= 0; i < x509DataChildren.length; i++) {
            Element[] x509CertificateChildren= x509DataChildren[i].findChildren (null, "X509Certificate");

            if (null != x509CertificateChildren) {
                for (int c= 0; c < x509CertificateChildren.length; c++) {
                    String base64Data= x509CertificateChildren[c].toContentString();

                    if (null == base64Data)
                        throw new ParseException ("X509Certificate has no content", 0);

                    byte[] certBytes= decodeBase64 (base64Data);

                    X509Cert cert;
                    try {
                        cert= new X509Cert (certBytes);
                    }
                    catch (Exception e) {
                        Log.exception (e);
                        throw new ParseException ("X509Cert is unreadable: " + e.toString(), 0);
                    }
                    // The KeyInfo certificates, the signer's own included, are kept in caCerts.
                    // Because it is a set, getCaCerts returns the signer's cert as well.
                    caCerts.add (cert);
                }
            }

            Element x509SubjectName= x509DataChildren[i].getChild (null, "X509SubjectName");

            if (null != x509SubjectName) {
                // Only one X509SubjectName is allowed across all X509Data elements, since it alone
                // selects the signer's cert.
                if (null != this.subjectName)
                    throw new ParseException ("Found several X509SubjectName in X509Data.", 0);
                this.subjectName= x509SubjectName;
            }
        }

        return true;
    } // parseKeyInfo


    /**
     * Finds the signer's cert among the collected certificates: the only one, or the one
     * matching the XAdES signing certificate digest, or the one whose common name matches
     * the CN of the X509SubjectName.
     */
    private final X509Cert findSignerCert()
    throws ParseException {
        int X509CertFounds= caCerts.size();

        if (X509CertFounds < 1)
            throw new ParseException ("No X509Certificate found in any X509Data", 0);

        if (X509CertFounds == 1) {
            // Iterating a Collections.synchronizedSet needs a manual lock on the set. The same
            // applies wherever caCerts is traversed.
            synchronized (caCerts) {
                return caCerts.iterator().next();
            }
        }

        // With several certificates, only the SigningCertificate digest or the X509SubjectName can
        // choose among them.
        if (null == subjectName && null == signingCertDigest) {
            throw new ParseException (
                "Found several X509Certificate, but no X509SubjectName in any X509Data below KeyInfo nor a SigningCertificate(V2)",
                0
            );
        }

        X509Cert matchingCert= null;

        synchronized (caCerts) {
            for (X509Cert cert: caCerts) {
                // First try the signing certificate digest
                if (null != signingCertHashAlg  &&  null != signingCertDigest) {
                    signingCertHashAlg.reset();
                    signingCertHashAlg.update (cert.getEncoded());
                    if (ByteUtil.areEqual (signingCertDigest, signingCertHashAlg.digest()))
                        return cert;
                }

                // Tokenize the subject name by commas; a token without '=' continues the previous value
                if (null != subjectName) {
                    String commonName= cert.getSubject().getCommonName();
                    StringTokenizer stringParser= new StringTokenizer (subjectName.getRawText(), ",");

                    String lastAttribute= null;
                    while (stringParser.hasMoreTokens()) {
                        String token= stringParser.nextToken();
                        String candidate= token.trim();
                        int equalSignIndex= candidate.indexOf ('=');

                        if (equalSignIndex < 0) {
                            candidate= (lastAttribute + "," + token).trim();
                            equalSignIndex= candidate.indexOf ('=');
                        } else lastAttribute= token;

                        // Both the keyword and the value must be non-empty; "CN=" and "=x" are
                        // skipped.
                        if (equalSignIndex > 0  &&  equalSignIndex < candidate.length() - 1) {
                            String keyword= candidate.substring (0, equalSignIndex).trim();
                            String value= candidate.substring (equalSignIndex + 1).trim();

                            // A quoted value is compared without its surrounding quotes.
                            if (value.startsWith ("\"")) value= value.substring (1);
                            if (value.endsWith  ("\"")  &&  value.length() > 1)
                                value= value.substring (0, value.length() - 1);

                            if (keyword.equalsIgnoreCase ("CN")  &&  value.equals (commonName)) {
                                // Two certificates with the same CN cannot be told apart, so this
                                // is an error rather than a choice.
                                if (null != matchingCert) throw new ParseException (
                                    "Several of the X509Certificate match the X509SubjectName below KeyInfo", 0
                                );
                                matchingCert= cert;
                            }
                        }
                    }
                }
            }
        } // foreach certs

        if (null == matchingCert)
            throw new ParseException (
                "None of the X509Certificate matches the X509SubjectName or the certificate hash below KeyInfo", 0
            );

        return matchingCert;
    } // findSignerCert



    /**
     * Returns the canonicalized data of all references, verifying the signature first if needed.
     */
    public byte[] getToBeSignedData() {
        if (null == toBeSignedData) {
            try {
                // Verifying without dates fills toBeSignedData. On any failure, null is returned.
                verify (0, null, null, false, null);
            }
            catch (Exception e) {
                Log.error ("Cannot get to be signed XML data: " + e.getMessage());
                Log.exception (e);
            }
        }

        return toBeSignedData;
    } // getToBeSignedData



    /**
     * Returns the signing time from the XAdES, or null.
     */
    public Date getSigningTime() {
        return signingTime;
    } // getSigningTime



    public String getProductionPlace() {
        return productionPlace;
    } // getProductionPlace

    /**
     * Returns the exclusively canonicalized SignatureValue element, as used for a SignatureTimeStamp.
     */
    public byte[] getCanonicalSignatureValue()
    throws ParseException {
        // Exclusive canonicalization; the null node set writes the whole SignatureValue element.
        return canonicalizeSignatureValue (false);
    } // getCanonicalSignatureValue


    /**
     * Returns the canonicalized SignatureValue element.
     * @param inclusiveCanonicalization  whether inclusive or exclusive canonicalization is used
     */
    private final byte[] canonicalizeSignatureValue (boolean inclusiveCanonicalization)
    throws ParseException {
        try {
            ByteArrayOutputStream part= new ByteArrayOutputStream();

            BufferedWriter bufferedCanonicalFormOS= new BufferedWriter (
                new OutputStreamWriter (part, encoding)
            );

            HashMap namespaces= new HashMap();

            signatureValueElement.writeNodes (
                bufferedCanonicalFormOS, null, namespaces, inclusiveCanonicalization ? 2 : 3
            );

            bufferedCanonicalFormOS.close();

            return part.toByteArray();

        } catch (Exception e) {
            Log.exception (e);
            throw new ParseException (
                "Could not canonicalize the SignatureValue element to compute a SignatureTimeStamp: "+
                e.getMessage(), 0
            );
        }
    } // canonicalizeSignatureValue


    /**
     * Returns the attribute certificates of the certified roles in this signature.
     * @param forCert        if not null, only attribute certificates whose holder serial number
     *                       equals the serial number of this cert are returned
     */
    public Enumeration<AttributeCertificate> getCertifiedRoles (X509Cert forCert) {
        Vector<AttributeCertificate> collect= new Vector<AttributeCertificate>();

        if (null != certifiedRoles)
        for (AttributeCertificate role: certifiedRoles)
            if (null == forCert)
                collect.add (   role);
            else if (role.getBaseCertSerial().equals (forCert.getSerialNumber ()))
                collect.add (   role);

        return collect.elements();
    } // getCertifiedRoles


    /**
     * Returns the certificates found in the KeyInfo and in the XAdES CertificateValues
     * and AttrAuthoritiesCertValues.
     */
    public X509Cert[] getCaCerts() {

        X509Cert[] certs;
        synchronized (caCerts) {
            Set certSet= caCerts;
            certs= (X509Cert[]) certSet.toArray (new X509Cert[certSet.size()]);
        }

        return certs;
    } // getCaCerts


    /** Returns the content of the XAdES ClaimedRole elements, each followed by a space, or null if absent. */
    public String getClaimedRoles() {
        return claimedRoles;
    } // getClaimedRoles

   /**
     * The hash algorithm of a signature method and whether RSA PSS is used.
     */
    class SignatureAlgorithm {

        /** The digest hash algorithm used in the signature */
        private PublicKeyInfo digest;
        /** Whether RSA PSS is used */
        private boolean pss;


        /**
         * The digest and PSS flag of a signature method URI.
         */
        public SignatureAlgorithm (PublicKeyInfo digest, boolean pss) {
            this.digest= digest;
            this.pss=    pss;
        }

        /**
         * Returns the digest hash algorithm.
         */
        public PublicKeyInfo getDigest() {
            return digest;
        }


        /**
         * Returns whether RSA PSS is used.
         */
        private final boolean isPss() {
            return pss;
        }

    } // SignatureAlgorithm


}
