package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * A time stamp token: a ContentInfo holding a SignedData whose content is a TSTInfo.
 */
public class CertificateHolder extends CmsBaseData {

    public CertificateHolder(DerSequence contentInfo)
        throws IOException, ParseException
    {
        super(contentInfo);
        // Checked here, so getTimeStampToken can cast the content without testing again.
        if (!(getParsedContent() instanceof SignedDataEngine))
            throw new ParseException("Time stamp token is no SignedData", 0);
    }

    /** @return the TSTInfo of the token */
    TimeStampToken getTimeStampToken()
        throws IOException, ParseException
    {
        // The encapsulated content is parsed on every call; content other than a TSTInfo gives a
        // ParseException.
        Asn1Object tstInfo = ((SignedDataEngine) getParsedContent()).getEncapsulatedContentInfo().getParsedContent();
        if (!(tstInfo instanceof TimeStampToken))
            throw new ParseException("Time stamp token holds no TSTInfo", 0);
        return (TimeStampToken) tstInfo;
    }
}
