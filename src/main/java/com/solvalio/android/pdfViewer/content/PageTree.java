/*
 * Represents one intermediate node of the PDF page tree, with the resources, media box, crop box
 * and rotation it inherits. Static helpers walk the tree, insert into it and remove from it by
 * page number. They descend Kids depth-first, treating any node with a Kids entry as intermediate
 * and anything else as a page. They use each subtree's Count to skip whole branches. Insertion and
 * removal rewrite Count on every node along the path they take.
 */
package com.solvalio.android.pdfViewer.content;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.path.XRefReader;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfValueUtils;

public class PageTree {
	private PdfDictionary pageDict;
	private PageResources resources;
	private RectF mediaBox;
	private RectF cropBox;
	private int rotation;

	/**
	 * Supplies the page dictionary handed to each new PageTree node, and receives each page leaf
	 * with its parent node and running page number.
	 */
	public static interface PageVisitor {
		PdfDictionary getPageDict();
		void visitPage (PageTree pt, PdfDictionary pageRef, int pageNumber) throws PDFException;
	}
	
	public static interface LeafVisitor {
		void visitLeaf (PdfDictionary leaf) throws PDFException;
	}
	
	/**
	 * Builds a node for kidsParent, then walks its Kids in order: it recurses into intermediate
	 * nodes and calls visitPage for each page. It returns the number after the last page, so a
	 * walk starting at 0 over 5 pages returns 5.
	 */
	public static int collectPages (PdfDictionary kidsParent, PageTree parentNode, int pageNumber, PageVisitor pv) throws PDFException {
		if (kidsParent == null)
			throw new PDFException ("Missing Pages entry in file catalog.");
		
		PageTree pt = new PageTree (kidsParent, parentNode, pv.getPageDict());

		PdfArray kids = (PdfArray) kidsParent.lookup ("Kids");
		for (int i = 0; i < kids.size ( ); i++) {
			PdfDictionary kidDict = (PdfDictionary) kids.get (i);
			// Comparing by identity works here because getNodeType returns one of two string
			// literals.
			if (getNodeType (kidDict) == "Pages")
				pageNumber = collectPages (kidDict, pt, pageNumber, pv);
			else {
                pv.visitPage(pt, kidDict, pageNumber);
				pageNumber++;
			}
		}
		return pageNumber;
	}

	protected PageTree (PdfDictionary pageNode, PageTree parentNode, PdfDictionary pageDict) throws PDFException {
		this.pageDict = pageDict;
		// Each attribute falls back to the parent node's value when this node lacks it. The
		// parent's PageResources is passed along with this node's own Resources.
		PageResources parentResources = parentNode != null ? parentNode.getResources() : null;
		resources = new PageResources (parentResources, (PdfDictionary) pageNode.lookup ("Resources"));
		mediaBox = PdfValueUtils.toRectF (((PdfArray) pageNode.lookup ("MediaBox")));
		if (mediaBox == null && parentNode != null)
			mediaBox = parentNode.getMediaBox();
		
		cropBox = PdfValueUtils.toRectF (((PdfArray) pageNode.lookup ("CropBox")));
		if (cropBox == null && parentNode != null)
			cropBox = parentNode.getCropBox();
		
		rotation = PdfUtil.toInt (pageNode.lookup ("Rotate"));
		// Presence is tested on the raw entry, so an explicit Rotate of 0 still overrides the
		// parent's rotation.
		if (pageNode.lookup ("Rotate") == null && parentNode != null)
			rotation = parentNode.getRotation();

	}

	/**
	 * Appends the page to parentDict's Kids, creating the array if it is missing, and links Parent
	 * back. Only parentDict's Count is raised; the counts of ancestors are not touched here.
	 */
	public static PdfReference insertPage (XRefReader xrefReader, 
			PdfDictionary parentDict, PdfDictionary pageDict, int rotation) throws PDFException {
		PdfArray kids = (PdfArray) parentDict.lookup ("Kids");
		if (kids == null) {
			kids = new PdfArray ();
			parentDict.put ("Kids", kids);
		}
		
		PdfReference ref = kids.addReference (pageDict);
		pageDict.putReference ("Parent", parentDict);
		applyRotate (parentDict, pageDict, rotation);
		
		int count = PdfUtil.toInt (parentDict.lookup ("Count"));
		count++;
		parentDict.put ("Count", new PdfInteger (count));
		return ref;
	}

	public static PdfReference insertPageAt (XRefReader xrefReader, 
			PdfDictionary parentDict, PdfDictionary pageDict, int pageNumber, int rotation) throws PDFException {
		PdfReference pageRef;
		int count = PdfUtil.toInt (parentDict.lookup ("Count"));		
		// Below Count, the Kids are walked to find the position; at or beyond it, the page is
		// appended directly.
		if (pageNumber < count) {
			PdfArray kids = (PdfArray) parentDict.lookup ("Kids");
			int pageCount = 0;
			for (int i = 0; i < kids.size ( ); i++) {
				PdfDictionary kid = (PdfDictionary) kids.get (i);
				if (getNodeType (kid) == "Pages") {
					int subCnt =  PdfUtil.toInt (kid.lookup ("Count"));
					// The >= sends a position just past a subtree's last page into that subtree.
					// With Kids [Pages(Count 3), Page] and pageNumber 3, the call recurses with 3,
					// which is not below that subtree's Count, so the page is appended at its end.
					if (pageCount + subCnt >= pageNumber) {
						pageRef = insertPageAt (xrefReader, kid, pageDict, pageNumber - pageCount, rotation);
						// Each level adds one to its own Count after the nested insert returns.
						parentDict.put ("Count", new PdfInteger (count + 1));
						return pageRef;
					}
					pageCount += subCnt;
				} else {
					if (pageCount == pageNumber) {
						// Inserting at index i places the new page before the leaf now at that
						// position.
						pageRef = kids.insertReference (pageDict, i);
						pageDict.putReference ("Parent", parentDict);
						applyRotate (parentDict, pageDict, rotation);
						parentDict.put ("Count", new PdfInteger (count + 1));
						return pageRef;
					}
					pageCount++;
				}
			}
			// Reached when the leaves run out before pageNumber is met, so the page is appended
			// here.
			return insertPage (xrefReader, parentDict, pageDict, rotation);
		} else {
			PdfArray kids = (PdfArray) parentDict.lookup ("Kids");
			pageRef = kids.addReference (pageDict);
			pageDict.putReference ("Parent", parentDict);
			parentDict.put ("Count", new PdfInteger (count + 1));
			applyRotate (parentDict, pageDict, rotation);
			return pageRef;
		}
	}
	
