package seltato;

import java.io.IOException;
import java.io.InvalidClassException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

/**
 * CertPathValidator checks certificate paths from a certificate up to a trust anchor certificate.
 * Candidates for issuer certificates are looked up in a {@link CertStore CertStore}. With
 * {@link CertPathValidator#addCertificates(X509Cert[]) addCertificates} further certificates can
 * be added to the store. With the method {@link
 * CertPathValidator#collectIssuers(Name, AuthorityKeyIdExtension) collectIssuers()} all issuer certificates
 * with matching subject name, authority key identifier, or issuer and serial number are collected
 * from the store.
 *
 * <p>
 * The validate methods check a certificate path up to a trust anchor, while {@link
 * CertPathValidator#verifyIssuer(Certificate, X509Cert)} checks only one cert-path step.
 * </p>
 */


public class CertPathValidator
{
	private long startTime = System.currentTimeMillis();

	/**
	 * This is the CertStore for looking up issuer certificates.
	 */
	private CertStore store;

	/**
	 * This constructor takes an instance of {@link CertStore CertStore} for the generated instance
	 * as a parameter.
	 *
	 * @param store a certstore which holds a collection of certificates from which candidates of
	 *        issuer certificates are searched.
	 */

	public CertPathValidator(final CertStore store)
	{
		this.store = store;
	}

	public void addCertificates(final X509Cert[] certificates)
	{
		store.addCaCerts(certificates);
	}

	public CertStore getStore()
	{
		return store;
	}

	/**
	 * Returns an array of X509Cert objects with all certificates which are possible issuer
	 * certificates, where all possible candidates for issuer certificates are looked up in the
	 * store, using the issuer name, the key identifier, or the issuer and serial number from the
	 * given authority information. If no such certificate can be found, an empty array is
	 * returned.
	 *
	 * @param issuerName the issuer name of the certificate whose issuers are searched
	 * @param authorityInfo the authority information of that certificate, or <code>null</code>
	 * @return array of candidates for issuer certificates.
	 * @throws IOException on any error from matching certificates.
	 */

	public X509Cert[] collectIssuers(final Name issuerName, final AuthorityKeyIdExtension authorityInfo)
			throws IOException
	{

		CertRequest request;
		// Each lookup result stays null when its lookup is skipped; the merge below skips nulls,
		// so the result is empty rather than null when nothing matches.
		X509Cert[] issuerNumberCerts = null;
		X509Cert[] keyIdCerts = null;
		X509Cert[] nameCerts = null;

		byte[] authorityKeyIdentifier = null;
		Name authorityIssuer = null;
		BigInteger authoritySerialNumber = null;
		if (null != authorityInfo)
		{

			authorityKeyIdentifier = authorityInfo.getKeyId();
			authorityIssuer = authorityInfo.getIssuer();
			authoritySerialNumber = authorityInfo.getSerialNumber();
		}

		// get all certificates with matching issuer- and serial number from
		// the authority info of the subject certificate

		if (null != authorityIssuer && null != authoritySerialNumber)
		{

			// The lookup needs both the issuer and the serial number of the issuer certificate.
			request = new CertRequest(authorityIssuer, authoritySerialNumber.toByteArray());
			issuerNumberCerts = store.getCaCerts(request);
		}

		// get all certificates with matching subject key identifier
		// from the authority info of the subject certificate

		if (null != authorityKeyIdentifier)
		{
			request = new CertRequest(issuerName, authorityKeyIdentifier);
			keyIdCerts = store.getCaCerts(request);

		}

		// get all certificates with matching subject name

		request = new CertRequest(issuerName, null);
		// The subject-name lookup always runs, even when the issuer/serial or key-id lookups
		// already found candidates, so plain name matches are always among the candidates.
		nameCerts = store.getCaCerts(request);

		// concatenate all three arrays, eliminate duplicates, and
		// return the result

		HashSet<X509Cert> certs = new HashSet<X509Cert>();
		if (null != issuerNumberCerts)
		{
			certs.addAll(Arrays.asList(issuerNumberCerts));
		}

		if (null != keyIdCerts)
		{
			certs.addAll(Arrays.asList(keyIdCerts));
		}

		if (null != nameCerts)
		{
			certs.addAll(Arrays.asList(nameCerts));
		}

		// Duplicates found by more than one lookup collapse in the set; the result order is not
		// defined, so the caller may try candidates in any order.
		return certs.toArray(new X509Cert[certs.size()]);
	}

	/******************************************************************************
	 * Validates a certification path, beginning with a supplied certificate and going up with the
	 * issuer certificates found in the store, until a trust anchor is reached.
	 *
	 * <p>
	 * The not-excluded, name constraints and qualification checks are applied to the first
	 * certificate only, depending on the given flags.
	 *
	 * @param certificate the certificate to be used in the first iteration
	 * @param testDate If non-null, the validation date, i.e. the date for which the validity of the
	 *        certificate should be checked. If this parameter is <code>null</code>, the
	 *        date related validity check of the certificate is skipped.
	 * @param messages message details of the errors found, if any
	 * @param descriptions descriptions of the causes of the errors found, if any
	 * @return 1 = success, 0 = incomplete chain (issuer not found), -1 = invalid chain.
	 */

