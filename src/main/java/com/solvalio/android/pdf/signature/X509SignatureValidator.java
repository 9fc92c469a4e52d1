/*
 * Checks an RSA signature with SHA-1 over the signed bytes, using the first certificate's public
 * key. The constructor parses the certificates and the DER octet string, verify prepares a
 * Signature, digest feeds it bytes, and finish turns the result into the validity. A failure at
 * any step is kept in exception, so later steps skip their work or report the signature as not
 * valid.
 */
package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * An adbe.x509.rsa_sha1 signature: /Contents holds the RSA signature of the byte ranges' SHA-1 digest (a DER octet
 * string) and /Cert the signer's certificate, then those of its chain.
 */
public class X509SignatureValidator extends SignatureValidator {

	private Certificate[] certificates;
	private byte[] signatureBytes;
	private Signature signature;

	public X509SignatureValidator(PdfValue cert, byte[] contents, Vector byteRanges) {
		this.byteRanges = byteRanges;
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			Vector<PdfValue> certs = new Vector<PdfValue>();
			// A null /Cert leaves the list empty, so certificates has length 0.
			if (cert instanceof PdfArray) {
				for (int i = 0; i < ((PdfArray) cert).size(); i++) {
					certs.add(((PdfArray) cert).get(i));
				}
			} else if (cert != null) {
				certs.add(cert);
			}
			certificates = new Certificate[certs.size()];
			for (int i = 0; i < certificates.length; i++) {
				// An entry that is not a PdfString throws ClassCastException here, which is caught
				// below like a parse error.
				certificates[i] = factory.generateCertificate(new ByteArrayInputStream(((PdfString) certs.get(i)).getBytes()));
			}
			ASN1InputStream in = new ASN1InputStream(contents);
			try {
				signatureBytes = ASN1OctetString.getInstance(in.readObject()).getOctets();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			exception = e;
			validity = notValid();
		}
	}

	@Override
	public void verify() {
		if (exception != null) {
			return;
		}
		try {
			signature = Signature.getInstance("SHA1withRSA", SignatureSupport.getProvider()); //$NON-NLS-1$
			// With no certificates, certificates[0] throws here, and that is caught below as a
			// failure.
			signature.initVerify(certificates[0].getPublicKey());
		} catch (Exception e) {
			exception = e;
			validity = notValid();
		}
	}

	@Override
	protected void digest(byte[] buf, int offset, int length) {
		try {
			signature.update(buf, offset, length);
		} catch (Exception e) {
			exception = e;
		}
	}

	@Override
	public void finish() {
		boolean valid;
		try {
			// The && skips verify when an earlier step failed, including a failed update in
			// digest.
			valid = exception == null && signature.verify(signatureBytes);
		} catch (Exception e) {
			valid = false;
		}
		// The signer certificate is passed only for a valid signature, while the chain is passed
		// either way.
		validity = checked(valid, valid ? (X509Certificate) certificates[0] : null, certificates);
	}

	@Override
	public Certificate[] getCertificates() {
		return certificates;
	}
}
