package com.solvalio.android.pdf.crypto;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler: RC4 40 to 128 bit (V1, V2; R2, R3), crypt filters with RC4 or AES-128
 * (V4, R4) and AES-256 (V5; R5 and R6).  The constructor finds the file key from the user or the owner
 * password; then strings and streams are decrypted (and, for saving, encrypted again) per object.
 */
public class PdfEncryption {

	/** How many times the password prompt is asked before the document is refused. */
	public static final int MAX_PASSWORD_ATTEMPTS = 3;

	/** The padding string of algorithm 2. */
	static final byte[] PAD = {
		(byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
		(byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
		(byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
		(byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A };

	private final PdfDictionary encryptDict;
	private final byte[] fileId;
	private int version;
	private int revision;
	private int keyLength;		// bytes
	private int permissionFlags;
	private byte[] ownerHash, userHash, ownerKey, userKey, perms;
	private boolean encryptMetadata = true;
	private PdfDictionary cryptFilters;

	private byte[] fileKey;
	private boolean owner;
	private PdfCipher streamCipher, stringCipher;
	private PDFPermissions permissions;

	/**
	 * Reads the encryption dictionary and finds the file key: the empty user password is tried first, then
	 * the prompt is asked (again after a wrong password).
	 * @param encryptDict The /Encrypt dictionary of the trailer.
	 * @param passwordPrompt Supplies passwords; may be null.
	 * @param fileId The first string of the trailer /ID.
	 * @throws PDFException For an unsupported handler, a cancelled prompt or a wrong password.
	 */
	public PdfEncryption(PdfDictionary encryptDict, IPassword passwordPrompt, byte[] fileId) throws PDFException {
		this.encryptDict = encryptDict;
		// A missing /ID enters the hashes as no bytes.
		this.fileId = fileId != null ? fileId : new byte[0];
		readDictionary();

		// The empty password is tried first so documents without a user password open with no
		// prompt.
		if (!authenticate("")) {
			boolean ok = false;
			// Each answer is one attempt; a null answer means the prompt was cancelled and ends at
			// once with an exception.
			for (int attempt = 0; attempt < MAX_PASSWORD_ATTEMPTS && !ok; attempt++) {
				String password = passwordPrompt != null ? passwordPrompt.getPassword() : null;
				if (password == null)
					throw new PDFException("The document is protected by a password."); //$NON-NLS-1$
				ok = authenticate(password);
			}
			if (!ok)
				throw new PDFException("Incorrect password."); //$NON-NLS-1$
		}
		// Built only after authentication, since checkPerms may narrow permissionFlags and owner
		// is only known then.
		permissions = new PDFPermissions(permissionFlags, revision, owner);
		buildCiphers();
	}

	private void readDictionary() throws PDFException {
		PdfValue filter = encryptDict.getEntry("Filter");
		// A missing /Filter is taken as Standard.
		if (filter != null && !filter.isName("Standard"))
			throw new PDFException("Unsupported security handler: " + filter); //$NON-NLS-1$
		version = intEntry(encryptDict, "V", 0);
		revision = intEntry(encryptDict, "R", 2);
		// A missing /V defaults to 0 and is refused here.
		if (version < 1 || version > 5 || revision < 2 || revision > 6)
			throw new PDFException("Unsupported encryption: V " + version + ", R " + revision); //$NON-NLS-1$ //$NON-NLS-2$
		ownerHash = bytesEntry(encryptDict, "O");
		userHash = bytesEntry(encryptDict, "U");
		if (ownerHash == null || userHash == null)
			throw new PDFException("Encryption dictionary without /O or /U."); //$NON-NLS-1$
		PdfValue p = encryptDict.getEntry("P");
		// Through long, the unsigned form of /P wraps to the signed one, e.g. 4294967292 gives -4;
		// a missing /P gives -1, all bits set.
		permissionFlags = p != null ? (int) (long) p.doubleValue() : -1;
		PdfValue em = encryptDict.getEntry("EncryptMetadata");
		if (em instanceof PdfBoolean)
			encryptMetadata = ((PdfBoolean) em).booleanValue();
		PdfValue cf = encryptDict.getEntry("CF");
		if (cf instanceof PdfDictionary)
			cryptFilters = (PdfDictionary) cf;

		if (revision >= 5) {
			keyLength = 32;
			ownerKey = bytesEntry(encryptDict, "OE");
			userKey = bytesEntry(encryptDict, "UE");
			perms = bytesEntry(encryptDict, "Perms");
			if (ownerHash.length < 48 || userHash.length < 48 || ownerKey == null || userKey == null)
				throw new PDFException("Broken AES-256 encryption dictionary."); //$NON-NLS-1$
		} else {
			// V1 is always 40 bits; a missing /Length means 128 for V4, else 40.
			int bits = version == 1 ? 40 : intEntry(encryptDict, "Length", version == 4 ? 128 : 40);
			// Values of 40 and up are bits, smaller ones bytes: 128 gives 16, 16 stays 16, 40
			// gives 5; then the result is held to 5..16.
			keyLength = bits >= 40 ? bits / 8 : bits;	// a few writers give bytes
			keyLength = Math.max(5, Math.min(16, keyLength));
			if (ownerHash.length < 32 || userHash.length < 32)
				throw new PDFException("Broken encryption dictionary: /O or /U too short."); //$NON-NLS-1$
		}
	}

	/**
	 * Tries a password as owner password, then as user password.
	 */
	private boolean authenticate(String password) {
		if (revision >= 5) {
			byte[] pw = utf8Password(password);
			// Owner is tried first, so a password that is both opens as owner.
			byte[] key = ownerKey256(pw);
			if (key != null) {
				owner = true;
			} else {
				key = userKey256(pw);
				owner = false;
			}
			if (key == null)
				return false;
			fileKey = key;
			// checkPerms decrypts with fileKey, so it must run after fileKey is set.
			checkPerms();
			return true;
		}
		byte[] pw = latin1Password(password);
		// An owner password yields the user password from /O; if that checks against /U, the
		// opener is owner.
		byte[] userPassword = ownerToUserPassword(pw);
		byte[] key = fileKey(userPassword);
		if (checkUserKey(key)) {
			fileKey = key;
			owner = true;
			return true;
		}
		// Otherwise the password is tried directly as the user password.
		key = fileKey(pw);
		if (checkUserKey(key)) {
			fileKey = key;
			owner = false;
			return true;
		}
		return false;
	}

	/**
	 * The file key of revisions 2 to 4 (algorithm 2).
	 */
	private byte[] fileKey(byte[] password) {
		MessageDigest md5 = md("MD5");
		md5.update(pad(password));
		md5.update(ownerHash, 0, 32);
		// /P enters low byte first.
		md5.update(new byte[] { (byte) permissionFlags, (byte) (permissionFlags >> 8), (byte) (permissionFlags >> 16), (byte) (permissionFlags >> 24) });
		md5.update(fileId);
		if (revision >= 4 && !encryptMetadata)
			md5.update(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff });
		byte[] hash = md5.digest();
		if (revision >= 3) {
			for (int i = 0; i < 50; i++) {
				// digest resets the MD5 state, so each of the 50 rounds hashes only the first
				// keyLength bytes of the last result.
				md5.update(hash, 0, keyLength);
				hash = md5.digest();
			}
		}
		return Arrays.copyOf(hash, keyLength);
	}

	/**
	 * Compares the /U entry with the one the key gives (algorithms 4 and 5).
	 */
	private boolean checkUserKey(byte[] key) {
		if (revision == 2)
			return Arrays.equals(new PdfCipher.Rc4(key).process(PAD, 0, 32), Arrays.copyOf(userHash, 32));
		MessageDigest md5 = md("MD5");
		md5.update(PAD);
		md5.update(fileId);
		byte[] value = rc4Rounds(key, md5.digest(), false);
		// Later revisions compare only the first 16 bytes of /U; the rest is not checked.
		return Arrays.equals(value, Arrays.copyOf(userHash, 16));
	}

	/**
	 * Decrypts /O with the key made from an owner password, which gives the user password (algorithm 7).
	 */
	private byte[] ownerToUserPassword(byte[] ownerPassword) {
		MessageDigest md5 = md("MD5");
		byte[] hash = md5.digest(pad(ownerPassword));
		if (revision >= 3) {
			for (int i = 0; i < 50; i++)
				hash = md5.digest(hash);
		}
		// Revision 2 always uses 5 key bytes here, whatever /Length says.
		byte[] key = Arrays.copyOf(hash, revision == 2 ? 5 : keyLength);
		byte[] o = Arrays.copyOf(ownerHash, 32);
		if (revision == 2)
			return new PdfCipher.Rc4(key).process(o, 0, 32);
		// The reverse order undoes the 20 rounds that made /O.
		return rc4Rounds(key, o, true);
	}

	/**
	 * RC4 twenty times, with the key XORed with 0..19 (or 19..0 to undo it).
	 */
	private static byte[] rc4Rounds(byte[] key, byte[] data, boolean reverse) {
		// A fresh key each round; the passed key is left unchanged.
		byte[] k = new byte[key.length];
		for (int round = 0; round < 20; round++) {
			int x = reverse ? 19 - round : round;
			for (int i = 0; i < k.length; i++)
				k[i] = (byte) (key[i] ^ x);
			data = new PdfCipher.Rc4(k).process(data, 0, data.length);
		}
		return data;
	}

	/**
	 * The file key from an AES-256 owner password, or null (algorithm 2.A).
	 */
	private byte[] ownerKey256(byte[] pw) {
		byte[] u = Arrays.copyOf(userHash, 48);
		// /O bytes 32-39 are the validation salt and 40-47 the key salt; the owner hash also takes
		// the 48 bytes of /U.
		byte[] hash = hash256(pw, Arrays.copyOfRange(ownerHash, 32, 40), u);
		if (!Arrays.equals(hash, Arrays.copyOf(ownerHash, 32)))
			return null;
		return aesNoIv(hash256(pw, Arrays.copyOfRange(ownerHash, 40, 48), u), ownerKey);
	}

	/**
	 * The file key from an AES-256 user password, or null.
	 */
	private byte[] userKey256(byte[] pw) {
		// The user hash takes no /U data.
		byte[] hash = hash256(pw, Arrays.copyOfRange(userHash, 32, 40), new byte[0]);
		if (!Arrays.equals(hash, Arrays.copyOf(userHash, 32)))
			return null;
		return aesNoIv(hash256(pw, Arrays.copyOfRange(userHash, 40, 48), new byte[0]), userKey);
	}

	/**
	 * Decrypts the 32 byte /OE or /UE with AES-256-CBC, a zero IV and no padding.
	 */
	private static byte[] aesNoIv(byte[] key, byte[] data) {
		try {
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return aes.doFinal(data, 0, 32);
		} catch (GeneralSecurityException e) {
			throw new PDFException("AES not available", e); //$NON-NLS-1$
		}
	}

	/**
	 * The password hash of revision 5 (SHA-256) and revision 6 (algorithm 2.B).
	 */
	byte[] hash256(byte[] pw, byte[] salt, byte[] udata) {
		MessageDigest sha = md("SHA-256");
		sha.update(pw);
		sha.update(salt);
		sha.update(udata);
		byte[] k = sha.digest();
		if (revision == 5)
			return k;
		try {
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			byte[] e = null;
			// At least 64 rounds, then it stops once the last byte of e is at most round - 32;
			// round < 64 short-circuits, so e is never read while null.
			for (int round = 0; round < 64 || (e[e.length - 1] & 0xff) > round - 32; round++) {
				// k is 32, 48 or 64 bytes depending on the last hash, so len changes between
				// rounds.
				int len = pw.length + k.length + udata.length;
				byte[] k1 = new byte[len * 64];
				for (int i = 0; i < 64; i++) {
					System.arraycopy(pw, 0, k1, i * len, pw.length);
					System.arraycopy(k, 0, k1, i * len + pw.length, k.length);
					System.arraycopy(udata, 0, k1, i * len + pw.length + k.length, udata.length);
				}
				// The first 16 bytes of k are the AES-128 key, the next 16 the IV.
				aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
				e = aes.doFinal(k1);
				int sum = 0;
				for (int i = 0; i < 16; i++)
					sum += e[i] & 0xff;
				// The byte sum mod 3 equals the 16 bytes read as one big-endian number mod 3,
				// because 256 mod 3 is 1.
				switch (sum % 3) {
				case 0:
					k = md("SHA-256").digest(e);
					break;
				case 1:
					k = md("SHA-384").digest(e);
					break;
				default:
					k = md("SHA-512").digest(e);
				}
			}
		} catch (GeneralSecurityException ex) {
			throw new PDFException("AES not available", ex); //$NON-NLS-1$
		}
		// SHA-384 and SHA-512 results are cut to 32 bytes.
		return Arrays.copyOf(k, 32);
	}

	/**
	 * Checks /Perms against /P (algorithm 13); a mismatch is tolerated, as most readers do.
	 */
	private void checkPerms() {
		// Without a 16-byte /Perms the check is skipped.
		if (perms == null || perms.length < 16)
			return;
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fileKey, "AES"));
			byte[] plain = aes.doFinal(perms, 0, 16);
			// Bytes 9-11 "adb" show /Perms decrypted under this key; otherwise /P is kept as it
			// is.
			if (plain[9] == 'a' && plain[10] == 'd' && plain[11] == 'b') {
				// /Perms holds the flags low byte first in bytes 0-3.
				int p = (plain[0] & 0xff) | (plain[1] & 0xff) << 8 | (plain[2] & 0xff) << 16 | (plain[3] & 0xff) << 24;
				if (p != permissionFlags)
					permissionFlags &= p;	// take the stricter of the two
			}
		} catch (GeneralSecurityException e) {
		}
	}

