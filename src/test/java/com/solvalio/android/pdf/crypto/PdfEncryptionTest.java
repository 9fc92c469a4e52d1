/*
 * Tests the standard security handler by building /Encrypt dictionaries for revisions 2 to 6 and
 * opening each through a password callback with the fixed first /ID element. Most revisions use
 * stored /O, /U and encrypted titles. Revision 3 computes its /O, /U and per-object key with local
 * MD5 and ARCFOUR helpers, in the order the file key needs: O first, then the key, then U. Each
 * test opens the dictionary with the user or owner password and checks the decrypted title,
 * permissions, owner status, stream ciphers and encrypt/decrypt round trips. Separate tests check
 * that repeated wrong passwords, or no callback, make the constructor throw.
 */
package com.solvalio.android.pdf.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfString;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler.  R2, R4, R5 and R6 use /Encrypt entries and an encrypted /Title written by
 * qpdf 11 (user password "usr", owner "own", R6 owner "ownér"; /ID [<00112233445566778899aabbccddeeff> ...],
 * Title "Secret title" in object 2 0).  R3 builds its /O and /U here with the algorithms of the PDF reference.
 */
public class PdfEncryptionTest {

	/**
	 * Passed to every PdfEncryption and mixed into fileKey() and computeU(). It must be the same
	 * ID the stored /O and /U values were made with.
	 */
	private static final byte[] ID = hex("00112233445566778899aabbccddeeff");

	@Test
	public void rc4R2() {
		PdfDictionary dict = dict(1, 2, -64,
			"0462807dd3b6d6aecc90f2491a9e85be7bf3674fe091ab1a0e8d8cbfdfd61704",
			"4e6dd93ebe3de09daa26b26a61727b80d38f8195c657cbfd35e96c78e709253c");
		PdfEncryption user = open(dict, "usr");
		assertFalse(user.isOwner());
		assertFalse(user.getPermissions().isFillFormFieldsAllowed());
		// The user and owner passwords must both lead to the same file key, so both decrypt this
		// string to the same title.
		assertTitle(user, "83d3f4a97c175a20b20228aa");
		PdfEncryption owner = open(dict, "own");
		assertTrue(owner.getPermissions().ownerPasswordEntered());
		assertTitle(owner, "83d3f4a97c175a20b20228aa");
	}

	@Test
	public void rc4R3WithEntriesComputedHere() throws Exception {
		int p = -44;	// bit 6 (annotations) off, bit 9 (fill forms) on
		// The order is fixed: the file key depends on O, and U depends on the file key. A length
		// of 16 bytes matches the /Length of 128 bits set below.
		byte[] o = computeO("own", "usr", 16);
		byte[] key = fileKey("usr", o, p, 16);
		byte[] u = computeU(key);
		PdfDictionary dict = dict(2, 3, p, toHex(o), toHex(u));
		dict.put("Length", new PdfInteger(128));

		byte[] secret = "Hello secret world".getBytes(StandardCharsets.ISO_8859_1);
		// Encrypts as a writer would for object 7, generation 0, with the per-object key, so
		// decrypt() must derive the same key from the file key.
		byte[] encrypted = rc4(objectKey(key, 7, 0), secret);

		PdfEncryption user = open(dict, "usr");
		assertArrayEquals(secret, user.decrypt(7, 0, encrypted));
		assertTrue(user.getPermissions().isFillFormFieldsAllowed());
		assertFalse(user.getPermissions().isModifyAnnotsAllowed());
		PdfEncryption owner = open(dict, "own");
		assertTrue(owner.isOwner());
		assertTrue(owner.getPermissions().isModifyAnnotsAllowed());
		assertArrayEquals(secret, owner.decryptStream(7, 0, new PdfDictionary(), encrypted));
		// writing: RC4 keeps the length and the stream cipher is the same
		assertArrayEquals(encrypted, owner.getCipher().encrypt(7, 0, secret));
		assertEquals(secret.length, owner.getCipher().encryptedLength(secret.length));
	}

