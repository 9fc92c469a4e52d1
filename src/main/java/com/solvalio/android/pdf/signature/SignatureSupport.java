package com.solvalio.android.pdf.signature;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * The crypto behind signatures: BouncyCastle, used as a provider object and not registered by name, since Android
 * has a (reduced) provider of its own named "BC".
 */
public class SignatureSupport {

	private static Provider provider;

	/**
	 * Created lazily once; synchronized so that all threads share one instance.
	 */
	public static synchronized void initialize() {
		if (provider == null) {
			provider = new BouncyCastleProvider();
		}
	}

	public static Provider getProvider() {
		initialize();
		return provider;
	}

	/**
	 * A detached CMS signature (adbe.pkcs7.detached) of data, SHA-256 with the key, that carries the chain.
	 */
	public static byte[] signDetached(byte[] data, PrivateKey key, Certificate[] chain) throws Exception {
		// The key's algorithm name is used as it is, except for "EC". For example, an RSA key
		// gives SHA256withRSA and an EC key gives SHA256withECDSA.
		String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(getProvider()).build())
				.build(new JcaContentSignerBuilder(algorithm).setProvider(getProvider()).build(key), (X509Certificate) chain[0]));
		generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
		// false keeps the data out of the result, which makes the signature detached.
		return generator.generate(new CMSProcessableByteArray(data), false).getEncoded();
	}
}