	private void buildCiphers() {
		if (version < 4) {
			// V1 to V3 use RC4 with the file key for strings and streams alike.
			streamCipher = stringCipher = new PdfCipher(PdfCipher.RC4, fileKey);
			return;
		}
		streamCipher = cryptFilter(nameEntry(encryptDict, "StmF"));
		stringCipher = cryptFilter(nameEntry(encryptDict, "StrF"));
	}

	/**
	 * The cipher of a crypt filter named in /StmF, /StrF or a stream's /Crypt filter; /Identity and a missing
	 * name give no encryption.
	 */
	private PdfCipher cryptFilter(String name) {
		// Filter names and methods compare without regard to case.
		if (name == null || name.equalsIgnoreCase("Identity"))
			return PdfCipher.NONE;
		// A filter missing from /CF, or one without /CFM, gives no encryption.
		PdfValue cf = cryptFilters != null ? cryptFilters.getEntry(name) : null;
		String method = cf instanceof PdfDictionary ? nameEntry((PdfDictionary) cf, "CFM") : null;
		if (method == null || method.equalsIgnoreCase("None"))
			return PdfCipher.NONE;
		if (method.equalsIgnoreCase("V2"))
			return new PdfCipher(PdfCipher.RC4, fileKey);
		if (method.equalsIgnoreCase("AESV2"))
			return new PdfCipher(PdfCipher.AES_128, fileKey);
		if (method.equalsIgnoreCase("AESV3"))
			return new PdfCipher(PdfCipher.AES_256, fileKey);
		// An unknown method fails rather than reading the data as plain.
		throw new PDFException("Unsupported crypt filter method: " + method); //$NON-NLS-1$
	}