	public int validate(final Certificate certificate, final Date testDate,
			final Vector<String> messages, final Vector<String> descriptions,
			final boolean skipNotExcludedTest, final boolean skipNameConstraintsTest,
			final boolean qualificationCheck)
	{

		// Passes null for the tested-certificates and status vectors, so callers of this overload
		// get messages and descriptions only.
		return validate(certificate, testDate, messages, descriptions, null, null,
				skipNotExcludedTest, skipNameConstraintsTest, qualificationCheck);
	}

	public int validate(final Certificate certificate, final Date testDate,
			final Vector<String> messages, final Vector<String> descriptions,
			final Vector<Certificate> testedCertificates, final Vector<StatusInfo> status,
			final boolean skipNotExcludedTest, final boolean skipNameConstraintsTest,
			final boolean qualificationCheck)
	{

		// A null qualified flag means qualification is unknown, so it is checked when
		// qualificationCheck is set.
		return validate(certificate, testDate, messages, descriptions, testedCertificates, status,
				skipNotExcludedTest, skipNameConstraintsTest, qualificationCheck, null);
	}

	public int validate(final Certificate certificate, final Date testDate,
			final Vector<String> messages, final Vector<String> descriptions,
			final Vector<Certificate> testedCertificates, final Vector<StatusInfo> status,
			final boolean skipNotExcludedTest, final boolean skipNameConstraintsTest,
			final boolean qualificationCheck, final Boolean qualified)
	{

		// Returns 1 when a trust anchor is reached, 0 when no issuer candidate is found at all,
		// and -1 for any failed check or exception; messages must be non-null, since several
		// failure paths add to it unchecked.
		String certDescription = "";

		// check the certificate validity date

		certDescription = describe(certificate, status);
		// Only the first certificate is checked against the test date; issuers are later checked
		// against the subject's effective start date instead.
		if (testDate != null)
		{

			Date start = null;
			Date end = null;
			try
			{
				// The effective window can be narrower than notBefore/notAfter: a later generation
				// date moves the start forward, and an allowed revocation moves the end back.
				start = getEffectiveDate(certificate);
				end = getEffectiveEndDate(certificate);
			}
			catch (ParseException e)
			{
				messages.addElement(e.getMessage());
				descriptions.addElement(certificate.toString());
				if (testedCertificates != null)
				{
					testedCertificates.addElement(certificate);
				}
				return -1;
			}

			if (null != status)
			{
				status.addElement(new StatusInfo(1, start));
				status.addElement(new StatusInfo(2, end));
				status.addElement(new StatusInfo(3, testDate));
			}

			// test if the certificate is valid

			if (testDate.after(end) || testDate.before(start))
			{
				messages.addElement(MessageFormatter.format(90000100, new String[]
				{ certDescription, start + "", end + "", testDate + "" }));
				descriptions.addElement(certificate.toString());
				if (testedCertificates != null)
				{
					testedCertificates.addElement(certificate);
				}
				if (null != status)
				{
					status.addElement(new StatusInfo(6000));
				}
				return -1;
			}

			if (null != status)
			{
				status.addElement(new StatusInfo(5));
			}
		}

		// process the certificates up to the trust anchor

		int depth = 0;

		// The exception handler below reports certToCheck, so it names the certificate being
		// worked on when the failure happened.
		Certificate certToCheck = certificate;

		// first iteration with given certificate
		boolean isCertificate = true;

		// status infos of the issuer of the certificate to check
		Vector<StatusInfo> issuerInfos = null;

		try
		{

			while (true)
			{

				// get name of the certificate
				certDescription = describe(certToCheck, isCertificate ? null : status);

				// An issuer's status infos are held back until it becomes the certificate to
				// check, so a candidate's details reach the status only once it was accepted.
				if (null != issuerInfos)
				{
					ArrayUtils.addAll(issuerInfos, status);
				}

				// check if the certificate is not excluded

				// the not-excluded check is only applied to the first certificate
				if (!skipNotExcludedTest && isCertificate && certToCheck instanceof X509Cert
						&& !checkNotExcluded((X509Cert) certToCheck, certDescription, descriptions,
								testedCertificates, messages, status))
				{

					return -1;
				}

				if (!skipNameConstraintsTest && isCertificate && certToCheck instanceof X509Cert
						&& !checkNameConstraints((X509Cert) certToCheck, certDescription,
								descriptions, testedCertificates, messages, status))
				{

					return -1;
				}

				// if qualification is to be checked and not already known to be given,
				// it is only checked for the first certificate

				boolean checkQualid = (qualificationCheck ? (null == qualified ? true : !qualified)
						: false);

				if (checkQualid && isCertificate && certToCheck instanceof X509Cert
						&& !checkQualified((X509Cert) certToCheck, certDescription, descriptions,
								testedCertificates, messages, status))
				{
					return -1;
				}

				if (certToCheck instanceof X509Cert)
				{
					X509Cert cert = (X509Cert) certToCheck;
					// A trust anchor ends the loop before its own issuer is searched, so a trusted
					// certificate needs no issuer in the store.
					if (cert.isTrustedInput())
					{

						// the certificate to check is a trust anchor,
						// so the chain is complete

						Log.info("Certificate \"" + cert.getIssuer().getName() + "\", SN=0x"
								+ certToCheck.getSerialNumber().toString(16)
								+ " is a trust anchor. Certificate chain completed.");

						if (null != descriptions)
						{
							descriptions.add(certToCheck.toString());
						}

						if (null != testedCertificates)
						{
							testedCertificates.addElement(certToCheck);
						}

						if (null != status)
						{
							status.addElement(new StatusInfo(24));
						}
						return 1;
					}
				}

				// look for the name of the issuer of the certificate to
				// check
				Name issuerName = certToCheck.getIssuerName();

				if (null != status)
				{
					status.addElement(new StatusInfo(7, issuerName
							.getName()));
				}

				// look if there is the authority extension
				Attribute[] auths = null;
				if (certToCheck instanceof X509Cert)
				{
					auths = certToCheck.findExtensions(new Oid(Oid.AUTHORITY_KEY_IDENTIFIER));
				}

				AuthorityKeyIdExtension authInfo = null;

				// More than one authority key identifier extension fails the path rather than
				// picking one.
				if (null != auths)
				{
					if (auths.length != 1)
					{

						// Certs should have only 1 authority extension !

						messages.addElement(MessageFormatter.format(90000101,
								"auth"));

						descriptions.addElement(certToCheck.toString());
						if (testedCertificates != null)
						{
							testedCertificates.addElement(certToCheck);
						}
						if (null != status)
						{
							status.addElement(new StatusInfo(6001));
						}
						return -1;
					}
					else
					{
						authInfo = (AuthorityKeyIdExtension) auths[0];
					}
				}

				// search certificates with subject name matching the
				// issuer name of the certificate to check

				X509Cert[] certs = collectIssuers(issuerName, authInfo);

				byte[] subjectKeyIdentifier = null;

				// if no cert with matching subject name, then look for
				// stored certs
				if (certs.length < 1)
				{

					// look for the subject key identifier of the
					// certificate to check

					if (certToCheck instanceof X509Cert)
					{
						auths = certToCheck.findExtensions(new Oid(Oid.SUBJECT_KEY_IDENTIFIER));
						if (auths != null)
						{
							if (auths.length != 1)
							{

								// Certs should have only
								// 1 subject key identifier extension !

								messages.addElement(MessageFormatter.format(90000101,
										"subject"));

								descriptions.addElement(certToCheck.toString());
								if (testedCertificates != null)
								{
									testedCertificates.addElement(certToCheck);
								}
								if (null != status)
								{
									status
											.addElement(new StatusInfo(6002));
								}
								return -1;
							}
							else
							{
								subjectKeyIdentifier = ((SubjectKeyIdExtension) auths[0]).getKeyId();
							}
						}
					}

					// get all certificates with matching subject
					// key identifier or name from the stored certificates
					CertRequest request = new CertRequest(issuerName, subjectKeyIdentifier);
					certs = store.getCaCerts(request);

					// if no cert with matching subject name or key id,
					// then stop here and exit.

					if (null == certs)
					{
						String[] par = new String[]
						{ certDescription, issuerName.getName() };

						if (null != messages)
						{
							messages.addElement(MessageFormatter.format(61000001, par));
						}

						if (null != descriptions)
						{
							descriptions.addElement(certToCheck.toString());
						}
						if (testedCertificates != null)
						{
							testedCertificates.addElement(certToCheck);
						}

						if (null != status)
						{
							status.addElement(new StatusInfo(6003));
						}
						return 0;
					}
				}

				// now try all certificates with matching name to verify
				// the certificate to be checked

				X509Cert result = null;
				int pathLength = 0;
				Vector<String> collectedMessages = new Vector<String>();
				Vector<Certificate> collectedCerts = new Vector<Certificate>();
				Vector<String> collectedMessage = new Vector<String>();

				// Candidates are tried in array order and the first accepted one wins; later
				// candidates are not examined.
				for (int i = 0; i < certs.length; i++)
				{
					// local data for the result

					Vector<String> localMessages = new Vector<String>();
					Vector<Certificate> localTestedCerts = new Vector<Certificate>();
					Vector<String> localDescr = new Vector<String>();
					Vector<StatusInfo> infos = new Vector<StatusInfo>();
					Vector<StatusInfo> issuer = new Vector<StatusInfo>();
					// A one-element array so checkIssuerCandidate can hand back the issuer's
					// basic-constraints depth.
					int[] basicConstraintsLevel = new int[1];

					// try the next certificate
					X509Cert nextStoreCert = certs[i];

					Log.info("Checking potential issuer certificate " + nextStoreCert.getDisplayName() + " with SN " + nextStoreCert.getSerialNumber());

					boolean isIssuerCert = this.checkIssuerCandidate(certToCheck, nextStoreCert,
							certDescription, basicConstraintsLevel, localMessages,
							localTestedCerts, localDescr, infos, issuer);

					if (!isIssuerCert)
					{
						Log.info("Issuer cert \"" + nextStoreCert.getIssuer().getName() + "\", SN=0x"
									+ nextStoreCert.getSerialNumber().toString(16) + " with matching "
									+ "name does not match. Trying next.");
						// A rejected candidate's output is kept aside and reported only if no
						// candidate is accepted.
						ArrayUtils.addAll(localMessages, collectedMessages);
						ArrayUtils.addAll(localTestedCerts, collectedCerts);
						ArrayUtils.addAll(localDescr, collectedMessage);
					}
					else
					{

						// store the result, and stop checking here
						result = certs[i];
						pathLength = basicConstraintsLevel[0];

						// For the accepted candidate its descriptions go to messages and its
						// messages to descriptions, since the two vectors swap meaning between
						// this method and checkIssuerCandidate.
						ArrayUtils.addAll(localMessages, descriptions);
						ArrayUtils.addAll(localTestedCerts, testedCertificates);
						ArrayUtils.addAll(localDescr, messages);
						ArrayUtils.addAll(infos, status);
						issuerInfos = issuer;
						break;
					}
				}

				if (null == result)
				{

					// no matching issuer for the current certificate: stop
					// here and take the concatenated messages, descriptions
					// and certs
					ArrayUtils.addAll(collectedMessages, descriptions);
					ArrayUtils.addAll(collectedCerts, testedCertificates);
					ArrayUtils.addAll(collectedMessage, messages);

					if (null != status)
					{
						status.addElement(new StatusInfo(6003));
					}

					return -1;
				}

				// we have found an issuer certificate matching to the
				// certificate in the step before

				Log.info("Issuer cert \"" + result.getIssuer().getName() + "\", SN=0x"
							+ result.getSerialNumber().toString(16) + " matches.");

				// set up the cert to check for the next iteration
				certToCheck = result;
				// The not-excluded, name-constraints and qualification checks are applied only
				// while isCertificate is true, so issuers skip them.
				isCertificate = false;

				// check if cert path is too long
				if (depth > pathLength)
				{
					String errMsg = MessageFormatter.format(90000104,
							"10");

					if (null != messages)
					{
						messages.addElement(errMsg);
					}
					if (null != status)
					{
						status.addElement(new StatusInfo(6006));
					}
					return -1;
				}
				depth++;
			}
		}
		catch (Exception ex)
		{
			// The catch covers the whole loop, so any exception from lookup, parsing or signature
			// checks ends with -1.
			if (null == testDate)
			{

				Log.error("testDate is null");
			}

			// exit if there is any exception !
			Log.error(ex);
			String errMsg = MessageFormatter.lookup(90000105) + ": "
					+ certToCheck + " " + ex.toString();
			messages.addElement(errMsg);
			Log.error(errMsg);

			if (null != status)
			{
				status.addElement(new StatusInfo(6007));
			}
			return -1;
		}

	}

