package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.resources.ResourceStrings;

import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks one signature of a document. verify() prepares the check; then the whole file is passed through update(),
 * in order and in chunks with their file offsets, of which only the bytes inside the signature's /ByteRange count;
 * finish() compares them with what was signed and sets the validity.
 */
public abstract class SignatureValidator {

	/**
	 * Why a signature cannot be checked, if it cannot.
	 */
	public interface Result {
		Exception getException();
	}

	protected Vector byteRanges;
	protected Exception exception;
	/**
	 * Stays unknown until finish runs or a failure sets it.
	 */
	protected SignatureValidity validity = unknown();

	public abstract void verify();

	public Result getResult() {
		// Reads the exception field when called, not when the Result is made.
		return new Result() {
			@Override
			public Exception getException() {
				return exception;
			}
		};
	}

	/**
	 * Takes the bytes of buf, which start at fileOffset in the file, that lie inside the byte ranges.
	 */
	public void update(byte[] buf, int fileOffset, int length) {
		// Each range is intersected with the chunk. For example, a chunk at 1000 of length 500 and
		// a range at 1200 of length 200 digest buf[200..400). Chunks must come in file order, and
		// overlapping ranges would digest bytes twice.
		for (int i = 0; byteRanges != null && i < byteRanges.size(); i++) {
			ByteRangePair pair = (ByteRangePair) byteRanges.get(i);
			int from = Math.max(fileOffset, pair.getOffset());
			int to = Math.min(fileOffset + length, pair.getOffset() + pair.getLength());
			if (from < to) {
				digest(buf, from - fileOffset, to - from);
			}
		}
	}

	/**
	 * Signed bytes, in file order.
	 */
	protected void digest(byte[] buf, int offset, int length) {
	}

	public abstract void finish();

	public SignatureValidity getValidity() {
		return validity;
	}

	/**
	 * The certificates that came with the signature, the signer's first; null when there are none.
	 */
	public Certificate[] getCertificates() {
		return null;
	}

	/**
	 * Each call makes a new object with the current resource string.
	 */
	protected static SignatureValidity unknown() {
		return new SignatureValidity(SignatureValidity.UNKNOWN, ResourceStrings.getString("signatureunknown"), false); //$NON-NLS-1$
	}

	protected static SignatureValidity notValid() {
		return new SignatureValidity(SignatureValidity.NOT_VALID, ResourceStrings.getString("signaturenotvalid"), false); //$NON-NLS-1$
	}

	/**
	 * The validity of a signature that matches the signed bytes, or not, and the trust of the signer's chain.
	 */
	protected static SignatureValidity checked(boolean valid, X509Certificate signer, Certificate[] certificates) {
		if (!valid) {
			return notValid();
		}
		// The chain's trust is computed only for signatures that match.
		return new SignatureValidity(SignatureValidity.VALID, ResourceStrings.getString("signaturevalid"), isTrustedChain(signer, certificates)); //$NON-NLS-1$
	}

	/**
	 * Whether the signer's chain, built from the certificates that came with the signature, leads to a certificate the
	 * system trusts (revocation is not checked).
	 */
	private static boolean isTrustedChain(X509Certificate signer, Certificate[] certificates) {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null keystore makes the factory use the system's default trust store.
			factory.init((KeyStore) null);
			Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					for (X509Certificate issuer : ((X509TrustManager) manager).getAcceptedIssuers()) {
						anchors.add(new TrustAnchor(issuer, null));
						// A signer that is itself an accepted issuer is trusted at once.
						if (issuer.equals(signer)) {
							return true;
						}
					}
				}
			}
			// the signer, then each issuer, leaving out the self-signed ones, which only an anchor can stand for
			List<X509Certificate> chain = new ArrayList<X509Certificate>();
			// The walk stops at a self-signed certificate, when no issuer is found, or on a loop.
			// If several certificates match the issuer, the last one is taken.
			for (X509Certificate cert = signer; cert != null && !cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()) && !chain.contains(cert);) {
				chain.add(cert);
				X509Certificate issuer = null;
				for (int i = 0; certificates != null && i < certificates.length; i++) {
					if (certificates[i] instanceof X509Certificate
							&& ((X509Certificate) certificates[i]).getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
						issuer = (X509Certificate) certificates[i];
					}
				}
				cert = issuer;
			}
			// A self-signed signer that is not an anchor leaves the chain empty and is not
			// trusted.
			if (chain.isEmpty() || anchors.isEmpty()) {
				return false;
			}
			PKIXParameters params = new PKIXParameters(anchors);
			params.setRevocationEnabled(false);
			CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(chain), params); //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		} catch (Exception e) {
			// Any failure in building or validating the path means not trusted.
			return false;
		}
	}
}