	/**
	 * The cipher of the streams (/StmF); PdfStream.writeStream and StreamSource.writeTo encrypt with it.
	 */
	public PdfCipher getCipher() {
		return streamCipher;
	}

	/**
	 * The cipher of the strings (/StrF).
	 */
	public PdfCipher getStringCipher() {
		return stringCipher;
	}

	/**
	 * The cipher for one stream: none for a cross-reference stream or unencrypted metadata, the crypt filter
	 * named by the stream's own /Crypt filter, else /StmF.
	 */
	public PdfCipher getStreamCipher(PdfDictionary streamDict) {
		if (streamDict == null)
			return streamCipher;
		PdfValue type = streamDict.getEntry("Type");
		if (type != null) {
			// Cross-reference streams are never encrypted.
			if (type.isName("XRef"))
				return PdfCipher.NONE;
			if (!encryptMetadata && type.isName("Metadata"))
				return PdfCipher.NONE;
		}
		PdfValue filter = streamDict.getEntry("Filter");
		// Only the first filter of an array is checked for Crypt; its parameters are the first
		// entry of /DecodeParms.
		PdfValue first = filter instanceof PdfArray ? (((PdfArray) filter).size() > 0 ? ((PdfArray) filter).get(0) : null) : filter;
		if (first != null && first.isName("Crypt")) {
			PdfValue parms = streamDict.getEntry("DecodeParms");
			if (parms instanceof PdfArray)
				parms = ((PdfArray) parms).size() > 0 ? ((PdfArray) parms).get(0) : null;
			String name = parms instanceof PdfDictionary ? nameEntry((PdfDictionary) parms, "Name") : null;
			// A Crypt filter with no /Name means Identity.
			return cryptFilter(name != null ? name : "Identity");
		}
		return streamCipher;
	}