	/**
	 * Checks whether the given issuer certificate is a valid issuer of the given certificate, i.e.
	 * performs one step of the certificate path validation.
	 *
	 * @param certificateToVerify the certificate to verify
	 * @param issuerCert the issuer certificate which shall have been used to sign the certificate
	 *        to verify
	 *
	 * @return <code>true</code> if the given issuer certificate is accepted as issuer of the
	 *         given certificate, <code>false</code> otherwise.
	 * @throws VerificationException if the verification fails with an error
	 * @throws IOException in case of an I/O error
	 * @throws ParseException in case of a problem in the interpretation of certificate dates
	 *
	 */

	public boolean verifyIssuer(final Certificate certificateToVerify, final X509Cert issuerCert) 
															throws IOException, VerificationException, ParseException
	{
		Vector<String> dummymsgs = new Vector<String>();
		Vector<Certificate> dummyCerts = new Vector<Certificate>();
		Vector<String> certdesc = new Vector<String>();
		Vector<StatusInfo> status = new Vector<StatusInfo>();
		Vector<StatusInfo> postponed = new Vector<StatusInfo>();

		// Passes null for the authority level, so the basic-constraints depth is checked but not
		// returned.
		return checkIssuerCandidate(certificateToVerify, issuerCert, describe(certificateToVerify, null), null,
							dummymsgs, dummyCerts, certdesc, status, postponed);
	}



