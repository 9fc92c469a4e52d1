package com.solvalio.android.pdf;

/**
 * What the user may do with a document: the /P flags of the encryption dictionary and whether the
 * owner password was given (the owner may do everything).
 */
public class PDFPermissions {

	/** Bit positions (1 based, as in the PDF reference) of the /P entry. */
	public static final int MODIFY_ANNOTS = 1 << 5;
	/**
	 * 1 << 5 is bit 6 (value 32) and 1 << 8 is bit 9 (value 256), counted from 1.
	 */
	public static final int FILL_FORM_FIELDS = 1 << 8;

	private final int flags;
	private final int revision;
	private final boolean owner;

	/**
	 * Permissions of a document that is not encrypted: everything is allowed.
	 */
	public PDFPermissions() {
		// -1 has every bit set, so every flag test passes. Owner true allows everything in any
		// case.
		this(-1, 6, true);
	}

	/**
	 * @param flags The /P value of the encryption dictionary.
	 * @param revision The /R value of the standard security handler (bit 9 exists from revision 3 on).
	 * @param owner True when the document was opened with the owner password.
	 */
	public PDFPermissions(int flags, int revision, boolean owner) {
		this.flags = flags;
		this.revision = revision;
		this.owner = owner;
	}

	public boolean ownerPasswordEntered() {
		return owner;
	}

	/**
	 * Adding and changing annotations (and filling form fields) is allowed: /P bit 6.
	 */
	public boolean isModifyAnnotsAllowed() {
		return owner || (flags & MODIFY_ANNOTS) != 0;
	}

	/**
	 * Filling form fields is allowed: /P bit 9 (revision 3 and later) or bit 6, which allows it too.
	 */
	public boolean isFillFormFieldsAllowed() {
		// The owner or bit 6 allows filling at any revision. Bit 9 counts only from revision 3: /P
		// 256 at revision 2 gives false.
		if (owner || (flags & MODIFY_ANNOTS) != 0)
			return true;
		return revision >= 3 && (flags & FILL_FORM_FIELDS) != 0;
	}

	/**
	 * @return The raw /P value.
	 */
	public int getFlags() {
		return flags;
	}
}
