/*
 * Checks a CMS signature in fixed steps. The constructor parses the blob. verify() picks the first
 * signer, its certificate, the certificate list and a MessageDigest. The inherited update() feeds
 * the /ByteRange bytes into that digest. finish() compares the result with what was signed and
 * sets the validity.
 */
package com.solvalio.android.pdf.signature;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * A PKCS#7 (CMS) signature: adbe.pkcs7.detached signs the byte ranges themselves; adbe.pkcs7.sha1 signs their SHA-1
 * digest, which the signature carries as its content.
 */
public class Pkcs7SignatureValidator extends SignatureValidator {

	private final byte[] contents;
	private CMSSignedData signedData;
	private SignerInformation signer;
	private X509Certificate signerCertificate;
	private Certificate[] certificates;
	private MessageDigest digest;

	public Pkcs7SignatureValidator(byte[] contents, Vector byteRanges) {
		this.contents = contents;
		this.byteRanges = byteRanges;
		try {
			// If parsing fails, signedData stays null, the exception is recorded and the validity
			// becomes not valid. verify() then returns at once.
			signedData = new CMSSignedData(contents);
		} catch (CMSException e) {
			exception = e;
			validity = notValid();
		}
	}

	/**
	 * Finds the signer and its certificate, and the digest the byte ranges go through.
	 */
	@Override
	public void verify() {
		if (signedData == null) {
			return;
		}
		try {
			JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(SignatureSupport.getProvider());
			// Only the first signer is checked. An empty signer set throws, which lands in the
			// catch below.
			signer = (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
			Collection<?> matches = signedData.getCertificates().getMatches(signer.getSID());
			if (matches.isEmpty()) {
				throw new CMSException("The signer's certificate is missing."); //$NON-NLS-1$
			}
			signerCertificate = converter.getCertificate((X509CertificateHolder) matches.iterator().next());
			Collection<?> all = signedData.getCertificates().getMatches(null);
			// The array is sized to every certificate in the store. The signer takes slot 0, and
			// the others fill the later slots in store order.
			certificates = new Certificate[all.size()];
			certificates[0] = signerCertificate;
			int i = 1;
			for (Iterator<?> it = all.iterator(); it.hasNext();) {
				X509Certificate cert = converter.getCertificate((X509CertificateHolder) it.next());
				if (!cert.equals(signerCertificate) && i < certificates.length) {
					certificates[i++] = cert;
				}
			}
			// With encapsulated content (the sha1 form), the ranges are hashed with SHA-1 and
			// compared with that content. Otherwise the signer's own digest algorithm identifier
			// is used.
			String algorithm = signedData.getSignedContent() != null ? "SHA-1" : signer.getDigestAlgOID(); //$NON-NLS-1$
			digest = MessageDigest.getInstance(algorithm, SignatureSupport.getProvider());
		} catch (Exception e) {
			exception = e;
			validity = notValid();
		}
	}

	@Override
	protected void digest(byte[] buf, int offset, int length) {
		digest.update(buf, offset, length);
	}

	/**
	 * Valid when the digest of the byte ranges is the signed one and the signature matches the signer's certificate.
	 */
	@Override
	public void finish() {
		boolean valid;
		try {
			// digest() finishes the hash of every byte range passed in and resets the
			// MessageDigest.
			byte[] hash = digest.digest();
			JcaSimpleSignerInfoVerifierBuilder verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(SignatureSupport.getProvider());
			if (signedData.getSignedContent() != null) {
				// Both must hold: the hash equals the encapsulated content, and the signer's
				// signature checks out against its certificate.
				valid = Arrays.equals(hash, (byte[]) signedData.getSignedContent().getContent()) && signer.verify(verifier.build(signerCertificate));
			} else {
				// The signed data is rebuilt with the computed hash, keyed by the signer's digest
				// OID, so verification compares the signed message digest with the hash of the
				// byte ranges.
				CMSSignedData detached = new CMSSignedData(Collections.singletonMap(signer.getDigestAlgOID(), hash), contents);
				SignerInformation detachedSigner = (SignerInformation) detached.getSignerInfos().getSigners().iterator().next();
				valid = detachedSigner.verify(verifier.build(signerCertificate));
			}
		} catch (Exception e) {
			// Any failure here, including fields left unset because verify() failed, counts as not
			// valid.
			valid = false;
		}
		validity = checked(valid, signerCertificate, certificates);
	}

	@Override
	public Certificate[] getCertificates() {
		return certificates;
	}
}