	/**
	 * Checks if the subject certificate is issued by the issuer certificate, if the issuer
	 * certificate is a CA certificate, and if the effective start date of the subject certificate
	 * lies within the effective validity period of the issuer certificate.
	 *
	 * @param subjectCert The certificate to be checked.
	 * @param issuerCert The certificate of the issuer to check against.
	 * @param subjectCertDescription a description of the subject certificate to be used for
	 *        messages
	 * @param authorityLevel if non-null and not empty, receives the basic constraints depth of
	 *        the issuer certificate in its first element.
	 * @param collectedMessages receives the string representations of the checked certificates.
	 * @param testedCertificates if non-null, receives the checked certificates.
	 * @param certDescriptions receives the messages of the applied checks.
	 * @param status if non-null, receives status information about the applied checks.
	 * @param pending if non-null, receives status information about the validity dates, to be
	 *        used later if the result of this test is positive
	 * @return <code>true</code> if the issuer certificate is accepted, <code>false</code> otherwise
	 * @throws IOException in case of an error from accessing cert extensions
	 * @throws VerificationException if the verification fails with an error
	 * @throws ParseException in case of problem in cert dates interpretation
	 */



	private final boolean checkIssuerCandidate(final Certificate subjectCert,
			final X509Cert issuerCert, final String subjectCertDescription, final int[] authorityLevel,
			final Vector<String> collectedMessages, final Vector<Certificate> testedCertificates,
			final Vector<String> certDescriptions, final Vector<StatusInfo> status, final Vector<StatusInfo> pending)
				throws IOException, VerificationException, ParseException
	{

		// check the authority info extension of the subject,
		// if it's an X.509 certificate

		if (subjectCert instanceof X509Cert)
		{
			// The authority key identifier is checked before the signature, so a mismatched
			// candidate is rejected without verifying it.
			if( !checkAuthorityMatch((X509Cert) subjectCert, issuerCert, subjectCertDescription,
						collectedMessages, testedCertificates, certDescriptions, status))
			{
				return false;
			}
		}

		// check whether the subject certificate was issued by the issuer certificate

		if (subjectCert.isIssuedBy(issuerCert))
		{
			// Self-signed means the subject and candidate are equal objects; such a pair adds no
			// pending date infos.
			boolean isSelfSigned = subjectCert.equals(issuerCert);

			String msg;

            if(isSelfSigned){
				msg = MessageFormatter.format(61000003, subjectCertDescription);

				if (null != status)
				{
					status.addElement(new StatusInfo(27));
				}

            } else {

			    String[] par = new String[] {subjectCertDescription, issuerCert.getIssuer().getName() };
			    msg = MessageFormatter.format(61000002, par);

				if (null != status)
				{
					status.addElement(new StatusInfo(20));
				}

            }

			// update the authority level

			try
			{
				int depth = issuerCert.getBasicConstraintsDepth();
				if (authorityLevel != null && authorityLevel.length > 0)
				{
					authorityLevel[0] = depth;
				}

				// check, if there was a basicConstraints extension
				// with a valid level

				if (depth < 0)
				{
					certDescriptions.addElement(MessageFormatter.format(90000107, "" + issuerCert.getIssuer()));
					collectedMessages.addElement(subjectCert.toString());
					if (testedCertificates != null)
					{
						testedCertificates.addElement(subjectCert);
					}
					if (null != status)
					{
						status.addElement(new StatusInfo(6010));
					}
					Log.warn("CA certificate of " + issuerCert.getIssuer().getName() + " does not have the correct basic constraints or KeyUsage for a CA.");
					return false;
				}
			}
			catch (InvalidClassException e)
			{
				certDescriptions.addElement(e.getMessage());
				collectedMessages.addElement(subjectCert.toString());
				if (testedCertificates != null)
				{
					testedCertificates.addElement(subjectCert);
				}
				if (null != status)
				{
					status.addElement(new StatusInfo(6009));
				}
				return false;
			}

			// check validity

			Date subjectFrom = null;
			Date issuerFrom = null;
			Date issuerTo = null;
			try
			{
				// Unlike the issuer's date errors below, a failure here adds no status info.
				subjectFrom = getEffectiveDate(subjectCert);
			}
			catch (ParseException e1)
			{
				certDescriptions.addElement(e1.getMessage());
				collectedMessages.addElement(subjectCert.toString());
				if (testedCertificates != null)
				{
					testedCertificates.addElement(subjectCert);
				}
				return false;
			}

			if (null != status)
			{
				status.addElement(new StatusInfo(14));
			}

			try
			{
				issuerFrom = getEffectiveDate(issuerCert);
				issuerTo = getEffectiveEndDate(issuerCert);
			}
			catch (ParseException e)
			{

				certDescriptions.addElement("CA cert invalid: " + e.getMessage());
				collectedMessages.addElement(issuerCert.toString());
				if (testedCertificates != null)
				{
					testedCertificates.addElement(issuerCert);
				}
				return false;
			}

			if (!isSelfSigned && null != pending)
			{
				pending.addElement(new StatusInfo(1, issuerFrom));
				pending.addElement(new StatusInfo(2, issuerTo));
				pending.addElement(new StatusInfo(3, subjectFrom));
			}

			// The subject's effective start must lie within the issuer's effective window, bounds
			// inclusive; the issuer's window is not compared to the test date.
			if (subjectFrom.after(issuerTo) || subjectFrom.before(issuerFrom))
			{
				certDescriptions.addElement(MessageFormatter.format(90000100, new String[]
				{ MessageFormatter.lookup(61000005) + "'" + issuerCert.getIssuer().getName() + "'",
						issuerFrom + "", issuerTo + "", subjectFrom + "" }));

				collectedMessages.addElement(subjectCert.toString());
				if (testedCertificates != null)
				{
					testedCertificates.addElement(subjectCert);
				}
				// The date-failure status goes to pending, not status, so it surfaces only if this
				// candidate is later chosen.
				if (null != pending)
				{
					pending.addElement(new StatusInfo(6000));
				}
				return false;
			}

			if (!isSelfSigned && null != pending)
			{
				pending.addElement(new StatusInfo(5));
			}

			certDescriptions.addElement(msg);
			Log.info(msg);

			collectedMessages.addElement(subjectCert.toString());
			if (testedCertificates != null)
			{
				testedCertificates.addElement(subjectCert);
			}

			return true;
		}

		// subject and issuer names do not match

		certDescriptions.addElement(MessageFormatter.format(90000108,
				new String[]
				{ subjectCertDescription, issuerCert.getIssuer().getName() }));

		collectedMessages.addElement(subjectCert.toString());
		if (testedCertificates != null)
		{
			testedCertificates.addElement(subjectCert);
		}

		if (null != status)
		{
			status.addElement(new StatusInfo(6011));
		}
		return false;
	}

