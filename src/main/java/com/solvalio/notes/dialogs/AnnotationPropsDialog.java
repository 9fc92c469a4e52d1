package com.solvalio.notes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.android.pdf.annotations.markup.ContentsAnnotation;
import com.solvalio.android.pdf.annotations.markup.TextAnnotation;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.notes.dialogs.signature.ColorPickerDialog;
import com.solvalio.notes.views.FormattedEditText;
import com.solvalio.notes.views.widgets.ColorButton;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The properties of an annotation in two tabs: its appearance, in the pane each kind builds (by default its colour
 * and transparency), and its text, for the annotations that have one. OK writes the changes into the annotation,
 * keeps them as the kind's defaults and draws the page again; a note opens on its text.
 */
public abstract class AnnotationPropsDialog extends Dialog implements OnClickListener, OnCancelListener {
	protected AnnotationImpl m_Annot;
	protected AnnotComponent m_Comp;
	protected boolean mJustAdded;

	protected ViewGroup vgPropsPane;
	protected int mTabPadding;
	protected Button bOk;
	private Button bCancel;
	private ColorButton bColor;
	private TabHost tabs;
	protected EditText etContents, etBorderWidth, etTransparency;

	protected String initContents;
	protected int initColor, mNewColor, initBorderWidth, initTransparency;

	/**
	 * justAdded marks an annotation created just before the dialog opened. Cancelling the dialog
	 * deletes it again.
	 */
	public AnnotationPropsDialog(Activity activity, AnnotComponent annotComp, boolean justAdded) {
		super(activity, android.R.style.Theme_Material_Dialog);
		m_Comp = annotComp;
		m_Annot = annotComp.getAnnot();
		mJustAdded = justAdded;
		mTabPadding = ViewerUtils.dpToPixels(10, activity);

		// A window feature must be requested before content is set, so this line has to come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createLayout());
		initProps();
		// This relies on tab 1 existing. createLayout adds the text tab only for a
		// ContentsAnnotation.
		if (m_Annot instanceof TextAnnotation) {
			getTabs().setCurrentTab(1);
		}
		setOnCancelListener(this);
	}

