/*
 * Builds the notes toolbar on top of the viewer's Toolbar, whose constructor runs first. The
 * constructor then asks addButton for fourteen buttons, one key string each, and keeps every
 * returned ImageButton in its own field. The getters only hand these fields out, so callers can
 * wire each button after the toolbar is built. The fields are assigned only in the constructor.
 */
package com.solvalio.notes.views;

import android.content.Context;
import android.widget.ImageButton;

import com.solvalio.viewer.Location;
import com.solvalio.viewer.views.Toolbar;

/**
 * The notes view's toolbar: the viewer's buttons, new and save, and a button for each annotation tool.
 */
public class ToolbarNotes extends Toolbar {
	/**
	 * Each field holds the button made for one key in the constructor and is never reassigned, so
	 * a getter returns the same instance every time.
	 */
	private ImageButton ibNewDoc;
	private ImageButton ibSave;
	private ImageButton ibToolSquare;
	private ImageButton ibToolCircle;
	private ImageButton ibToolLine;
	private ImageButton ibToolInk;
	private ImageButton ibToolNote;
	private ImageButton ibToolFreetext;
	private ImageButton ibToolTypewriter;
	private ImageButton ibToolFreeHighlight;
	private ImageButton ibToolHighlight;
	private ImageButton ibToolUnderline;
	private ImageButton ibToolStrikethrough;
	private ImageButton ibToolSignature;

	public ToolbarNotes(Context context, Location location) {
		super(context, location);
		// The order of these calls is the order in which addButton receives the keys; a new button
		// needs a call here, a field and a getter.
		ibNewDoc = addButton("newdoc");
		ibSave = addButton("save");
		ibToolSquare = addButton("square");
		ibToolCircle = addButton("circle");
		ibToolLine = addButton("line");
		ibToolInk = addButton("ink");
		ibToolNote = addButton("note");
		ibToolFreetext = addButton("freetext");
		ibToolTypewriter = addButton("typewriter");
		ibToolFreeHighlight = addButton("freehighlight");
		ibToolHighlight = addButton("highlight");
		ibToolUnderline = addButton("underline");
		ibToolStrikethrough = addButton("strikethrough");
		ibToolSignature = addButton("signature");
	}

	public ImageButton getIbNewDoc() {
		return ibNewDoc;
	}

	public ImageButton getIbSave() {
		return ibSave;
	}

	public ImageButton getIbToolSquare() {
		return ibToolSquare;
	}

	public ImageButton getIbToolCircle() {
		return ibToolCircle;
	}

	public ImageButton getIbToolLine() {
		return ibToolLine;
	}

	public ImageButton getIbToolInk() {
		return ibToolInk;
	}

	public ImageButton getIbToolNote() {
		return ibToolNote;
	}

	public ImageButton getIbToolFreetext() {
		return ibToolFreetext;
	}

	public ImageButton getIbToolTypewriter() {
		return ibToolTypewriter;
	}

	public ImageButton getIbToolFreeHighlight() {
		return ibToolFreeHighlight;
	}

	public ImageButton getIbToolHighlight() {
		return ibToolHighlight;
	}

	public ImageButton getIbToolUnderline() {
		return ibToolUnderline;
	}

	public ImageButton getIbToolStrikethrough() {
		return ibToolStrikethrough;
	}

	public ImageButton getIbToolSignature() {
		return ibToolSignature;
	}
}