	/**
	 * Calculates the notBefore date of the given certificate by looking up the respective
	 * certificate descriptors (e.g. {@link GenerationDate .date of certificate generation}) and
	 * return the latest date as customized notBefore date of the certificate.
	 *
	 * @param certificate the certificate to be checked
	 * @return the customized notBefore date of the certificate
	 * @throws ParseException if there is more than one date of certificate generation descriptor
	 *         present in the certificate
	 */

	private final Date getEffectiveDate(final Certificate certificate) throws ParseException
	{
		Date effective = certificate.getNotBefore();

		// The later of notBefore and the single generation-date extension wins; more than one
		// generation date is a parse error.
		Attribute[] gen = certificate.findExtensions(new Oid(Oid.DATE_OF_CERT_GEN));

		if (null != gen)
		{
			if (gen.length != 1)
			{
				throw new ParseException("Cert contains several dates of cert generation.", 0);
			}

			Date gd = ((GenerationDate) gen[0]).getDate();
			if (effective.before(gd))
			{
				effective = gd;
			}
		}

		return effective;
	}

	/**
	 * Calculates the customized notAfter date of a certificate, taking a possible revocation date
	 * into account, and returns the earliest date as customized notAfter date of the certificate.
	 *
	 * @param certificate the certificate to be checked
	 * @return the customized notAfter date of the certificate
	 * @throws ParseException if the certificate is revoked and the revocation reason does not
	 *         allow to trust the signatures before the revocation date. In such a case, the
	 *         certificate shall be discarded.
	 */

