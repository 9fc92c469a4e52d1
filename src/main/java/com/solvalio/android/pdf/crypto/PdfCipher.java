package com.solvalio.android.pdf.crypto;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.util.PdfWriter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One crypt method of the standard security handler (a crypt filter): RC4, AES-128 (AESV2), AES-256 (AESV3)
 * or Identity.  Strings and streams are encrypted per object: RC4 and AES-128 mix the object and generation
 * numbers into the key (algorithm 1), AES-256 uses the file key as it is.
 */
public class PdfCipher {

	public static final int IDENTITY = 0;
	public static final int RC4 = 1;
	public static final int AES_128 = 2;
	public static final int AES_256 = 3;

	/** A cipher that leaves the data as it is (/Identity crypt filter). */
	public static final PdfCipher NONE = new PdfCipher(IDENTITY, null);

	private static final byte[] AES_SALT = { 0x73, 0x41, 0x6c, 0x54 }; // "sAlT"
	private static SecureRandom random;

	private final int method;
	private final byte[] fileKey;

	/**
	 * @param method IDENTITY, RC4, AES_128 or AES_256.
	 * @param fileKey The file encryption key (algorithm 2 or 2.A).
	 */
	public PdfCipher(int method, byte[] fileKey) {
		this.method = method;
		this.fileKey = fileKey;
	}

	public int getMethod() {
		return method;
	}

	public boolean isIdentity() {
		return method == IDENTITY;
	}