	@Test
	public void aes128R4WithClearMetadataAndIdentity() throws Exception {
		PdfDictionary dict = dict(4, 4, -4,
			"3837d2c19f7d45b8cdc1a4d746a59970cd40314831b28750d53a11e31ce9300a",
			"9e5774a0371f40985cbfcc27c82591dd0122456a91bae5134273a6db134c87c4");
		dict.put("Length", new PdfInteger(128));
		// With /EncryptMetadata false, a stream of /Type /Metadata must get the identity cipher,
		// as checked just below.
		dict.put("EncryptMetadata", new PdfBoolean(false));
		addCryptFilter(dict, "AESV2");
		PdfEncryption enc = open(dict, "usr");
		assertTitle(enc, "67ad6050873ebd0cdb8f853992798a3df6f7ac26e527fe38847df47bd646852a");

		PdfDictionary metadata = new PdfDictionary();
		metadata.put("Type", new PdfName("Metadata"));
		assertTrue(enc.getStreamCipher(metadata).isIdentity());
		PdfDictionary identity = new PdfDictionary();
		// A /Filter array naming Crypt with no decode parameters must also map to the identity
		// cipher.
		PdfArray filters = new PdfArray();
		filters.add(new PdfName("Crypt"));
		identity.put("Filter", filters);
		assertTrue(enc.getStreamCipher(identity).isIdentity());

		// a stream written with AES reads back through the InputStream variant, across its buffer
		byte[] data = new byte[10007];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31);
		byte[] encrypted = enc.getCipher().encrypt(9, 0, data);
		assertEquals(enc.getCipher().encryptedLength(data.length), encrypted.length);
		InputStream in = enc.decryptStream(9, 0, new PdfDictionary(), new ByteArrayInputStream(encrypted));
		assertArrayEquals(data, readAll(in));
	}

	@Test
	public void aes256R5() {
		PdfDictionary dict = dict(5, 5, -4,
			"90cf3f60e2fb6525fd838415afd8622c40075bbbe7c845dea98f8c151838eade0513e8c614e2356affea96cf8dc674a9",
			"0912204dbd6847bb05b055dbf19752331f9fc615137c9076f1dfc89ab93c11acc456fc94cfb4844e76effa69b2fdfa5e");
		dict.put("OE", new PdfString(hex("5ed1d82d5cc46eb496463bf5349c5fd48e2f4d42513106e36e84a4328aaf006f")));
		dict.put("UE", new PdfString(hex("6d7a24a3dc15c570c078f31c6da169e47f7c213c9f50a3aeeb8dbc7e558af637")));
		dict.put("Perms", new PdfString(hex("30fdb0f22e0d00da318ae509d96bcc9c")));
		addCryptFilter(dict, "AESV3");
		assertTitle(open(dict, "usr"), "d5e74f9221588b1b37af90fa88ce03f46b0e423d5339c7206dba178158af7ed4");
		assertTrue(open(dict, "own").isOwner());
	}

	@Test
	public void aes256R6() {
		PdfDictionary dict = r6Dict();
		PdfEncryption user = open(dict, "usr");
		assertFalse(user.isOwner());
		assertTitle(user, "29a4e1cc925bab9898d10ead17521fa2e7d43812e0f3ace676f8580265cbc503");
		// The owner password holds a non-ASCII character, so it must be converted to bytes the
		// same way the stored entries were made.
		PdfEncryption owner = open(dict, "own\u00e9r");
		assertTrue(owner.isOwner());
		assertTitle(owner, "29a4e1cc925bab9898d10ead17521fa2e7d43812e0f3ace676f8580265cbc503");
		byte[] text = "round trip".getBytes(StandardCharsets.ISO_8859_1);
		// The data is encrypted with the owner's instance and decrypted with the user's, which
		// only works if both hold the same file key.
		assertArrayEquals(text, user.decrypt(3, 0, owner.encrypt(3, 0, text)));
	}

	@Test
	public void wrongPasswordIsRefusedAfterThreeAttempts() {
		// A one-element array so the anonymous callback can count how many times it is asked.
		final int[] asked = new int[1];
		try {
			new PdfEncryption(r6Dict(), new IPassword() {
				@Override
				public String getPassword() {
					asked[0]++;
					return "wrong";
				}
			}, ID);
			fail("a wrong password opened the document");
		} catch (PDFException e) {
			// The constructor must ask exactly MAX_PASSWORD_ATTEMPTS times before throwing.
			assertEquals(PdfEncryption.MAX_PASSWORD_ATTEMPTS, asked[0]);
		}
		try {
			// Without a callback there is no password to try, and the constructor must throw as
			// well.
			new PdfEncryption(r6Dict(), null, ID);
			fail("opened without a password");
		} catch (PDFException e) {
		}
	}

	private static PdfDictionary r6Dict() {
		PdfDictionary dict = dict(5, 6, -4,
			"f2a47ee0057a4f5f5e8fa36f23025d277c6eb17385fb0684024a4227bdb69881a7dcbc73fdaef9c29e3599227ee36609",
			"e5e0235470ec19ddfded15b07e5af0327030feb9dee9443dcf8f4db704afcd1473e35e3f8eabf2df4fa3d8cdfde6f870");
		dict.put("OE", new PdfString(hex("1ba19ad77e52c9436b4b2057c148f2e2f72e2dd5e4846db2f888778a5b6e973a")));
		dict.put("UE", new PdfString(hex("9708603a8c50f3a57a1b7eb832fe3e2ed9fbba948a97d30f7dce9b4b80728471")));
		dict.put("Perms", new PdfString(hex("4f5e49aeffdd3f2560c803348f88a0a9")));
		addCryptFilter(dict, "AESV3");
		return dict;
	}

	/**
	 * Builds the required /Encrypt entries. o and u are hex text turned into byte strings.
	 */
	private static PdfDictionary dict(int v, int r, int p, String o, String u) {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Filter", new PdfName("Standard"));
		dict.put("V", new PdfInteger(v));
		dict.put("R", new PdfInteger(r));
		dict.put("P", new PdfInteger(p));
		dict.put("O", new PdfString(hex(o)));
		dict.put("U", new PdfString(hex(u)));
		return dict;
	}

	/**
	 * Adds one crypt filter named StdCF with the given method and makes it the filter for both
	 * streams and strings.
	 */
	private static void addCryptFilter(PdfDictionary dict, String method) {
		PdfDictionary std = new PdfDictionary();
		std.put("CFM", new PdfName(method));
		PdfDictionary cf = new PdfDictionary();
		cf.put("StdCF", std);
		dict.put("CF", cf);
		dict.put("StmF", new PdfName("StdCF"));
		dict.put("StrF", new PdfName("StdCF"));
	}

	/**
	 * The callback returns the same password every time it is asked.
	 */
	private static PdfEncryption open(PdfDictionary dict, final String password) {
		return new PdfEncryption(dict, new IPassword() {
			@Override
			public String getPassword() {
				return password;
			}
		}, ID);
	}

	private static void assertTitle(PdfEncryption enc, String encryptedHex) {
		assertEquals("Secret title", new String(enc.decrypt(2, 0, hex(encryptedHex)), StandardCharsets.ISO_8859_1));
	}

	// Algorithms 2, 3 and 5 of the PDF reference, with the JDK's ARCFOUR
	private static final byte[] PAD = hex("28bf4e5e4e758a4164004e56fffa01082e2e00b6d0683e802f0ca9fe6453697a");

	/**
	 * Pads the password to 32 bytes with the start of PAD. "usr" gives its 3 bytes followed by
	 * PAD's first 29. The password must be at most 32 single-byte characters, because pw.length()
	 * is used as the byte count.
	 */
	private static byte[] padded(String pw) {
		byte[] b = Arrays.copyOf(pw.getBytes(StandardCharsets.ISO_8859_1), 32);
		System.arraycopy(PAD, 0, b, pw.length(), 32 - pw.length());
		return b;
	}

	/**
	 * Hashes the padded owner password with MD5, then rehashes it 50 times, and keeps the first n
	 * bytes as the key. The padded user password is then passed through RC4 20 times, with the key
	 * XORed by 0 to 19 in turn.
	 */
	private static byte[] computeO(String owner, String user, int n) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] h = md5.digest(padded(owner));
		for (int i = 0; i < 50; i++)
			h = md5.digest(h);
		byte[] o = padded(user);
		for (int i = 0; i < 20; i++)
			o = rc4(xor(Arrays.copyOf(h, n), i), o);
		return o;
	}

	/**
	 * MD5 covers the padded user password, O, P as four bytes with the low byte first, and the ID.
	 * For p = -44 that is D4 FF FF FF. The first n bytes of the result are then rehashed 50 times.
	 */
	private static byte[] fileKey(String user, byte[] o, int p, int n) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(padded(user));
		md5.update(o);
		md5.update(new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) });
		md5.update(ID);
		byte[] h = md5.digest();
		for (int i = 0; i < 50; i++)
			h = md5.digest(Arrays.copyOf(h, n));
		return Arrays.copyOf(h, n);
	}

	/**
	 * MD5 of PAD and the ID, passed through RC4 20 times with the key XORed by 0 to 19. copyOf
	 * pads the 16-byte result to 32 with zeros.
	 */
	private static byte[] computeU(byte[] key) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(PAD);
		byte[] u = md5.digest(ID);
		for (int i = 0; i < 20; i++)
			u = rc4(xor(key, i), u);
		return Arrays.copyOf(u, 32);	// 16 arbitrary bytes after the hash
	}

	/**
	 * Appends the three low bytes of the object number and the two low bytes of the generation to
	 * the file key before hashing. The key length is min(16, n + 5): 16 for a 16-byte key, 10 for
	 * a 5-byte one.
	 */
	private static byte[] objectKey(byte[] key, int num, int gen) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(key);
		md5.update(new byte[] { (byte) num, (byte) (num >> 8), (byte) (num >> 16), (byte) gen, (byte) (gen >> 8) });
		return Arrays.copyOf(md5.digest(), Math.min(16, key.length + 5));
	}

	/**
	 * ARCFOUR is symmetric, so this helper both encrypts and decrypts.
	 */
	private static byte[] rc4(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return c.doFinal(data);
	}

	/**
	 * Works on a copy so the caller's key is left unchanged. Each byte is XORed with the low byte
	 * of x.
	 */
	private static byte[] xor(byte[] key, int x) {
		byte[] k = key.clone();
		for (int i = 0; i < k.length; i++)
			k[i] ^= x;
		return k;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[777];
		// Stops at end of stream, when read returns -1.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/**
	 * Two hex digits per byte, read in either case. An odd last digit is ignored.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Two lowercase digits per byte. hex() reads the result back unchanged.
	 */
	private static String toHex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}
}