	private final Date getEffectiveEndDate(final Certificate certificate) throws ParseException
	{
		Date effective = certificate.getNotAfter();

		// adjust this effective date according to a possible
		// revocation date

		Date revoked = certificate.getVerificationDate();
		if (revoked != null)
		{

			// A null reason code, or one not listed, counts as untrustworthy and rejects the
			// certificate.
			Integer reason = certificate.getStatusCode();
			String msg = "The certificate was revoked at " + revoked + " with reason code " + reason;

			// check the reason code

			boolean sigTrustwortyAfterRevocation = false;

			if (null != reason)
			{
				switch (reason)
				{
				// Only these reason codes keep signatures made before the revocation trustworthy.
				case 3:
				case 4:
				case 5:
					sigTrustwortyAfterRevocation = true;
					break;
				case 0:
				case 1:
				case 2:
				case 6:
				case 7:
				case 8:
					break;
				}
			}

			if (sigTrustwortyAfterRevocation)
			{
				msg += ". The signatures of the checked certificates until the revocation are trustworthy, "
						+ "since the private key was not compromised according to the revocation reason.";

				// get previous date as new effective date

				if (revoked.before(effective))
				{
					effective = revoked;
				}
			}
			else
			{
				throw new ParseException(msg
						+ ". The signature date is NOT trustworthy, "
						+ "since the private key may have been compromised according to the revocation reason. "
						+ "Therefore the certificate cannot be accepted.", 0);
			}
		}

		return effective;
	}

