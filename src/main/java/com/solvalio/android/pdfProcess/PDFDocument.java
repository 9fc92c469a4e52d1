package com.solvalio.android.pdfProcess;

import android.graphics.RectF;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.fields.AcroFormImpl;
import com.solvalio.android.pdf.form.fields.BaseFormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.path.XRefReader;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdfViewer.content.LayerManager;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageTree;
import com.solvalio.notes.javascript.format.FormScripting;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * An open PDF document: the cross-reference reader plus the catalog, the pages,
 * permissions, file IDs and layers, and saving the whole document.
 */
public class PDFDocument extends XRefReader {
	private Vector<PDFPage> pages;
	private LayerManager layerManager;
	private Destinations destinations;
	private AcroFormImpl acroForm;
	private FormScripting jsHandler;
	private boolean containsJavaScript;
	private boolean calculate = true;
	private final Vector<DocumentEvent.Listener> eventListeners = new Vector<DocumentEvent.Listener>();

	public PDFDocument(PDFSource source, IPassword password) throws PDFException, IOException {
		super(source, password);
		// Later code uses the catalog without checking for null, so a file without /Root is
		// refused here.
		if (getCatalog() == null)
			throw new PDFException("Missing document catalog (/Root).");
	}

	public PDFSource getPDFSource() {
		return source;
	}

	/**
	 * @return The document catalog (trailer /Root).
	 */
	@Override
	public PdfDictionary getCatalog() {
		PdfValue root = trailer != null ? trailer.get("Root") : null;
		return root instanceof PdfDictionary ? (PdfDictionary) root : null;
	}

	/**
	 * @return The document information dictionary (trailer /Info) or null.
	 */
	public PdfDictionary getInfo() {
		PdfValue info = trailer.get("Info");
		return info instanceof PdfDictionary ? (PdfDictionary) info : null;
	}

	/**
	 * @return The permissions; everything is allowed in a document that is not encrypted.
	 */
	public PDFPermissions getPermissions() {
		return decrypter != null ? decrypter.getPermissions() : new PDFPermissions();
	}

	public String getFileOriginalID() {
		return fileIdPart(0);
	}

	public String getFileModifiedID() {
		return fileIdPart(1);
	}

	/**
	 * @return Part k of the trailer /ID, its bytes as chars (0..255), or null.
	 */
	private String fileIdPart(int k) {
		PdfValue id = trailer.get("ID");
		// /ID is optional. A missing or too short array gives null.
		if (id instanceof PdfArray && ((PdfArray) id).size() > k) {
			PdfValue part = ((PdfArray) id).get(k);
			if (part instanceof PdfString)
				return ((PdfString) part).getString();
		}
		return null;
	}

	/**
	 * @return The layers (optional content) of the document, loaded on first use.
	 */
	public synchronized LayerManager getLayerManager() {
		if (layerManager == null) {
			layerManager = new LayerManager();
			PdfDictionary catalog = getCatalog();
			if (catalog != null)
				layerManager.loadLayers(catalog);
		}
		return layerManager;
	}

	/**
	 * @return The resolver of named and explicit destinations.
	 */
	public synchronized Destinations getDestinations() {
		if (destinations == null)
			destinations = new Destinations(this);
		return destinations;
	}

	// ---- the form

	/**
	 * @return The interactive form (catalog /AcroForm), loaded on first use, or null when the document has none.
	 */
	public synchronized AcroFormImpl getAcroForm() {
		if (acroForm == null) {
			// The constructor made sure a catalog exists.
			PdfValue dict = getCatalog().get("AcroForm");
			if (dict instanceof PdfDictionary)
				acroForm = new AcroFormImpl(this, this, (PdfDictionary) dict, new PageContext(getLayerManager()), getDestinations());
		}
		return acroForm;
	}

	/**
	 * @return The handler running the document's JavaScript, or null when scripts don't run.
	 */
	public FormScripting getJSHandler() {
		return jsHandler;
	}

	public void setJSHandler(FormScripting handler) {
		jsHandler = handler;
	}

	public boolean containsJavaScript() {
		return containsJavaScript;
	}

	public void setContainsJavaScript(boolean value) {
		containsJavaScript = value;
	}

	public Boolean isCalculate() {
		return calculate;
	}

	public void setCalculate(Boolean value) {
		// Null counts as true, so only an explicit false stops calculation.
		calculate = value == null || value;
	}

