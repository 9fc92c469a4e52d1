package com.solvalio.android.pdfViewer.actions;

import java.util.Vector;

/**
 * Turn layers (optional content groups) on, off or over (/SetOCGState), in the order of its sequences.
 */
public class SetOCGState extends Action {
	/**
	 * These codes stand for the /State names ON, OFF and Toggle.
	 */
	public static final int OCG_ACTION_ON = 0;
	public static final int OCG_ACTION_OFF = 1;
	public static final int OCG_ACTION_TOGGLE = 2;

	/**
	 * Applied in order, so a later sequence that names the same layer decides its final state.
	 */
	private Vector<Sequence> sequences;

	public SetOCGState(Vector<Sequence> sequences) {
		this.sequences = sequences;
	}

	@Override
	public String getActionType() {
		return "SetOCGState";
	}

	@Override
	public String getActionTypeDesc() {
		return "Set Layer Visibility";
	}

	public Vector<Sequence> getSequences() {
		return sequences;
	}

	/**
	 * A state name of /State with the layers that follow it.
	 */
	public static class Sequence {
		private int mode;
		private Vector layers;

		/**
		 * @param mode  OCG_ACTION_ON, OCG_ACTION_OFF or OCG_ACTION_TOGGLE
		 * @param layers  the Layers
		 */
		public Sequence(int mode, Vector layers) {
			this.mode = mode;
			this.layers = layers;
		}

		public int getMode() {
			return mode;
		}

		public Vector getLayers() {
			return layers;
		}
	}
}
