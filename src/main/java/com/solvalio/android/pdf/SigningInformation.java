package com.solvalio.android.pdf;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * What signing a document needs: the signer's key store (a PKCS#12 file, loaded), the alias of the key and its password.
 */
public class SigningInformation {

	private final KeyStore keyStore;
	private final String alias;
	/**
	 * Kept as the array given, without copying.
	 */
	private final char[] password;

	public SigningInformation(KeyStore keyStore, String alias, char[] password) {
		this.keyStore = keyStore;
		this.alias = alias;
		this.password = password;
	}

	/**
	 * getKey gives null for a missing alias or a certificate-only entry, and both become
	 * KeyStoreException. A wrong password makes getKey throw, hence the broad throws clause.
	 */
	public PrivateKey getPrivateKey() throws Exception {
		Key key = keyStore.getKey(alias, password);
		if (!(key instanceof PrivateKey)) {
			throw new KeyStoreException("No private key under the alias " + alias); //$NON-NLS-1$
		}
		return (PrivateKey) key;
	}

	/**
	 * The signer's certificate, then those of its chain.
	 */
	public Certificate[] getCertificateChain() throws KeyStoreException {
		Certificate[] chain = keyStore.getCertificateChain(alias);
		// A missing or empty chain is rejected, so element 0 always exists in getSignerName.
		if (chain == null || chain.length == 0) {
			throw new KeyStoreException("No certificate under the alias " + alias); //$NON-NLS-1$
		}
		return chain;
	}

	/**
	 * The common name (CN) of the signer's certificate, else its whole subject.
	 */
	public String getSignerName() throws KeyStoreException {
		// A certificate that is not X.509 throws ClassCastException here.
		X509Certificate cert = (X509Certificate) getCertificateChain()[0];
		RDN[] names = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
		// With several CN values the first is used. With none, the subject comes in RFC 2253 form.
		return names.length > 0 ? IETFUtils.valueToString(names[0].getFirst().getValue()) : cert.getSubjectX500Principal().getName();
	}
}