	/**
	 * Runs the calculate scripts of the form's fields in the calculation order (/CO), after the source changed.
	 */
	public void calculateNow(FormField source) {
		AcroFormImpl form = getAcroForm();
		if (!calculate || form == null || form.getCalculationOrder() == null)
			return;
		Vector order = form.getCalculationOrder();
		for (int i = 0; i < order.size(); i++) {
			// A PDFException in one field's script is logged and the remaining fields still run.
			// Every entry must be a BaseFormField.
			try {
				((BaseFormField) order.get(i)).runCalculateActions(source);
			} catch (PDFException e) {
				AppLog.log(e);
			}
		}
	}

	public void addDocumentEventListener(DocumentEvent.Listener listener) {
		eventListeners.add(listener);
	}

	/**
	 * Tells the document's listeners that something in it changed, such as a widget's look.
	 */
	public void fireDocumentEvent(DocumentEvent event) {
		// The Vector's iterator is fail-fast: adding a listener during delivery throws
		// ConcurrentModificationException.
		for (DocumentEvent.Listener listener : eventListeners) {
			listener.documentChanged(event);
		}
	}

	// ---- pages

	private PdfDictionary getPagesRoot() {
		PdfValue pagesRoot = getCatalog().get("Pages");
		if (!(pagesRoot instanceof PdfDictionary))
			throw new PDFException("Missing Pages entry in file catalog.");
		return (PdfDictionary) pagesRoot;
	}

	private synchronized Vector<PDFPage> loadPages() {
		if (pages == null) {
			final Vector<PDFPage> list = new Vector<PDFPage>();
			PageTree.collectPages(getPagesRoot(), null, 0, new PageTree.PageVisitor() {
				public PdfDictionary getPageDict() {
					return null;
				}

				public void visitPage(PageTree parent, PdfDictionary page, int pageNumber) {
					list.add(new PDFPage(PDFDocument.this, page, parent, pageNumber));
				}
			});
			// Assigned only after the whole tree is walked, so a failure leaves pages null and the
			// next call tries again.
			pages = list;
		}
		return pages;
	}

	public int getPageCount() {
		return loadPages().size();
	}

	/**
	 * Adds an empty page, as large as the last one, at the end of the document.
	 */
	public synchronized void addPage() {
		PdfDictionary root = getPagesRoot();
		// Needs at least one page: on an empty document, getPage(-1) throws.
		RectF box = getPage(getPageCount() - 1).getMediaBox();
		PdfArray mediaBox = new PdfArray();
		for (float value : new float[] { box.left, box.top, box.right, box.bottom })
			mediaBox.add(new PdfNumber(value));
		PdfDictionary page = new PdfDictionary();
		page.put("Type", new PdfName("Page")); //$NON-NLS-1$ //$NON-NLS-2$
		// Appended to the root's /Kids, so in tree order the new page follows every existing one.
		page.put("Parent", root.getReference()); //$NON-NLS-1$
		page.put("MediaBox", mediaBox); //$NON-NLS-1$
		((PdfArray) root.getEntry("Kids")).addReference(page); //$NON-NLS-1$
		// Counted before the cache is dropped, so this is the old count plus one. Reversing these
		// two lines would count the new page twice.
		root.put("Count", new PdfNumber(getPageCount() + 1)); //$NON-NLS-1$
		// Drop the cached list so that the next access rereads the tree, new page included.
		pages = null;
	}

	/**
	 * @param index 0-based page index.
	 */
	public PDFPage getPage(int index) {
		Vector<PDFPage> list = loadPages();
		if (index < 0 || index >= list.size())
			throw new PDFException("Page index out of range: " + index);
		return list.get(index);
	}

	/**
	 * @return The index of the page with this dictionary, or -1.
	 */
	public int indexOfPage(PdfDictionary pageDict) {
		Vector<PDFPage> list = loadPages();
		for (int k = 0; k < list.size(); ++k) {
			if (list.get(k).getPageDict() == pageDict)
				return k;
		}
		PdfReference ref = pageDict.getReference();
		if (ref != null) {
			for (int k = 0; k < list.size(); ++k) {
				if (ref.equals(list.get(k).getPageDict().getReference()))
					return k;
			}
		}
		return -1;
	}

	// ---- saving