	public static String getNodeType (PdfDictionary node) throws PDFException {
		// A node counts as intermediate only by having Kids, whatever its Type entry says.
		return node.lookup ("Kids") != null ? "Pages" : "Page";
	}

	public static void removePage (PdfDictionary parent, int pageNumber) throws PDFException {
		PdfArray kids = (PdfArray) parent.lookup ("Kids");
		int pageCount = 0;
		for (int i = 0; i < kids.size(); i++) {
			PdfDictionary kid = (PdfDictionary) kids.get (i);
			if (getNodeType (kid) == "Pages") {
				int kidPageCount = PdfUtil.toInt (kid.lookup ("Count"));
				// The strict > means a position equal to a subtree's end belongs to the next
				// sibling. With Kids [Pages(Count 2), Page], page 2 is the lone Page. A number
				// past the last page changes nothing.
				if (pageCount + kidPageCount > pageNumber) {
					removePage (kid, pageNumber - pageCount);
					int count = PdfUtil.toInt (parent.lookup ("Count"));
					parent.put ("Count", new PdfInteger (count - 1));			
					return;
				}
				pageCount += kidPageCount;
			} else {
				if (pageCount == pageNumber) {
					kids.remove (i);
					int count = PdfUtil.toInt (parent.lookup ("Count"));
					parent.put ("Count", new PdfInteger (count - 1));			
					return;
				}
				pageCount++;
			}
		}
	}
	
	/**
	 * Writes Rotate on the page only when it differs from the parent's own entry, so a page with a
	 * matching value inherits it.
	 */
	private static void applyRotate (PdfDictionary parentDict, PdfDictionary pageDict, int rotation) throws PDFException {
		int existingRotate = PdfUtil.toInt (parentDict.lookup ("Rotate"));		
		if (rotation != existingRotate)
			pageDict.put ("Rotate", new PdfInteger (rotation));
	}
	
	public static void forEachLeaf (PdfDictionary kidsParent, LeafVisitor lv) throws PDFException {
		if (kidsParent == null)
			throw new PDFException ("Missing Pages entry in file catalog.");
		
		PdfArray kids = (PdfArray) kidsParent.lookup ("Kids");
		for (int i = 0; i < kids.size ( ); i++) {
			PdfDictionary kidDict = (PdfDictionary) kids.get (i);
			if (getNodeType (kidDict) == "Pages")
				forEachLeaf (kidDict, lv);
			else
				lv.visitLeaf (kidDict);
		}		
	}

	public static PdfValue getPage (PdfDictionary rootPages, int pageNumber) throws PDFException {
		PageRef pr = findPageRef (rootPages, pageNumber);
		if (pr != null) {
			// Returns the Kids entry as stored, through getRaw, rather than a resolved dictionary.
			return pr.kids.getRaw (pr.index);
		}
		// An out-of-range number yields a PdfNull rather than null.
		return new PdfNull();
	}
	
	private static PageRef findPageRef (PdfDictionary kidsParent, int pageNumber) throws PDFException {
		PdfArray kids = (PdfArray) kidsParent.lookup ("Kids");
		int pageCount = 0;
		for (int i = 0; i < kids.size(); i++) {
			PdfDictionary kid = (PdfDictionary) kids.get (i);
			if (getNodeType (kid) == "Pages") {
				int kidPageCount = PdfUtil.toInt (kid.lookup ("Count"));
				if (pageCount + kidPageCount > pageNumber)
					return findPageRef (kid, pageNumber - pageCount);
				pageCount += kidPageCount;
			} else {
				if (pageCount == pageNumber) 
					return new PageRef (kidsParent, kids, i);					
				pageCount++;
			}
		}
		return null;
	}

	/**
	 * Locates a page by the Kids array that holds it and its index in that array.
	 */
	private static class PageRef {
		public PdfDictionary node;
		public PdfArray kids;
		public int index;
		
		public PageRef (PdfDictionary node, PdfArray kids, int index) {
			this.node = node;
			this.kids = kids;
			this.index = index;
		}
	}
	
	public PdfDictionary getPageDict( ) {
		return pageDict;
	}

	public void setCropBox (RectF cropBox) {
		this.cropBox = cropBox;
	}

	public void setRotation (int rotation) {
		this.rotation = rotation;
	}

	public void setResources (PageResources resources) {
		this.resources = resources;
	}

	public RectF getCropBox () {
		return cropBox;
	}

	public void setMediaBox (RectF mediaBox) {
		this.mediaBox = mediaBox;
	}

	public int getRotation () {
		return rotation;
	}

	public RectF getMediaBox () {
		return mediaBox;
	}

	public PageResources getResources () {
		return resources;
	}

}
