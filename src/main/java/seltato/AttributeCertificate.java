/*
 * Parses a DER attribute certificate into its holder, issuer, serial number, validity period,
 * attributes and extensions, and picks the digest that matches its signature algorithm. Every
 * constructor ends in parseCertificate. It walks the signed info with a running offset, hands the
 * holder to parseSubject and the issuer to parseIssuer, and fills the protected fields inherited
 * from Certificate. getSignedData later hashes the stored signed info with that digest so the
 * inherited verifySignature can check it. Attributes are grouped by OID in a map, while extensions
 * are kept in a list in encoded order and searched linearly.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
* Attribute certificate parsed from its DER encoding.
*/
public class AttributeCertificate
   extends Certificate {

   /**
    * Text of all attributes, built once by attributesToString when parsing and returned as is
    * afterwards.
    */
   private String          attributesText;
   private Name baseCertIssuer;
   private BigInteger      baseCertSerial;
   /**
    * Set only when the holder is given as entity names; stays null for the other holder forms.
    */
   private Vector<X500NameEntry>   entityNames;
   private byte[]          digestValue;
   private Oid             digestAlgorithm;
   /**
    * Attribute values grouped by OID; each array holds the values in the order they were encoded
    * for that OID.
    */
   private HashMap<Oid,Attribute[]> attributesMap;
   /**
    * Extensions in encoded order; getAttributes scans this list, not attributesMap.
    */
   private LinkedList<Attribute> extensionList;

   /**
    * Signed part of the certificate; getSignedData hashes its encoding.
    */
   private DerSequence     attributeInfo;
   /**
    * Whole certificate sequence; after a content info wrapper is cut away it holds only the inner
    * certificate, so getEncoded returns the inner form.
    */
   private DerSequence certSequence;
   /**
    * PSS parameters from the algorithm inside the signed info; their hash OID is reused when the
    * outer signature parameters are built.
    */
   private RsaPssParams pssParams;

   public AttributeCertificate(byte[] encodedCert)
         throws ParseException, IOException {

      this(new ByteArrayInputStream(encodedCert));
   }

   public AttributeCertificate(InputStream input)
         throws ParseException, IOException {

      // The stream must decode to a single sequence; any other top-level type is rejected before
      // parsing starts.
      RevocationInfo asn1Obj = Asn1Parser.parse(input);
        if (asn1Obj instanceof DerSequence) {
            this.certSequence = (DerSequence) asn1Obj;

        } else {
            throw new ParseException("Invalid attrCert class: " + asn1Obj.getClass().getName(), 0);
        }

        // The map is created here, but parseCertificate replaces it with the parsed one.
        this.attributesMap = new HashMap<Oid,Attribute[]>();

        parseCertificate();
   }

   public AttributeCertificate(DerSequence newCertSeq)
         throws ParseException {

      this.certSequence = newCertSeq;
      this.attributesMap = new HashMap<Oid,Attribute[]>();
      parseCertificate();
   }

   @Override
   protected DerSequence getRawSequence() {
      return certSequence;
   }

   /**
    * Layout relied on: element 0 is the signed info, element 1 the signature algorithm, element 2
    * the signature value. Within the signed info, the order is optional version, holder, issuer,
    * algorithm, serial, validity, attributes, then extension sequences.
    */
   protected synchronized void parseCertificate()
         throws ParseException {

      RevocationInfo tmpObj = certSequence.get(0);
      // When element 0 is the content info OID, the certificate sits in element 1, and all later
      // reads use that inner sequence.
      if (tmpObj instanceof Oid
            && ((Oid) tmpObj).matches(Oid.CONTENT_INFO_TYPE)) {
         // Wrapped in a content info. Cut away outer sequence.
         certSequence = (DerSequence) certSequence.get(1);
      }
      attributeInfo = (DerSequence) certSequence.get(0);
      // astOff is the index of the next unread element of the signed info and moves up by one for
      // each field read.
      int astOff = 0;
      tmpObj = attributeInfo.get(astOff);
      byte[] noVersionField = { 0 };
      // Version defaults to 0 when no integer leads the signed info; with a leading integer the
      // offset moves past it, so every later field shifts by one.
      version = new BigInteger(noVersionField);
      if (tmpObj instanceof DerInteger) {
         astOff += 1;
         version = ((DerInteger) tmpObj).getValue();
      }
      RevocationInfo subjectObj = attributeInfo.get(astOff++);
      // Parse subject
      if (version.intValue() == 1) {
         DerSequence subjectSeq = (DerSequence) subjectObj;
         for (int i = 0; i < subjectSeq.size(); i++) {
            parseSubject((TaggedObject) subjectSeq.get(i));
         }
      } else {
         parseSubject((TaggedObject) subjectObj);
      }
      // Parse issuer
      RevocationInfo issuerObj = attributeInfo.get(astOff++);
      if (issuerObj instanceof TaggedObject) {
         // A tagged issuer is read as tag 16, the ASN.1 SEQUENCE tag. Tagged entries inside it are
         // rejected, and plain sequences go to parseIssuer.
         DerSequence issuerV2Seq = (DerSequence) ((TaggedObject) issuerObj)
               .getContentAs(16);
         for (int i = 0; i < issuerV2Seq.size(); i++) {
            RevocationInfo obj = issuerV2Seq.get(i);
            if (obj instanceof TaggedObject) {
               TaggedObject taggedObj = (TaggedObject) obj;
               throw new ParseException(
                     "attrCert issuer V2 tag " + taggedObj.getTag(), 0);
            } else {
               parseIssuer((DerSequence) obj);
            }
         }
      } else {
         parseIssuer((DerSequence) issuerObj);
      }
      // Parse signature algorithm
      AlgorithmIdentifier algId = new AlgorithmIdentifier((DerSequence) attributeInfo
            .get(astOff++));
      // Only the RSA-PSS algorithm carries parameters worth keeping; they are needed later to
      // build the outer signature parameters.
      if (algId.getAlgorithm().matches(Oid.RSASSA_PSS)) {
          this.pssParams = new RsaPssParams((DerSequence) algId.getParameters(), null);
      }
      // serial
      serialNumber = ((DerInteger) attributeInfo.get(astOff++)).getValue();
      // Parse valid times
      DerSequence validitySeq = (DerSequence) attributeInfo.get(astOff++);
      notBefore = (DerTime) validitySeq.get(0);
      notAfter = (DerTime) validitySeq.get(1);
      // Parse Attributes
      attributesMap = parseAttributes( (DerSequence) attributeInfo.get(astOff++));
      // The attributes sequence is required here; an absent one makes the cast or index fail.
      attributesText = attributesToString(attributesMap);
      this.extensionList = new LinkedList<Attribute>();
      Attribute attr;
      // Every element left after the attributes must be a sequence of extensions. The error offset
      // on a bad extension is the index of the enclosing element.
      for (; astOff < attributeInfo.size(); astOff++) {
          tmpObj = attributeInfo.get(astOff);
          if (tmpObj instanceof DerSequence) {
              DerSequence extSeq = (DerSequence) tmpObj;
              for (int i = 0; i < extSeq.size(); i++) {
                  DerSequence curExt = (DerSequence) extSeq.get(i);
                  try {
                      attr = Attribute.fromExtension(curExt);
                      extensionList.add(attr);
                  } catch (IOException e) {
                      throw new ParseException("Cannot parse attrCert ext:  " + e.getMessage(), astOff);
                  }
              }
          } else {
              throw new ParseException("attrUniqueId", 0);
          }
      }

      /*
       * Get the signature info.
       */
      // Get Signature Alg Id
      DerSequence signAlgSequence = (DerSequence) certSequence
            .get(1);
      AlgorithmIdentifier signatureAlgId = new AlgorithmIdentifier(signAlgSequence);
      signatureAlgorithm = signatureAlgId.getAlgorithm();
      // isVersion2 is true when the outer algorithm identifier has more than one component, for
      // example an OID plus parameters.
      isVersion2 = signatureAlgId.getComponentCount() > 1;
      if(super.signatureAlgorithm.matches(Oid.RSASSA_PSS)) {
          // Outer PSS parameters are accepted only if the signed info also had them. Their hash
          // OID is passed on, and the digest is looked up from the resulting parameters.
          if(null == this.pssParams) {
              throw new ParseException(
                      "Found RSA-PSS parameters in the signature algorithm of the certificate but not in TBSCertificate.",
                      0);
          }
          Oid hashOid = this.pssParams.getHashAlgorithm();
          this.signatureParams = new RsaPssParams((DerSequence)signatureAlgId.getParameters(), hashOid);
          hashFunction = HashAlgorithms.forOid(signatureParams.getHashAlgorithm());
      } else if (signatureAlgorithm.matches(Oid.SHA1_WITH_RSA)) {
         hashFunction = new Sha1();
      } else if (signatureAlgorithm.matches(Oid.SHA256_WITH_RSA)) {
         hashFunction = new Sha256();
      } else if (signatureAlgorithm.matches(Oid.SHA384_WITH_RSA)) {
         hashFunction = new Sha384();
      } else if (signatureAlgorithm.matches(Oid.SHA512_WITH_RSA)) {
         hashFunction = new Sha512();
      } else if (signatureAlgorithm.matches(Oid.SHA224_WITH_RSA)) {
         hashFunction = new Sha224();
      } else if(signatureAlgorithm.matches(Oid.SHA3_256_WITH_RSA)) {
         hashFunction = new Sha3_256();
      } else if(signatureAlgorithm.matches(Oid.SHA3_384_WITH_RSA)) {
         hashFunction = new Sha3_384();
      } else if(signatureAlgorithm.matches(Oid.SHA3_512_WITH_RSA)) {
         hashFunction = new Sha3_512();
      } else if(signatureAlgorithm.matches(Oid.SHA3_224_WITH_RSA)) {
         hashFunction = new Sha3_224();
      } else if(signatureAlgorithm.matches(Oid.SHA512_256_WITH_RSA)) {
         hashFunction = new Sha512_256();
      } else if (signatureAlgorithm.matches(Oid.MD5_WITH_RSA)) {
         hashFunction = new Md5();
      } else if (signatureAlgorithm.matches(Oid.MD2_WITH_RSA)) {
         hashFunction = new Md2();
      } else if (signatureAlgorithm.matches(Oid.SHA512_224_WITH_RSA)) {
         hashFunction = new Sha512_224();
      } else if (signatureAlgorithm.matches(Oid.RSA_WITH_RIPEMD160)) {
         hashFunction = new Ripemd160Digest();
      } else if (signatureAlgorithm.matches(Oid.RSA_WITH_RIPEMD256)) {
         hashFunction = new Ripemd256Digest();
      } else if (signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA1)) {
         hashFunction = new Sha1();
      } else if (signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA224)) {
         hashFunction = new Sha224();
      } else if (signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA256)) {
         hashFunction = new Sha256();
      } else if (signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA384)) {
         hashFunction = new Sha384();
      } else if (signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA512)) {
         hashFunction = new Sha512();
      } else if(signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA3_224)) {
         hashFunction = new Sha3_224();
      } else if(signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA3_256)) {
         hashFunction = new Sha3_256();
      } else if(signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA3_384)) {
         hashFunction = new Sha3_384();
      } else if(signatureAlgorithm.matches(Oid.ECDSA_WITH_SHA3_512)) {
         hashFunction = new Sha3_512();
      } else {
         throw new ParseException(
               "Unknown hash algorithm used by this attribute certificate: "
                     + signatureAlgId.toString(), 0);
      }
      // Get the signature
      DerOctetString sig = (DerOctetString) certSequence.get(2);
      // Element 2 of the certificate must be an octet string; its raw octets are kept as the
      // signature.
      signatureValue = sig.getOctets();
   }

   /**
    * Fills exactly one holder form according to the tag: 0 sets base issuer and serial, 1 sets
    * entity names, 2 sets digest algorithm and value. Any other tag throws.
    */
   private final void parseSubject(final TaggedObject subject)
         throws ParseException {

      DerSequence seq;
      switch (subject.getTag()) {

      case 0: // Base Certificate ID
         // The base certificate ID is read as a sequence. If that gives fewer than two elements,
         // the untagged content is used instead, so both encodings yield issuer at index 0 and
         // serial at index 1.
         DerSequence certIdSeq = (DerSequence) subject.getContentAs(16);
         if (certIdSeq.size() < 2) {
            certIdSeq = (DerSequence) subject.getContent();
         }
         DerSequence issuer = (DerSequence) certIdSeq.get(0);
         TaggedObject taggedIssuerObj = (TaggedObject) issuer.get(0);
         // The issuer's first general name decides the form: tag 4 is a directory name, tag 0 an
         // other name. Any other tag leaves baseCertIssuer null, but the serial is still read.
         switch (taggedIssuerObj.getTag()) {
         case 4:
            DerSequence issuerSeq;
            try {
               issuerSeq = (DerSequence) taggedIssuerObj.getContent();
               this.baseCertIssuer = new Name(issuerSeq);
            } catch (Exception e) {
        	   issuerSeq = (DerSequence) taggedIssuerObj.getContentAs(16);
               this.baseCertIssuer = new Name(issuerSeq);
            }
            break;
         case 0:
            DerSequence sdnSequence = (DerSequence) taggedIssuerObj
                  .getContentAs(16);
            Oid typeOid = (Oid) sdnSequence.get(0);
            // Only the directory name other-name type is accepted; its name is the first element
            // of the sequence inside the tagged value.
            if (typeOid.matches(Oid.DIRECTORY_NAME_OTHER_NAME)) {
               TaggedObject taggedSDN = (TaggedObject) sdnSequence
                     .get(1);
               DerSequence derSdnSequence = (DerSequence) taggedSDN
                     .getContentAs(16);
               DerSequence seqWithDirName = (DerSequence) derSdnSequence
                     .get(0);
               this.baseCertIssuer = new Name(seqWithDirName);
            } else {
               throw new ParseException("Found unknown type "
                     + typeOid.toString() + " in base cert issuer other name", 0);
            }
            break;
         default:
            break;
         }
         this.baseCertSerial = ((DerInteger) certIdSeq.get(1))
               .getValue();
         break;

      case 1: // Entity Name
         seq = (DerSequence) subject.getContentAs(16);
         // A fresh list is made each time, so in a version 1 subject with two entity-name entries
         // only the last one is kept.
         entityNames = new Vector<X500NameEntry>();
         for (int i = 0; i < seq.size(); i++) {
            entityNames.add(new X500NameEntry((TaggedObject) seq
                  .get(i)));
         }
         break;

      case 2: // Object Digest Info
         seq = (DerSequence) subject.getContentAs(16);
         // Element 0 is always skipped, and an OID at element 1 is skipped too. For example,
         // [type, alg, digest] reads alg at 1 and digest at 2, while [type, oid, alg, digest]
         // reads them at 2 and 3.
         int off = 1;
         if (seq.get(1) instanceof Oid) {
            // skip digestObjectType
            off++;
         }
         // Get digest algorithm oid
         DerSequence derSeq = (DerSequence) seq.get(off++);
         digestAlgorithm = (Oid) derSeq.get(0);
         // Get digestValue
         digestValue = ((DerOctetString) seq.get(off)).getOctets();
         break;

      default:
         throw new ParseException("Found tag " + subject.getTag()
               + " in AttributeCertificateInfo.subject. But only 0, 1 and 2"
               + " are allowed.", 0);
      }
   }

   /**
    * Each entry must be tagged; its directory name overwrites issuer, so the last entry's name is
    * the one kept.
    */
   private final void parseIssuer(final DerSequence issuerSeq)
         throws ParseException {

      for (int i = 0; i < issuerSeq.size(); i++) {
         X500NameEntry entry = new X500NameEntry((TaggedObject) issuerSeq
               .get(i));
         issuer = entry.getDirectoryName();
      }
   }

   @Override
   public Attribute[] getAttributes(final Oid oid) {
       // Matches by OID equality over the extension list and returns null, not an empty array,
       // when nothing matches.
       LinkedList<Attribute> attrList = new LinkedList<Attribute>();
       for(Attribute attr : this.extensionList) {
           if (attr.getOid().equals(oid)) {
               attrList.add(attr);
           }
       }
       return (attrList.isEmpty() ? null : attrList.toArray(new Attribute[attrList.size()]));
   }

   @Override
   public Attribute[] getAttributesByOid(final Oid oid) {
      // Returns the map entry directly, or null when the OID has no attribute.
      return attributesMap.get(oid);
   }

   public String getAttributesText() {
      return attributesText;
   }

   public BigInteger getBaseCertSerial() {
      return baseCertSerial;
   }

   /** The holder: base certificate issuer and serial, entity names or object digest. */
   public String getHolderInfo() {
      // A set serial takes precedence over entity names, and entity names take precedence over the
      // digest form.
      if (null != baseCertSerial) {
         return "base certificate " + baseCertIssuer + ", SN=0x" + baseCertSerial.toString(16);
      }
      return null != entityNames ? "entity " + entityNames : "object digest " + HexUtil.toHex(digestValue);
   }

   @Override
   public byte[] getEncoded() {
      return certSequence.getEncoded();
   }

   @Override
   public void writeTo(final OutputStream out)
         throws IOException {
      
      certSequence.writeTo(out);
   }

   @Override
   public byte[] getSignedData()
         throws IOException {

      // The encoding of the signed info alone is hashed. A new digest instance is taken per call,
      // so repeated calls do not share digest state.
      byte[] tbsBytes = attributeInfo.getEncoded();
      PublicKeyInfo sigHash = hashFunction.newInstance();
      sigHash.update(tbsBytes);
      return sigHash.digest();
   }

   @Override
   public String toFormattedString(String aIndent, boolean newLine)
         throws ParseException {

      // Each indent level adds four spaces to the previous one.
      final String indent1 = aIndent + "    ";
      final String indent2 = indent1 + "    ";
      String indent3 = indent2 + "    ";
      String indent4 = indent3 + "    ";
      final String indent5 = indent4 + "    ";
      final String indent6 = indent5 + "    ";
      StringBuffer sb = new StringBuffer();
      if (newLine) {
         sb.append(aIndent);
      }
      sb.append("{\n");

      sb.append(indent1 + "attributeCertificateInfo = " + '\n');
      sb.append(indent1 + '{' + '\n');
      sb.append(indent2 + "version = " + version + '\n');
      // Each holder form prints only when its field is set, so normally just one of the three
      // blocks appears.
      if (null != baseCertIssuer) {
         sb.append(indent2 + "subject (reference to base certificate) = ");
         sb.append('\n');
         sb.append(indent2 + "{" + '\n');
         sb.append(indent3 + "issuer = " + '\n');
         sb.append(baseCertIssuer.toFormattedString(indent3, true) + '\n');
         sb.append(indent3 + "serialNumber base cert = "
               + baseCertSerial.toString(10) + '\n');
         sb.append(indent2 + '}' + '\n');
      }
      if (null != entityNames) {
         sb.append(indent2 + "subject (entity names) = ");
         sb.append('\n');
         sb.append(indent2 + "{" + '\n');
         for (int i = 0; i < entityNames.size(); i++) {
            RevocationInfo entityName = entityNames
                  .get(i);
            sb.append(entityName.toFormattedString(indent3, true) + '\n');
         }
         sb.append(indent2 + '}' + '\n');
      }
      if (null != digestValue) {
         sb.append(indent2 + "subject (digest) = ");
         sb.append('\n');
         sb.append(indent2 + "{" + '\n');
         sb.append(indent3 + "digest algorithm = " + digestAlgorithm + '\n');
         sb.append(indent3 + "digest = " + HexUtil.toHex(digestValue) + '\n');
         sb.append(indent2 + '}' + '\n');
      }
      sb.append(indent2 + "issuer = " + '\n');
      sb.append(issuer.toFormattedString(indent2, true) + '\n');
      sb.append(indent2 + "signature algorithm = "
            + signatureAlgorithm.toString() + '\n');
      sb.append(indent2 + "serialNumber = " + serialNumber.toString(10) + '\n');
      sb.append(indent2 + "valid not before = " + notBefore.toString() + '\n');
      sb.append(indent2 + "valid not after = " + notAfter.toString() + '\n');
      sb.append(indent2 + "attributes = " + '\n');
      sb.append(indent2 + "{" + '\n');
      Attribute[] attributes;
      // Attributes print in the map's iteration order, which need not match the encoded order.
      Iterator<Attribute[]> itr = attributesMap.values().iterator();
      while (itr.hasNext()) {
         attributes = itr.next();
         for (Attribute attribute : attributes) {
            sb.append(attribute.getOid().toFormattedString(indent3, true));
            sb.append(" = ");
            sb.append(attribute.toFormattedString(indent3, false) + '\n');
         }
      }
      sb.append(indent2 + '}' + '\n');
      if(this.extensionList.size() > 0) {
          sb.append(indent2 + "extensions = " + '\n');
          sb.append(indent2 + "{" + '\n');

          for(Attribute extAttr : this.extensionList ) {
              sb.append(extAttr.getOid().toFormattedString(indent3, true));
              sb.append(" = ");
              sb.append(extAttr.toFormattedString(indent3, false) + '\n');
          }
          sb.append(indent2 + '}' + '\n');
      }
      sb.append(indent1 + '}' + '\n');

      // The signature algorithm shown is the raw OID element of the outer algorithm sequence, not
      // the parsed field.
      DerSequence sigAlgSequence = (DerSequence) certSequence
            .get(1);
      sb.append(indent1 + "signatureAlgorithm = "
            + (sigAlgSequence.get(0).toString()) + '\n');
      sb.append(indent1 + "signatureValue =");
      appendBytes( signatureValue, sb, indent5, false);
      sb.append('\n');
      sb.append(aIndent + "}");

      return sb.toString();
   }

   /**
    * Each element is an attribute sequence of OID then a set of values. Each value becomes its own
    * Attribute, and values sharing an OID are gathered under attr.getOid().
    */
   public static HashMap<Oid,Attribute[]> parseAttributes(final DerSequence attrCertSeq)
         throws ParseException {
      
      DerSequence attrSeq;
      DerSequence valueSeq;
      RevocationInfo value;
      HashMap<Oid,Attribute[]> attMap = new HashMap<Oid,Attribute[]>();
      Oid attId;
      Attribute[] attrs;
      Attribute attr;
      int j;
      int newLength;

      for (int i = 0; i < attrCertSeq.size(); i++) {
         attrSeq = (DerSequence) attrCertSeq.get(i);
         attId = (Oid) attrSeq.get(0);
         valueSeq = (DerSequence) attrSeq.get(1);
         for (int v = 0; v < valueSeq.size(); v++) {
            value = valueSeq.get(v);

            try {
                attr = Attribute.create(value, attId, false, false);
                attrs = attMap.get(attr.getOid());

               // The array grows by one per value by copying. For example, a second value for an
               // OID turns the length 1 array into a length 2 array with the new value at index 1.
               j = attrs == null ? 0 : attrs.length;
               newLength = j + 1;
               Attribute[] newAttrArray = new Attribute[newLength];
               for (int k = 0; k < j; k++) {
                  newAttrArray[k] = attrs[k];
               }
               newAttrArray[j] = attr;
               attMap.put(attr.getOid(), newAttrArray);

            } catch (IOException e) {
                // The error offset is the index of the attribute sequence whose value failed.
                throw new ParseException("Cannot parse attribute:  " + e.getMessage(), i);
            }
         }
      }

      return attMap;
   }

   public static String attributesToString(final HashMap<Oid,Attribute[]> attributes) {

      StringBuffer sb = new StringBuffer();
      Attribute[] value;

      // One "oid = value" line per attribute value, in map iteration order.
      Iterator<Attribute[]> itr = attributes.values().iterator();
      while (itr.hasNext()) {
         value = itr.next();
         for (Attribute attribute : value) {

            sb.append(attribute.getOid().toString());
            sb.append(" = ");
            sb.append(attribute.toString() + '\n');
         }
      }
      
      return sb.toString();
   }
}