	/**
	 * Writes the whole document: header, every object reachable from the trailer (with its
	 * object number), a cross-reference table and a trailer with /Size, /Root, /Info, /Encrypt and /ID.
	 * An encrypted document stays encrypted with the same key.  The stream is not closed.
	 */
	public void save(OutputStream out) throws IOException, PDFException {
		PdfDictionary newTrailer = new PdfDictionary();
		newTrailer.put("Root", trailer.getRaw("Root"));
		if (trailer.getRaw("Info") != null)
			newTrailer.put("Info", trailer.getRaw("Info"));
		// /Encrypt is kept only when the document was decrypted, so the saved file stays encrypted
		// with the same key.
		PdfValue encrypt = decrypter != null ? trailer.getRaw("Encrypt") : null;
		if (encrypt != null)
			newTrailer.put("Encrypt", encrypt);
		newTrailer.put("ID", buildFileId());

		// The objects to write, by number
		Set<PdfReference> refSet = new HashSet<PdfReference>();
		// Only objects reachable from the new trailer are written; all others are left out.
		collectReferences(newTrailer, refSet);
		List<PdfReference> refs = new ArrayList<PdfReference>(refSet);
		Collections.sort(refs, new Comparator<PdfReference>() {
			public int compare(PdfReference a, PdfReference b) {
				return a.getObjectNumber() - b.getObjectNumber();
			}
		});
		// /Size is the highest number written plus one. Objects 1, 2 and 5 give /Size 6, with 3
		// and 4 listed as free.
		int size = refs.isEmpty() ? 1 : refs.get(refs.size() - 1).getObjectNumber() + 1;
		newTrailer.put("Size", new PdfInteger(size));

		PdfWriter writer = new PdfWriter(out);
		writer.write("%PDF-" + getMajorVersion() + "." + getMinorVersion() + "\n");
		// A comment line of bytes above 127 after the header, so that tools treat the file as
		// binary.
		writer.write(new byte[] { '%', (byte) 0xe2, (byte) 0xe3, (byte) 0xcf, (byte) 0xd3, '\n' });

		long[] offsets = new long[size];
		int[] generations = new int[size];
		for (PdfReference ref : refs) {
			int num = ref.getObjectNumber();
			// An offset of 0 means nothing has been written for that number yet. A real offset is
			// never 0, since the header comes first.
			if (offsets[num] != 0)
				continue; // two generations of one number: keep the first
			offsets[num] = writer.getPosition();
			generations[num] = ref.getGeneration();
			writeIndirect(writer, ref, encrypt);
		}

		long xrefOffset = writer.getPosition();
		StringBuilder xref = new StringBuilder();
		xref.append("xref\n0 ").append(size).append('\n');
		// Entry 0 is the head of the free list, with generation 65535.
		xref.append("0000000000 65535 f\r\n");
		for (int num = 1; num < size; ++num) {
			if (offsets[num] != 0)
				xref.append(pad(offsets[num], 10)).append(' ').append(pad(generations[num], 5)).append(" n\r\n");
			else
				xref.append("0000000000 65535 f\r\n");
		}
		xref.append("trailer\n");
		writer.write(xref.toString());
		// The trailer is never encrypted.
		newTrailer.writeStream(writer, null, 0, 0);
		// Offsets count from the first byte given to this writer, so out must start at the
		// beginning of the file.
		writer.write("\nstartxref\n" + xrefOffset + "\n%%EOF\n");
		writer.flush();
	}

	/**
	 * Writes "n g obj ... endobj", the object encrypted as the document is (the encryption dictionary itself never is).
	 */
	private void writeIndirect(PdfWriter writer, PdfReference ref, PdfValue encrypt) throws IOException, PDFException {
		PdfValue obj = ref.getObject();
		writer.write(ref.getObjectNumber() + " " + ref.getGeneration() + " obj\n");
		// The encryption dictionary is written in clear, since a reader needs it to derive the
		// key.
		com.solvalio.android.pdf.crypto.PdfEncryption enc = ref.equals(encrypt) ? null : decrypter;
		if (obj == null)
			writer.write("null");
		else
			obj.writeStream(writer, enc, ref.getObjectNumber(), ref.getGeneration());
		writer.write("\nendobj\n");
	}

