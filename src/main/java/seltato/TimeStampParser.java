package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * An RFC 3161 time stamp token: a SignedData whose content is a TSTInfo.
 */
public class TimeStampParser extends CmsSignedData {

    public TimeStampParser(InputStream in)
        throws IOException, ParseException
    {
        super(in);
    }

    /** @return the encapsulated content info; its content is the TimeStampToken (TSTInfo) */
    public CmsBaseData getContentInfo()
    {
        // engine is the parsed SignedData held by the superclass.
        return engine.getEncapsulatedContentInfo();
    }

    /**
     * Verify the token: the imprint must match, the generation time must not lie after the date
     * (plus the allowed skew), and the time stamp authority's signature and chain must be valid.
     * @param dataSource not used
     * @param imprint the hash of the time-stamped data
     * @param date the latest acceptable generation time; null to skip this check
     * @param validator the path validator for the authority's certificate
     * @param nonce not used
     * @param policy not used
     * @param authority not used
     * @param messages collects the validation messages
     * @param skewSeconds the allowed clock skew
     * @param force passed on to verifyAt
     * @param salvage passed on to verifyAt
     * @return true if the token is valid for the imprint
     */
    public boolean verify(Object dataSource, byte[] imprint, Date date, CertPathValidator validator, Object nonce,
            Object policy, Object authority, Vector messages, long skewSeconds, boolean force, boolean salvage)
        throws IOException, ParseException, VerificationException
    {
        // The content must be a TSTInfo; anything else ends in a ClassCastException.
        TimeStampToken token = (TimeStampToken) getContentInfo().getParsedContent();
        // The imprint is compared first, so mismatched data costs no signature check. A null
        // imprint matches only a null hash.
        if (!Arrays.equals(imprint, token.getMessageImprint().getHashedMessage())) {
            messages.add("The time stamp does not cover the data.");
            return false;
        }
        // The skew is converted to milliseconds as a long: with skewSeconds 300 a genTime up to
        // five minutes after date is accepted.
        if (null != date && token.getGenTime().getTime() > date.getTime() + 1000 * skewSeconds) {
            messages.add("The time stamp was generated after " + date + ".");
            return false;
        }
        // Signature and chain are checked at the generation time of the stamp, not at the current
        // time.
        return verifyAt(0, token.getGenTime(), validator, force, salvage, messages);
    }
}