	private View createLayout() {
		Context c = getContext();
		FrameLayout content = new FrameLayout(c);
		// setup() finds the bar and the content by these framework ids. Both must be set and
		// attached before setup() runs, and tabs may be added only after it.
		content.setId(android.R.id.tabcontent);
		content.setMinimumWidth(getMinWidth());
		TabWidget tabWidget = new TabWidget(c);
		tabWidget.setId(android.R.id.tabs);
		LinearLayout tabLayout = new LinearLayout(c);
		tabLayout.setOrientation(LinearLayout.VERTICAL);
		tabLayout.addView(tabWidget);
		tabLayout.addView(content);
		getTabs().addView(tabLayout);
		getTabs().setup();

		// all panes stay in the content, the one of the other tab hidden
		ViewGroup pane = getPropsPane();
		// A tab's content is looked up by id inside the content frame. The pane therefore needs an
		// id and must be added there before addTab.
		pane.setId(View.generateViewId());
		content.addView(pane);
		getTabs().addTab(getTabs().newTabSpec("props").setIndicator(ResourceStrings.getString("properties")).setContent(pane.getId())); //$NON-NLS-1$ //$NON-NLS-2$
		if (m_Annot instanceof ContentsAnnotation) {
			getEtContents().setId(View.generateViewId());
			// The text field grows to at most eight of its lines (see getMaxHeight).
			getEtContents().setMaxHeight(getMaxHeight(getEtContents().getLineHeight()));
			content.addView(getEtContents());
			getTabs().addTab(getTabs().newTabSpec("contents").setIndicator(ResourceStrings.getString("contents")).setContent(getEtContents().getId())); //$NON-NLS-1$ //$NON-NLS-2$
		}

		bCancel = new Button(c);
		bCancel.setText(c.getString(android.R.string.cancel));
		bCancel.setOnClickListener(this);
		LinearLayout buttons = new LinearLayout(c);
		// Width 0 with weight 1 splits the row evenly between OK and Cancel.
		buttons.addView(getBOk(), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(bCancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(getTabs());
		layout.addView(buttons);
		return layout;
	}

	/**
	 * The tabs: 0 the properties, 1 the text.
	 */
	public TabHost getTabs() {
		if (tabs == null) {
			tabs = new TabHost(getContext());
		}
		return tabs;
	}

	public Button getBOk() {
		if (bOk == null) {
			bOk = new Button(getContext());
			bOk.setText(getContext().getString(android.R.string.ok));
			bOk.setOnClickListener(this);
		}
		return bOk;
	}

	/**
	 * The button that shows the colour and opens the colour picker.
	 */
	public ColorButton getBColor() {
		if (bColor == null) {
			bColor = new ColorButton(getContext());
			bColor.setOnClickListener(this);
		}
		return bColor;
	}

	public EditText getEtContents() {
		if (etContents == null) {
			etContents = new EditText(getContext());
			etContents.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etContents.setGravity(Gravity.TOP | Gravity.LEFT);
			etContents.setMinLines(3);
			etContents.setText(m_Annot.getContents());
		}
		return etContents;
	}

	public EditText getEtBorderWidth() {
		if (etBorderWidth == null) {
			etBorderWidth = new FormattedEditText(getContext(), 0, 99);
		}
		return etBorderWidth;
	}

	public EditText getEtTransparency() {
		if (etTransparency == null) {
			etTransparency = new FormattedEditText(getContext(), 0, 100);
		}
		return etTransparency;
	}

	/**
	 * The properties tab: by default the colour and the transparency.
	 */
	protected ViewGroup getPropsPane() {
		// This is built once. Subclasses override it to build their own pane, and updateAnnot
		// writes back only the fields placed in it.
		if (vgPropsPane == null) {
			LinearLayout pane = new LinearLayout(getContext());
			pane.setOrientation(LinearLayout.VERTICAL);
			pane.addView(row("color", getBColor(), new LayoutParams(ViewerUtils.dpToPixels(ViewerUtils.maxIconDp, getContext()), //$NON-NLS-1$
					ViewerUtils.dpToPixels(ViewerUtils.minIconDp, getContext()))));
			pane.addView(row("transparencypercent", getEtTransparency(), new LayoutParams(ViewerUtils.dpToPixels(70, getContext()), //$NON-NLS-1$
					LayoutParams.WRAP_CONTENT)));
			vgPropsPane = pane;
		}
		return vgPropsPane;
	}

	private LinearLayout row(String label, View field, LayoutParams fieldParams) {
		LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(mTabPadding, mTabPadding, mTabPadding, 0);
		LinearLayout row = new LinearLayout(getContext());
		row.setLayoutParams(rowParams);
		TextView tvLabel = new TextView(getContext());
		tvLabel.setText(ResourceStrings.getString(label));
		tvLabel.setTextColor(Color.LTGRAY);
		tvLabel.setGravity(Gravity.CENTER_VERTICAL);
		// The label takes the remaining width, and the field keeps its given size.
		row.addView(tvLabel, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		row.addView(field, fieldParams);
		return row;
	}

	/**
	 * Shows the annotation's values: colour (without its alpha), border width, transparency and text.
	 */
	protected void initProps() {
		initContents = m_Annot.getContents();
		int color = m_Annot.getColor();
		// The alpha is dropped so the button shows the plain colour. The alpha appears separately
		// as the transparency.
		mNewColor = initColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
		getBColor().setColor(initColor);
		// The width is truncated, so 1.5 shows as 1.
		initBorderWidth = (int) m_Annot.getBorderWidth();
		getEtBorderWidth().setText(String.valueOf(initBorderWidth));
		// Alpha 0..255 becomes a percentage 100..0, truncated. For example, alpha 128 gives 100 -
		// 50.2 = 49.
		initTransparency = (int) (100.0F - Color.alpha(color) / 2.55F);
		getEtTransparency().setText(String.valueOf(initTransparency));
	}

	/**
	 * Cancelled, an annotation just added is deleted.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// This runs for the Cancel button, back and any other cancel. OK dismisses instead, so it
		// keeps the annotation.
		if (mJustAdded && m_Comp != null) {
			m_Comp.delete();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(bColor)) {
			// No-colour is not offered here, so a picked colour is not null.
			final ColorPickerDialog picker = new ColorPickerDialog(getContext(), false);
			picker.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (picker.isNewColorSelected() && picker.getSelectedColor() != null) {
						mNewColor = picker.getSelectedColor();
						bColor.setColor(mNewColor);
					}
				}
			});
			picker.show();
		} else if (v.equals(bOk)) {
			// The defaults are kept and the page redrawn only when something changed. The dialog
			// closes either way without cancelling.
			if (updateAnnot()) {
				updateAnnotDefaults();
				annotChanged();
			}
			dismiss();
		} else if (v.equals(bCancel)) {
			cancel();
		}
	}

	/**
	 * Writes the annotation's entries and appearance again, as a save takes them, and draws its page again.
	 */
	private void annotChanged() {
		// An annotation without a page or dictionary is only redrawn, not rewritten.
		if (m_Annot.getPage() != null && m_Annot.getDictionary() != null) {
			m_Annot.createDictionary(m_Annot.getPage().getDocument(), true);
		}
		if (m_Comp != null) {
			m_Comp.getPageView().redraw();
			m_Comp.requestLayout();
		}
	}

	/**
	 * The number in a field, or the given one when it holds none.
	 */
	private static int number(EditText field, int otherwise) {
		try {
			// Empty or non-numeric text gives the fallback. Callers pass the initial value, so
			// such text counts as unchanged.
			return Integer.parseInt(field.getText().toString());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/**
	 * Writes the shown fields' changes into the annotation.
	 * @return whether the annotation changed.
	 */
	protected boolean updateAnnot() {
		boolean updated = false;
		if (initColor != mNewColor) {
			// Only the RGB changes; the annotation's current alpha is kept.
			m_Annot.setColor(Color.argb(Color.alpha(m_Annot.getColor()), Color.red(mNewColor), Color.green(mNewColor), Color.blue(mNewColor)));
			updated = true;
		}
		int transparency = number(getEtTransparency(), initTransparency);
		// Fields not in the shown pane have no parent and are ignored. Only a changed value is
		// written, because the round trip loses precision: alpha 128 shows as 49, and 49 would
		// write back (100 - 49) * 2.55 = 130.
		if (getEtTransparency().getParent() != null && transparency != initTransparency) {
			m_Annot.setAlpha((int) ((100 - transparency) * 2.55f));
			updated = true;
		}
		int borderWidth = number(getEtBorderWidth(), initBorderWidth);
		if (getEtBorderWidth().getParent() != null && borderWidth != initBorderWidth) {
			m_Annot.setBorderWidth(borderWidth);
			updated = true;
		}
		String contents = getEtContents().getText().toString();
		// The parent check must come first. The field exists for every annotation, but it is
		// attached, and the cast valid, only for a ContentsAnnotation. Text that was null at the
		// start compares as empty.
		if (getEtContents().getParent() != null && !contents.equals(initContents == null ? "" : initContents)) { //$NON-NLS-1$
			((ContentsAnnotation) m_Annot).setContents(contents);
			updated = true;
		}
		return updated;
	}

	/**
	 * Keeps the annotation's values as the defaults of its kind; a note has none.
	 */
	protected void updateAnnotDefaults() {
	}

	protected int getMinWidth() {
		return ViewerUtils.dpToPixels(200, getContext());
	}

	/**
	 * The height of the text field, for rows of the given height.
	 */
	protected int getMaxHeight(int itemHeight) {
		// This allows eight rows, e.g. 8 * 40 px = 320 px.
		return itemHeight * 8;
	}
}