	/**
	 * Writes the file as it was read, then an incremental update: the objects added or changed since, a
	 * cross-reference section for them alone and a trailer whose /Prev points to the file's last one.  The bytes
	 * read stay as they were, so signatures over them stay valid.  The stream is not closed.
	 */
	public void saveIncremental(OutputStream out) throws IOException, PDFException {
		PdfWriter writer = new PdfWriter(out);
		byte[] buf = new byte[8192];
		// The bytes read are copied exactly, so old offsets and signed byte ranges still match.
		// read returns -1 at the end, which ends the loop.
		for (long pos = 0, n; (n = content.read(pos, buf, 0, buf.length)) > 0; pos += n)
			writer.write(buf, 0, (int) n);
		// Keeps the first new object off the line of the old %%EOF.
		writer.write("\n");

		List<PdfReference> refs = new ArrayList<PdfReference>(getChangedObjects());
		Collections.sort(refs, new Comparator<PdfReference>() {
			public int compare(PdfReference a, PdfReference b) {
				return a.getObjectNumber() - b.getObjectNumber();
			}
		});
		PdfValue encrypt = decrypter != null ? trailer.getRaw("Encrypt") : null;
		// offsets[k] belongs to refs.get(k) in sorted order.
		long[] offsets = new long[refs.size()];
		for (int k = 0; k < refs.size(); ++k) {
			offsets[k] = writer.getPosition();
			writeIndirect(writer, refs.get(k), encrypt);
		}

		// one subsection for each run of consecutive numbers
		long xrefOffset = writer.getPosition();
		StringBuilder xref = new StringBuilder("xref\n");
		// Objects 4, 5, 6 and 9 give the subsections "4 3" and "9 1".
		for (int k = 0, end; k < refs.size(); k = end) {
			for (end = k + 1; end < refs.size() && refs.get(end).getObjectNumber() == refs.get(end - 1).getObjectNumber() + 1; ++end)
				;
			xref.append(refs.get(k).getObjectNumber()).append(' ').append(end - k).append('\n');
			for (int i = k; i < end; ++i)
				xref.append(pad(offsets[i], 10)).append(' ').append(pad(refs.get(i).getGeneration(), 5)).append(" n\r\n");
		}
		xref.append("trailer\n");
		writer.write(xref.toString());

		PdfDictionary newTrailer = new PdfDictionary();
		// Covers the highest object number in the file, old or new.
		newTrailer.put("Size", new PdfInteger(maxObjectNumber + 1));
		newTrailer.put("Root", trailer.getRaw("Root"));
		if (trailer.getRaw("Info") != null)
			newTrailer.put("Info", trailer.getRaw("Info"));
		if (encrypt != null)
			newTrailer.put("Encrypt", encrypt);
		newTrailer.put("ID", buildFileId());
		// The old bytes are copied to the same offsets, so the old xref is still where /Prev says.
		newTrailer.put("Prev", new PdfInteger((int) this.xrefOffset));
		newTrailer.writeStream(writer, null, 0, 0);
		writer.write("\nstartxref\n" + xrefOffset + "\n%%EOF\n");
		writer.flush();
	}

	/**
	 * The trailer /ID: the original first part (the encryption key depends on it) and a new second part.
	 */
	private PdfArray buildFileId() {
		PdfString original = getFileId();
		// Without an original ID, the first part is new too.
		byte[] first = original != null ? original.getBytes() : PdfUtil.randomBytes();
		PdfString id0 = new PdfString(first);
		id0.setFormat(1);
		PdfString id1 = new PdfString(PdfUtil.randomBytes());
		id1.setFormat(1);
		PdfArray id = new PdfArray();
		id.add(id0);
		id.add(id1);
		return id;
	}

	/**
	 * Adds every reference reachable from obj to refs (depth first, without recursion on the Java stack).
	 */
	private static void collectReferences(PdfValue start, Set<PdfReference> refs) {
		Vector<PdfValue> todo = new Vector<PdfValue>();
		todo.add(start);
		while (!todo.isEmpty()) {
			// Taking from the end makes the walk depth first. The explicit list avoids a deep Java
			// stack on deep page trees.
			PdfValue obj = todo.remove(todo.size() - 1);
			if (obj instanceof PdfReference) {
				// A reference already seen is not walked again, so cycles such as /Parent and
				// /Kids end.
				if (!refs.add((PdfReference) obj))
					continue;
				obj = ((PdfReference) obj).getObject();
			}
			if (obj instanceof PdfContainer) {
				PdfContainer.ObjectIterator it = ((PdfContainer) obj).iterator();
				while (it.hasNext()) {
					PdfValue child = it.next();
					// Only references and containers can lead to more references.
					if (child instanceof PdfReference || child instanceof PdfContainer)
						todo.add(child);
				}
			}
		}
	}

	private static String pad(long value, int width) {
		String s = Long.toString(value);
		StringBuilder sb = new StringBuilder(width);
		// pad(1234, 10) gives 0000001234. A value longer than width is not cut.
		for (int k = s.length(); k < width; ++k)
			sb.append('0');
		return sb.append(s).toString();
	}
}