	/**
	 * This private method returns a description of the given certificate based on its type.
	 *
	 * @param cert the certificate for which a description string is to be returned.
	 * @param status if non-null, status infos describing the given certificate are
	 *        added to this vector.
	 * @return An instance of String with a descriptive text about the given certificate.
	 */

	private final String describe(final Certificate cert, final Vector<StatusInfo> status)
	{
		StatusInfo info = null;
		String subject = "";
		String certDescr = null;

		if (cert instanceof X509Cert)
		{
			X509Cert x509Cert = (X509Cert) cert;

			// The name shown comes from getIssuer(), and a non-negative basic-constraints depth
			// marks the certificate as a CA in the text.
			String name = x509Cert.getIssuer().getName();

			subject = " " + MessageFormatter.lookup(90000109) + " '" + name + "'";

			certDescr = MessageFormatter.lookup(61000004);
			if (null != status)
			{
				info = new StatusInfo(1000, name);
				status.addElement(info);
			}

			try
			{
				int depth = x509Cert.getBasicConstraintsDepth();
				if (0 <= depth)
				{
					certDescr = MessageFormatter.lookup(61000005);
				}
			}
			catch (InvalidClassException e)
			{
				Log.error(e);
			}
		}
		else if (cert instanceof AttributeCertificate)
		{
			certDescr = MessageFormatter.lookup(61000006);

			if (null != status)
			{
				info = new StatusInfo(5003, ((AttributeCertificate) cert).getHolderInfo());
				status.addElement(info);
			}
		}

		// The serial number is shown in hex, e.g. 255 becomes "SN=0xff".
		String description = certDescr + subject + ", SN=0x" + cert.getSerialNumber().toString(16);

		if (null != status)
		{
			info = new StatusInfo(12, certDescr);
			status.addElement(info);

			info = new StatusInfo(13, cert.getSerialNumber().toString(16));
			status.addElement(info);
		}

		return description;
	}

	/**
	 * This private method checks the authority information of the given subject certificate, if it
	 * is compatible with the issuer name, the serial number and the subject key identifier of the
	 * given issuer certificate.
	 *
	 * @param cert the subject certificate to check
	 * @param issuerCert the issuer certificate
	 * @param certDescription a human readable description of the subject certificate, for logging
	 *        purposes
	 * @param messages receives the string representation of the checked certificate on failure.
	 * @param testedCertificates if non-null, receives the checked certificate on failure.
	 * @param certDescriptions receives the messages of the failed checks
	 * @param status if non-null, receives status information about failed checks.
	 * @return <code>true</code> if authority information of the given subject certificate is valid
	 *         with the given issuer certificate, <code>false</code> otherwise
	 * @throws IOException if there is a problem with extracting the extensions from the
	 *         certificates.
	 */

