package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * A CMS ContentInfo: a content type and the content in an explicit [0] tag.
 */
public class CmsBaseData extends RevocationInfo {
    static final byte[] ENVELOPED_DATA = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x07, 0x03 };
    static final byte[] TST_INFO = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x09, 0x10, 0x01, 0x04 };

    protected DerSequence structure;
    private Oid contentType;
    private RevocationInfo rawContent;
    private Asn1Object content;

    public CmsBaseData(Oid contentType, RevocationInfo content)
        throws ParseException
    {
        // A null content gives a ContentInfo holding only the content type.
        structure = new DerSequence(true);
        structure.add(contentType);
        if (null != content)
            structure.add(new TaggedObject(content, 0, false));
        parse();
    }

    public CmsBaseData(InputStream in)
        throws IOException, ParseException
    {
        this(toSequence(Asn1Parser.parse(in)));
    }

    public CmsBaseData(DerSequence structure)
        throws ParseException
    {
        this.structure = structure;
        parse();
    }

    private static DerSequence toSequence(RevocationInfo node)
        throws ParseException
    {
        if (!(node instanceof DerSequence))
            throw new ParseException("ContentInfo is not a SEQUENCE", 0);
        return (DerSequence) node;
    }

    /**
     * Read the content type and the raw content from the structure; the content is parsed on demand.
     * @exception ParseException if the structure is no ContentInfo
     */
    public void parse()
        throws ParseException
    {
        if (structure.size() < 1 || !(structure.get(0) instanceof Oid))
            throw new ParseException("ContentInfo without content type", 0);
        contentType = (Oid) structure.get(0);
        // The cached values are cleared so that re-parsing after the structure changed drops stale
        // content.
        rawContent = null;
        content = null;
        if (structure.size() > 1) {
            // Any second element must be tag [0]; other elements after it are ignored.
            if (!(structure.get(1) instanceof TaggedObject) || ((TaggedObject) structure.get(1)).getTagNo() != 0)
                throw new ParseException("ContentInfo content is not tagged [0]", 0);
            rawContent = ((TaggedObject) structure.get(1)).getObject();
        }
    }

    public Oid getContentType()
    {
        return contentType;
    }

    /**
     * @return the parsed content: SignedDataEngine, EnvelopedData or TimeStampToken by content type,
     * else the raw node; null if absent
     */
    public Asn1Object getParsedContent()
        throws IOException, ParseException
    {
        // Parsed once and cached; later calls return the same object.
        if (null == content && null != rawContent) {
            // A content that is already a SignedDataEngine is used as it is instead of being
            // parsed again.
            if (rawContent instanceof SignedDataEngine)
                content = rawContent;
            else if (contentType.matches(Oid.SIGNED_DATA))
                content = new SignedDataEngine(toSequence(rawContent));
            else if (contentType.matches(ENVELOPED_DATA))
                content = new EnvelopedData(toSequence(rawContent));
            else if (contentType.matches(TST_INFO))
                content = new TimeStampToken(getData());
            else
                content = rawContent;
        }
        return content;
    }

    /**
     * @return the octets of an OCTET STRING content, the encoding of any other content; null if absent
     */
    public byte[] getData()
        throws IOException
    {
        if (null == rawContent)
            return null;
        // An OCTET STRING content is unwrapped to its octets; any other node is returned DER
        // encoded.
        if (rawContent instanceof DerOctetString)
            return ((DerOctetString) rawContent).getOctets();
        return rawContent.getDerEncoded();
    }

    public RevocationInfo getRawContent()
    {
        return rawContent;
    }

    @Override
    public byte[] getDerEncoded()
        throws IOException
    {
        return structure.getDerEncoded();
    }

    @Override
    public String formatValue(String indent, boolean withValueTag)
        throws ParseException
    {
        return structure.formatValue(indent, withValueTag);
    }
}
