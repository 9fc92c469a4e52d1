package com.solvalio.android.pdf.signature;

/**
 * Build shell, not the real class: the signatures issue brings pdf.signature into the build and deletes this
 * shell. Until then it gives AcroFormImpl the members it calls.
 */
public abstract class SignatureValidator {

	public abstract void verify();

	public abstract Result getResult();

	public abstract void update(byte[] buf, int fileOffset, int length);

	public abstract void finish();

	public interface Result {
		Exception getException();
	}
}