	/**
	 * Decrypts the bytes of a string of object objNum gen.
	 */
	public byte[] decrypt(int objNum, int gen, byte[] data) {
		return stringCipher.decrypt(objNum, gen, data);
	}

	/**
	 * Encrypts the bytes of a string of object objNum gen, for writing.
	 */
	public byte[] encrypt(int objNum, int gen, byte[] data) {
		return stringCipher.encrypt(objNum, gen, data);
	}

	/**
	 * Decrypts the raw (still filtered) data of stream objNum gen with dictionary streamDict.
	 */
	public byte[] decryptStream(int objNum, int gen, PdfDictionary streamDict, byte[] data) {
		return getStreamCipher(streamDict).decrypt(objNum, gen, data);
	}

	/**
	 * Wraps the raw data of stream objNum gen so that it reads decrypted.
	 */
	public InputStream decryptStream(int objNum, int gen, PdfDictionary streamDict, InputStream in) {
		return getStreamCipher(streamDict).decrypt(objNum, gen, in);
	}

	public PDFPermissions getPermissions() {
		return permissions;
	}

	public boolean isOwner() {
		return owner;
	}

	/**
	 * The encryption dictionary; it is written as it is (its strings are never encrypted).
	 */
	public PdfDictionary getEncryptDict() {
		return encryptDict;
	}

