/*
 * Parses one OCSP SingleResponse into its certificate id, status, revocation time if revoked,
 * thisUpdate and an optional nextUpdate, after checking the three required leading elements.
 */
package seltato;

import java.text.ParseException;
import java.util.Date;

/**
 * One certificate status of an OCSP response: good (0), revoked (1, with its time) or unknown (2).
 */
public class SingleResponse {
	private final CertId certId;
	private final int status;
	private final Date revocationTime;
	private final Date thisUpdate;
	private final Date nextUpdate;

	public SingleResponse(DerSequence seq) throws ParseException {
		// The types are checked first, so a malformed response fails with a ParseException instead
		// of a ClassCastException.
		if (seq.size() < 3 || !(seq.get(0) instanceof DerSequence) || !(seq.get(1) instanceof TaggedObject)
				|| !(seq.get(2) instanceof DerTime)) {
			throw new ParseException("Invalid OCSP SingleResponse", 0);
		}
		certId = new CertId((DerSequence) seq.get(0));
		TaggedObject certStatus = (TaggedObject) seq.get(1);
		// The status is the tag number of the second element; any tag above 2 is rejected.
		status = certStatus.getTagNo();
		if (status > 2) {
			throw new ParseException("Invalid OCSP certificate status " + status, 0);
		}
		// Only a revoked status has content: a sequence whose first element is the revocation
		// time.
		revocationTime = status == CertStatus.REVOKED ? ((DerTime) ((DerSequence) certStatus.getContentAs(16)).get(0)).getDate() : null;
		thisUpdate = ((DerTime) seq.get(2)).getDate();
		Date next = null;
		// Scans every optional trailing element; the last one tagged 0 gives nextUpdate, and the
		// others are skipped.
		for (int i = 3; i < seq.size(); i++) {
			if (seq.get(i) instanceof TaggedObject && ((TaggedObject) seq.get(i)).getTagNo() == 0) {
				next = ((DerTime) ((TaggedObject) seq.get(i)).getObject()).getDate();
			}
		}
		nextUpdate = next;
	}

	public CertId getCertId() {
		return certId;
	}

	/** 0 good, 1 revoked, 2 unknown. */
	int getStatus() {
		return status;
	}

	Date getRevocationTime() {
		return revocationTime;
	}

	Date getThisUpdate() {
		return thisUpdate;
	}

	/** null when the responder gave none. */
	Date getNextUpdate() {
		return nextUpdate;
	}
}