	private final boolean checkAuthorityMatch(final X509Cert cert, final X509Cert issuerCert,
			final String certDescription, final Vector<String> messages, final Vector<Certificate> testedCertificates,
			final Vector<String> certDescriptions, final Vector<StatusInfo> status) throws IOException
	{
		Attribute[] auths = cert.findExtensions(new Oid(Oid.AUTHORITY_KEY_IDENTIFIER));

		if (null != auths)
		{
			AuthorityKeyIdExtension authInfo = null;
			if (auths.length != 1)
			{

				// Certs should have only 1 authority extension !

				certDescriptions.addElement(MessageFormatter.format(90000101,
						"auth"));

				messages.addElement(cert.toString());
				if (testedCertificates != null)
				{
					testedCertificates.addElement(cert);
				}
				if (null != status)
				{
					status.addElement(new StatusInfo(6001));
				}
				return false;
			}
			else
			{
				authInfo = (AuthorityKeyIdExtension) auths[0];
			}

			// Issuer plus serial number take precedence; the key identifier is compared only when
			// either of them is absent.
			if (null != authInfo.getIssuer() && null != authInfo.getSerialNumber())
			{
				if (!authInfo.getIssuer().equals(issuerCert.getIssuerName())
						|| !issuerCert.getSerialNumber().equals(authInfo.getSerialNumber()))
				{
					certDescriptions.addElement(MessageFormatter.format(90000110, new String[]
					{ certDescription, issuerCert.getIssuer().getName() }));

					messages.addElement(cert.toString());
					if (testedCertificates != null)
					{
						testedCertificates.addElement(cert);
					}
					if (null != status)
					{
						status.addElement(new StatusInfo(6008));
					}
					return false;
				}
			}
			else if (null != authInfo.getKeyId())
			{
				auths = issuerCert.findExtensions(new Oid(Oid.SUBJECT_KEY_IDENTIFIER));

				// An issuer without a subject key identifier, or with an empty one, is not
				// rejected by the key-id check.
				if (null != auths)
				{
					if (auths.length != 1)
					{

						// Certs should have only
						// 1 subject extension !

						certDescriptions.addElement(MessageFormatter.format(90000101,
								"subject"));

						messages.addElement(cert.toString());
						if (testedCertificates != null)
						{
							testedCertificates.addElement(cert);
						}
						if (null != status)
						{
							status.addElement(new StatusInfo(6002));
						}
						return false;
					}
					else
					{
						SubjectKeyIdExtension keyId = (SubjectKeyIdExtension) auths[0];

						if (null != keyId.getKeyId()
								&& !ArrayUtils.bytesEqual(authInfo.getKeyId(), keyId
										.getKeyId()))
						{
							certDescriptions.addElement(MessageFormatter.format(90000110,
									new String[]
									{ certDescription, issuerCert.getIssuer().getName() }));

							messages.addElement(cert.toString());
							if (testedCertificates != null)
							{
								testedCertificates.addElement(cert);
							}
							if (null != status)
							{
								status.addElement(new StatusInfo(6008));
							}
							return false;
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * This private method checks if the given certificate is marked as personal.
	 *
	 * @param cert the certificate to check
	 * @param certDescription a human readable description of the subject certificate, for logging
	 *        purposes
	 * @param messages receives the string representation of the checked certificate on failure.
	 * @param testedCertificates list of certificates which were checked.
	 * @param certDescriptions receives the message of the failed check
	 * @param status if non-null, receives status information about a failed check.
	 *
	 * @return <code>true</code> if the given certificate is not marked as personal,
	 *         <code>false</code> otherwise
	 */

	private final boolean checkNotExcluded(final X509Cert cert, final String certDescription, 
				final Vector<String> messages, final Vector<Certificate> testedCertificates, 
				final Vector<String> certDescriptions, final Vector<StatusInfo> status) throws ParseException
	{
		// Only the first certificate of a path is passed here, from validate.
		if (cert.isPersonalNumber())
		{

			// the not-excluded check fails if the key is personal

			certDescriptions.addElement(MessageFormatter.format(90000111, certDescription));

			messages.addElement(cert.toString());
			if (testedCertificates != null)
			{
				testedCertificates.addElement(cert);
			}
			if (null != status)
			{
				status.addElement(new StatusInfo(5000));
			}
			return false;
		}

		return true;
	}

	/**
	 * Checks that the given certificate does not contain an elliptic curve public key.
	 *
	 * @param cert the certificate to check
	 * @param certDescription a human readable description of the subject certificate, for logging
	 *        purposes
	 * @param messages receives the string representation of the checked certificate on failure.
	 * @param testedCertificates list of certificates which were checked.
	 * @param certDescriptions receives the message of the failed check
	 * @param status if non-null, receives status information about a failed check.
	 *
	 * @return <code>true</code> if the given certificate does not contain an EC public key,
	 *         <code>false</code> otherwise
	 */

	private final boolean checkNameConstraints(X509Cert cert, String certDescription, 
												Vector<String> messages, 
												Vector<Certificate> testedCertificates, 
												Vector<String> certDescriptions, Vector<StatusInfo> status) throws ParseException
	{
		// A certificate with an elliptic-curve public key fails this check whatever its name
		// constraints.
		if (null != cert.getEcPublicKey())
		{

			// the name constraints check fails since the public key is elliptic

			certDescriptions.addElement(MessageFormatter.format(90000113, certDescription));

			messages.addElement(cert.toString());
			if (testedCertificates != null)
			{
				testedCertificates.addElement(cert);
			}
			if (null != status)
			{
				status.addElement(new StatusInfo(5001));
			}
			return false;
		}

		return true;
	}

	/**
	 * Checks that the given certificate is qualified.
	 *
	 * @param cert the certificate to check
	 * @param certDescription a human readable description of the subject certificate, for logging
	 *        purposes
	 * @param messages receives the string representation of the checked certificate on failure.
	 * @param testedCertificates list of certificates which were checked.
	 * @param certDescriptions receives the message of the failed check
	 * @param status if non-null, receives status information about a failed check.
	 *
	 * @return <code>true</code> if the given certificate is a qualified certificate,
	 *         <code>false</code> otherwise
	 */

	private final boolean checkQualified(X509Cert cert, String certDescription, Vector<String> messages, Vector<Certificate> testedCertificates, Vector<String> certDescriptions, Vector<StatusInfo> status) throws ParseException
	{
		if (!cert.isQualified())
		{

			// the qualification check fails, since the certificate is not qualified

			Log.info("Certificate is not qualified: " + certDescription);

			certDescriptions.addElement(MessageFormatter.lookup(10020104));

			messages.addElement(cert.toString());
			if (testedCertificates != null)
			{
				testedCertificates.addElement(cert);
			}
			if (null != status)
			{
				status.addElement(new StatusInfo(1010));
			}
			return false;
		}

		return true;
	}

}