	private static byte[] pad(byte[] password) {
		byte[] out = new byte[32];
		int n = Math.min(32, password.length);
		// A longer password is cut to 32 bytes; a shorter one is filled from PAD, e.g. a 3-byte
		// password takes PAD bytes 0-28.
		System.arraycopy(password, 0, out, 0, n);
		System.arraycopy(PAD, 0, out, n, 32 - n);
		return out;
	}

	/**
	 * Revisions 2-4 take the password in PDFDocEncoding, which is Latin-1 for the usual characters.
	 */
	private static byte[] latin1Password(String password) {
		byte[] out = new byte[password.length()];
		for (int i = 0; i < out.length; i++) {
			char c = password.charAt(i);
			// Characters above 255 become '?'.
			out[i] = c < 256 ? (byte) c : (byte) '?';
		}
		return out;
	}

	/**
	 * Revisions 5 and 6 take UTF-8 (after SASLprep, here NFKC normalization), at most 127 bytes.
	 */
	private static byte[] utf8Password(String password) {
		byte[] pw = Normalizer.normalize(password, Normalizer.Form.NFKC).getBytes(StandardCharsets.UTF_8);
		// Cutting at 127 bytes may split a multi-byte UTF-8 character.
		return pw.length > 127 ? Arrays.copyOf(pw, 127) : pw;
	}

	private static MessageDigest md(String name) {
		try {
			return MessageDigest.getInstance(name);
		} catch (GeneralSecurityException e) {
			throw new PDFException(name + " not available", e); //$NON-NLS-1$
		}
	}

	private static int intEntry(PdfDictionary dict, String key, int def) {
		PdfValue obj = dict.getEntry(key);
		return obj != null ? obj.intValue() : def;
	}

	private static byte[] bytesEntry(PdfDictionary dict, String key) {
		PdfValue obj = dict.getEntry(key);
		return obj instanceof PdfString ? ((PdfString) obj).getBytes() : null;
	}

	private static String nameEntry(PdfDictionary dict, String key) {
		PdfValue obj = dict.getEntry(key);
		return obj != null ? obj.getText() : null;
	}
}