	/**
	 * The key for one object (algorithm 1 of the PDF reference; AES-256 uses the file key).
	 */
	protected byte[] objectKey(int objNum, int gen) {
		if (method == AES_256)
			return fileKey;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(fileKey);
			// Three low bytes of the object number and two of the generation, low byte first; e.g.
			// object 10 gen 0 gives 0A 00 00 00 00.
			md5.update(new byte[] { (byte) objNum, (byte) (objNum >> 8), (byte) (objNum >> 16), (byte) gen, (byte) (gen >> 8) });
			if (method == AES_128)
				md5.update(AES_SALT);
			byte[] hash = md5.digest();
			// The key is the file key length plus 5, capped at 16: a 5-byte file key gives 10
			// bytes, a 16-byte one gives 16.
			int n = Math.min(fileKey.length + 5, 16);
			byte[] key = new byte[n];
			System.arraycopy(hash, 0, key, 0, n);
			return key;
		} catch (GeneralSecurityException e) {
			throw new PDFException("MD5 not available", e);
		}
	}

	/**
	 * Decrypts the bytes of a string or of a whole stream of object objNum gen.  Broken AES data (a last
	 * partial block, bad padding) is decrypted as far as it goes.
	 */
	public byte[] decrypt(int objNum, int gen, byte[] data) {
		if (data == null || method == IDENTITY)
			return data;
		byte[] key = objectKey(objNum, gen);
		if (method == RC4)
			return new Rc4(key).process(data, 0, data.length);
		// Data shorter than the IV holds nothing to decrypt.
		if (data.length < 16)
			return new byte[0];
		try {
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
			// Only whole blocks after the IV are decrypted; e.g. 16 + 37 bytes decrypts 32.
			int len = (data.length - 16) & ~15;
			byte[] plain = aes.doFinal(data, 16, len);
			return stripPadding(plain, plain.length);
		} catch (GeneralSecurityException e) {
			throw new PDFException("Cannot decrypt object " + objNum + " " + gen, e);
		}
	}

	/**
	 * Wraps the raw stream data of object objNum gen so that it reads decrypted.
	 */
	public InputStream decrypt(int objNum, int gen, InputStream in) {
		if (in == null || method == IDENTITY)
			return in;
		if (method == RC4)
			return new Rc4InputStream(in, new Rc4(objectKey(objNum, gen)));
		return new AesInputStream(in, objectKey(objNum, gen));
	}

	/**
	 * Encrypts the bytes of a string or stream of object objNum gen (AES: a random IV first, PKCS#5 padding).
	 */
	public byte[] encrypt(int objNum, int gen, byte[] data) {
		if (data == null || method == IDENTITY)
			return data;
		byte[] key = objectKey(objNum, gen);
		if (method == RC4)
			return new Rc4(key).process(data, 0, data.length);
		try {
			byte[] iv = new byte[16];
			nextBytes(iv);
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			// The IV fills the first 16 bytes; encryptedLength must equal 16 plus the PKCS#5
			// output so doFinal fits.
			byte[] out = new byte[encryptedLength(data.length)];
			System.arraycopy(iv, 0, out, 0, 16);
			aes.doFinal(data, 0, data.length, out, 16);
			return out;
		} catch (GeneralSecurityException e) {
			throw new PDFException("Cannot encrypt object " + objNum + " " + gen, e);
		}
	}

	/**
	 * The length of length bytes once encrypted.
	 */
	public int encryptedLength(int length) {
		if (method == AES_128 || method == AES_256)
			return 16 + (length / 16 + 1) * 16;
		return length;
	}

	/**
	 * Encrypts data for object objNum gen and writes it.
	 */
	public void writeEncrypted(int objNum, int gen, byte[] data, PdfWriter writer) throws IOException {
		writer.write(encrypt(objNum, gen, data));
	}

	static synchronized void nextBytes(byte[] bytes) {
		// The generator is made on first use and shared; synchronized covers both its creation and
		// its use.
		if (random == null)
			random = new SecureRandom();
		random.nextBytes(bytes);
	}

	/**
	 * Removes PKCS#5 padding from the first len bytes; a bad pad is left in place.
	 */
	static byte[] stripPadding(byte[] plain, int len) {
		if (len > 0) {
			int pad = plain[len - 1] & 0xff;
			// The pad byte must be 1 to 16 and no larger than the data, and every pad byte must
			// equal it; e.g. a tail 03 03 03 cuts 3.
			if (pad >= 1 && pad <= 16 && pad <= len) {
				boolean valid = true;
				for (int i = len - pad; i < len; i++)
					valid &= (plain[i] & 0xff) == pad;
				if (valid)
					len -= pad;
			}
		}
		// When nothing is cut, the same array comes back, not a copy.
		if (len == plain.length)
			return plain;
		byte[] out = new byte[len];
		System.arraycopy(plain, 0, out, 0, len);
		return out;
	}

	/**
	 * RC4 (ARCFOUR), written out because not every platform offers it in javax.crypto.
	 */
	static class Rc4 {
		private final int[] s = new int[256];
		/**
		 * i and j start at 0 and carry over between calls, so one Rc4 must see one object's bytes
		 * in order, once.
		 */
		private int i, j;

		Rc4(byte[] key) {
			for (int k = 0; k < 256; k++)
				s[k] = k;
			for (int k = 0, m = 0; k < 256; k++) {
				// Key schedule: the key bytes repeat cyclically over the 256 swaps.
				m = (m + s[k] + (key[k % key.length] & 0xff)) & 0xff;
				int t = s[k];
				s[k] = s[m];
				s[m] = t;
			}
		}

		byte[] process(byte[] data, int off, int len) {
			byte[] out = new byte[len];
			process(data, off, out, 0, len);
			return out;
		}

		void process(byte[] in, int inOff, byte[] out, int outOff, int len) {
			for (int k = 0; k < len; k++) {
				i = (i + 1) & 0xff;
				j = (j + s[i]) & 0xff;
				int t = s[i];
				s[i] = s[j];
				s[j] = t;
				out[outOff + k] = (byte) (in[inOff + k] ^ s[(s[i] + s[j]) & 0xff]);
			}
		}
	}

	private static class Rc4InputStream extends FilterInputStream {
		private final Rc4 rc4;

		Rc4InputStream(InputStream in, Rc4 rc4) {
			super(in);
			this.rc4 = rc4;
		}

		private final byte[] one = new byte[1];

		@Override
		public int read() throws IOException {
			int c = in.read();
			if (c < 0)
				return -1;
			one[0] = (byte) c;
			// Decrypted in place; the RC4 state advances one byte per byte read.
			rc4.process(one, 0, one, 0, 1);
			return one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = in.read(b, off, len);
			if (n > 0)
				rc4.process(b, off, b, off, n);
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			// Skipped bytes still go through the cipher so the keystream stays in step with the
			// position.
			byte[] buf = new byte[4096];
			long done = 0;
			while (done < n) {
				int r = read(buf, 0, (int) Math.min(buf.length, n - done));
				if (r <= 0)
					break;
				done += r;
			}
			return done;
		}

		@Override
		public boolean markSupported() {
			// Mark and reset would replay bytes through an RC4 state that cannot go back.
			return false;
		}
	}

	/**
	 * AES-CBC decryption of a stream: the IV is the first 16 bytes; the last block is held back until the
	 * end so that its padding can be removed.
	 */
	private static class AesInputStream extends InputStream {
		private final InputStream in;
		private final byte[] key;
		private Cipher aes;
		/**
		 * Room for one full read plus the held-back block.
		 */
		private byte[] inBuf = new byte[4096 + 16];
		private int inLen;
		private byte[] out = new byte[0];
		private int outPos;
		private boolean eof;

		AesInputStream(InputStream in, byte[] key) {
			this.in = in;
			this.key = key;
		}

		@Override
		public int read() throws IOException {
			// fill may produce no output yet while fewer than two blocks are held, so it is called
			// until bytes come or the end is reached.
			while (outPos >= out.length) {
				if (eof)
					return -1;
				fill();
			}
			return out[outPos++] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			while (outPos >= out.length) {
				if (eof)
					return -1;
				fill();
			}
			int n = Math.min(len, out.length - outPos);
			System.arraycopy(out, outPos, b, off, n);
			outPos += n;
			return n;
		}

		private void fill() throws IOException {
			try {
				if (aes == null) {
					byte[] iv = new byte[16];
					int n = 0;
					while (n < 16) {
						int r = in.read(iv, n, 16 - n);
						if (r < 0)
							break;
						n += r;
					}
					// Fewer than 16 bytes give no IV, so the stream reads as empty.
					if (n < 16) {
						eof = true;
						out = new byte[0];
						outPos = 0;
						return;
					}
					aes = Cipher.getInstance("AES/CBC/NoPadding");
					aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				}
				int r = in.read(inBuf, inLen, inBuf.length - inLen);
				if (r < 0) {
					// End: decrypt the held-back blocks and remove the padding (a last partial block is dropped)
					eof = true;
					int full = inLen & ~15;
					byte[] plain = aes.doFinal(inBuf, 0, full);
					out = stripPadding(plain, plain.length);
					outPos = 0;
					inLen = 0;
					return;
				}
				inLen += r;
				// Decrypt all whole blocks but the last one, which may carry the padding
				int avail = (inLen & ~15) - 16;
				if (avail <= 0) {
					out = new byte[0];
					outPos = 0;
					return;
				}
				out = aes.update(inBuf, 0, avail);
				// Cipher.update may return null when it has no output.
				if (out == null)
					out = new byte[0];
				outPos = 0;
				// Unprocessed bytes move to the front; e.g. inLen 40 decrypts 16 and keeps 24, the
				// last whole block among them.
				System.arraycopy(inBuf, avail, inBuf, 0, inLen - avail);
				inLen -= avail;
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot decrypt stream", e);
			}
		}

		@Override
		public void close() throws IOException {
			// Closing this stream closes the wrapped one too.
			in.close();
		}
	}
}
