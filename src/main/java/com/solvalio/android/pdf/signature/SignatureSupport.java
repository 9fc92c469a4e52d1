package com.solvalio.android.pdf.signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Provider;

/**
 * The crypto behind signatures: BouncyCastle, used as a provider object and not registered by name, since Android
 * has a (reduced) provider of its own named "BC".
 */
public class SignatureSupport {

	private static Provider provider;

	public static synchronized void initialize() {
		if (provider == null) {
			provider = new BouncyCastleProvider();
		}
	}

	public static Provider getProvider() {
		initialize();
		return provider;
	}
}
