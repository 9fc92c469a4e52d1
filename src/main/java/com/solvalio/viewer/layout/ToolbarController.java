/*
 * Builds the viewer's toolbar and text-search bar, adds both to the handler's root layout, and
 * routes their clicks, key presses and text changes. The constructor runs init, which creates the
 * toolbar, wraps it in a scroller pinned to the bottom, places the search bar above that scroller
 * by its view id, and then registers this object as the listener on every widget. Clicks go first
 * to the basic viewer actions, then to the search arrows, and last to the notes drawing tools when
 * notes are enabled. The shared state is activeSearch, which next/previous reuse while the query
 * text is unchanged, m_CurrentTool for the selected drawing button, and scrollerToolbar, which
 * setToolbarLocation may replace.
 */
package com.solvalio.viewer.layout;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvalio.notes.host.DocumentHost;
import com.solvalio.notes.views.ToolbarNotes;
import com.solvalio.notes.views.annotcomps.drawingtools.CircleDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.FreeHighlightDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.FreeTextDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.LineDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.MarkupDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.NoteDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.SignatureDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.SquareDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.TypeWriterDrawingTool;
import com.solvalio.viewer.Location;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.render.DocumentSearchTask;
import com.solvalio.viewer.render.SearchTask;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.icons.IconButton;

/**
 * One instance serves as the click, editor-action, key and text-change listener for all of its
 * widgets, so each callback has to tell its source view apart itself.
 */
public class ToolbarController implements View.OnClickListener, TextView.OnEditorActionListener, View.OnKeyListener, DocumentListener, TextWatcher {
	protected ViewHandler m_QPDFHandler;
	
	/**
	 * Holds either a HorizontalScrollView or a ScrollView wrapping llToolbar, and
	 * setToolbarLocation swaps the type when the toolbar moves between a horizontal and a vertical
	 * edge.
	 */
	protected FrameLayout scrollerToolbar;
	/**
	 * Starts as GONE, and its visibility is the only thing isSearchVisible reports.
	 */
	protected LinearLayout rlTextSearch;
	private EditText searchField;
	private IconButton btnSearchNext;
	private IconButton btnSearchPrev;
	
	protected Toolbar llToolbar;
	/**
	 * The last search started; null after clearTextSearch, after beforeDocumentLoad, or before any
	 * search has run.
	 */
	private SearchTask activeSearch;
	protected View m_CurrentTool;
	/**
	 * Passed to the toolbar constructor in initToolbar, which runs inside this class's
	 * constructor, so the first toolbar is always built for BOTTOM.
	 */
	private Location toolbarLocation = Location.BOTTOM;
	
	/**
	 * All views are created and attached here, so the handler must already supply a viewer context
	 * and a root layout when this runs.
	 */
	public ToolbarController(ViewHandler viewHandler){
		m_QPDFHandler = viewHandler;
		init();
	}
	
	private void startSearch(SearchTask.Direction direction){
		if(m_QPDFHandler.getDocument() != null){
			// Removes the previous task's results before a new task replaces it.
			if(activeSearch != null)
				activeSearch.clearSearch();
			InputMethodManager inputManager = (InputMethodManager) m_QPDFHandler.getActivity().getSystemService(
		            Context.INPUT_METHOD_SERVICE);
		    // Hides the soft keyboard that belongs to the search field's window before the search
		    // starts.
		    inputManager.hideSoftInputFromWindow(getSearchField().getWindowToken(), 0);
			// The task takes the field's current text and the direction; for example, "abc" with
			// FORWARD starts a forward search for "abc".
			activeSearch = new DocumentSearchTask(m_QPDFHandler, getSearchField().getText().toString(), direction, rlTextSearch);
			activeSearch.search();
		}
	}
	
	/**
	 * llToolbar must have no parent when it is added here, which is why setToolbarLocation
	 * detaches it before it calls this.
	 */
	private HorizontalScrollView createHorizontalScroller(){
		HorizontalScrollView scrollerToolbar = new HorizontalScrollView(m_QPDFHandler.getViewer().getContext());
		scrollerToolbar.setFillViewport(true);
		// Alpha 90 of 255 gives black at about 35% opacity, the same backdrop the search bar uses.
		scrollerToolbar.setBackgroundColor(Color.argb(90, 0, 0, 0));
		scrollerToolbar.setHorizontalScrollBarEnabled(false);
		// Both scroller variants get this same id, so the search bar's ABOVE rule still resolves
		// after a swap.
		scrollerToolbar.setId(10252005);
		scrollerToolbar.addView(llToolbar);
		// Sets a 50dp fading edge, converted to pixels for the viewer's display density.
		scrollerToolbar.setFadingEdgeLength(ViewerUtils.dpToPixels(50, m_QPDFHandler.getViewer().getContext()));
		return scrollerToolbar;
	}
	
	private ScrollView createVerticalScroller(){
		ScrollView scrollerToolbar = new ScrollView(m_QPDFHandler.getViewer().getContext());
		scrollerToolbar.setFillViewport(true);
		scrollerToolbar.setBackgroundColor(Color.argb(90, 0, 0, 0));
		scrollerToolbar.setVerticalScrollBarEnabled(false);
		scrollerToolbar.setId(10252005);
		scrollerToolbar.addView(llToolbar);
		scrollerToolbar.setFadingEdgeLength(ViewerUtils.dpToPixels(50, m_QPDFHandler.getViewer().getContext()));
		return scrollerToolbar;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Both search arrows are enabled only while the field holds text; deleting the last
		// character disables both.
		if(s.toString().equals("")){
			btnSearchNext.setEnabled(false);
			btnSearchPrev.setEnabled(false);
		}
		else {
			btnSearchNext.setEnabled(true);
			btnSearchPrev.setEnabled(true);
		}

	}
	
	/**
	 * Cancels a search still pending from the previous document and drops the reference, so
	 * next/previous start a fresh search afterwards.
	 */
	public void beforeDocumentLoad(){
		if (activeSearch != null) {
			activeSearch.cancel();
			activeSearch = null;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	
	}
	
	/**
	 * Re-enables both zoom buttons; nothing here disables them again.
	 */
	public void clearDoc() {
		getToolbar().getIbZoomIn().setEnabled(true);
		getToolbar().getIbZoomOut().setEnabled(true);
	}
	
	public void clearTextSearch(){
		// Clears the highlights only when the search belongs to the document open now; for an
		// older document the reference is still dropped.
		if(activeSearch != null && activeSearch.getDocument() == m_QPDFHandler.getDocument())
			activeSearch.clearSearch();
		activeSearch = null;
		// The null checks let this run even when the search widgets do not exist.
		if(getSearchField() != null)
			getSearchField().setText("");
		if(btnSearchNext != null){
			btnSearchNext.setEnabled(false);
			btnSearchPrev.setEnabled(false);
		}
	}
	
	public void clearToolSelection(){
		if(m_CurrentTool != null){
			m_CurrentTool.setSelected(false);
			m_CurrentTool = null;
		}
	}

	@Override
	public void documentOpened(){
		clearTextSearch();
		if (isSearchVisible()) { 
			showHideSearch();
		}
	}

	@Override
	public void documentSaved(String newFilePath) {
		
	}

	protected EditText getSearchField(){
		return searchField;
	}
	
	public LinearLayout getSearchToolbar(){
		return rlTextSearch;
	}
		
	public Toolbar getToolbar(){
		return llToolbar;
	}
	

	public Location getToolbarLocation(){
		return toolbarLocation;
	}
	
	public TextView getTvPages(){
		return getToolbar().getTvPages();
	}
	
	/**
	 * Returns true when it handled an ImageButton; any other view, or an unmatched button, returns
	 * false. Clicking a selected button deselects it and clears the host's drawing tool. Otherwise
	 * the annotation permission is checked first, and then each matching branch clears the current
	 * tool, records and selects the button, and starts a fresh tool instance built with the
	 * activity.
	 */
	protected boolean handleDrawingToolButtons(View tool){
		if(tool instanceof ImageButton){
			if(tool.isSelected()){
				((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
				((ImageButton)tool).setSelected(false);
				return true;
			}
			else{	
				// When annotations are locked, a warning is shown and true is returned, so the
				// click is consumed and no button is selected.
				if(!ViewerUtils.canModifyAnnotations(m_QPDFHandler.getDocument())){
					ViewerUtils.warnAnnotationsLocked(m_QPDFHandler.getActivity());
					return true;
				}
				// The cast to ToolbarNotes holds only when notes are enabled, and onClick calls
				// this only in that case.
				if(tool.equals(((ToolbarNotes)llToolbar).getIbToolSquare())){
					((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
					m_CurrentTool = tool;
					tool.setSelected(true);
					((DocumentHost)m_QPDFHandler.getViewer()).startDrawingTool(new SquareDrawingTool(m_QPDFHandler.getActivity()));
					return true;
				}
				else if(tool.equals(((ToolbarNotes)llToolbar).getIbToolCircle())){
					((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
					m_CurrentTool = tool;
					tool.setSelected(true);
					((DocumentHost)m_QPDFHandler.getViewer()).startDrawingTool(new CircleDrawingTool(m_QPDFHandler.getActivity()));
					return true;
				}
				else if(tool.equals(((ToolbarNotes)llToolbar).getIbToolLine())){
					((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
					m_CurrentTool = tool;
					tool.setSelected(true);
					((DocumentHost)m_QPDFHandler.getViewer()).startDrawingTool(new LineDrawingTool(m_QPDFHandler.getActivity()));
					return true;
				}
				else if(tool.equals(((ToolbarNotes)llToolbar).getIbToolInk())){
					((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
					m_CurrentTool = tool;
					tool.setSelected(true);
					((DocumentHost)m_QPDFHandler.getViewer()).startDrawingTool(new InkDrawingTool(m_QPDFHandler.getActivity()));
					return true;
				}
				else if(tool.equals(((ToolbarNotes)llToolbar).getIbToolNote())){
					((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
					m_CurrentTool = tool;
					tool.setSelected(true);
					((DocumentHost)m_QPDFHandler.getViewer()).startDrawingTool(new NoteDrawingTool(m_QPDFHandler.getActivity()));
					return true;
				}
				else if(tool.equals(((ToolbarNotes)llToolbar).getIbToolFreetext())){
					((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
					m_CurrentTool = tool;
					tool.setSelected(true);
					((DocumentHost)m_QPDFHandler.getViewer()).startDrawingTool(new FreeTextDrawingTool(m_QPDFHandler.getActivity()));
					return true;
				}
				else if(tool.equals(((ToolbarNotes)llToolbar).getIbToolTypewriter())){
					((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
					m_CurrentTool = tool;
					tool.setSelected(true);
					((DocumentHost)m_QPDFHandler.getViewer()).startDrawingTool(new TypeWriterDrawingTool(m_QPDFHandler.getActivity()));
					return true;
				}
				else if(tool.equals(((ToolbarNotes)llToolbar).getIbToolFreeHighlight())){
					((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
					m_CurrentTool = tool;
					tool.setSelected(true);
					((DocumentHost)m_QPDFHandler.getViewer()).startDrawingTool(new FreeHighlightDrawingTool(m_QPDFHandler.getActivity()));
					return true;
				}
				else if(tool.equals(((ToolbarNotes)llToolbar).getIbToolHighlight())){
					((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
					m_CurrentTool = tool;
					tool.setSelected(true);
					((DocumentHost)m_QPDFHandler.getViewer()).startDrawingTool(new MarkupDrawingTool(m_QPDFHandler.getActivity(), "Highlight"));
					return true;
				}
				else if(tool.equals(((ToolbarNotes)llToolbar).getIbToolUnderline())){
					((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
					m_CurrentTool = tool;
					tool.setSelected(true);
					((DocumentHost)m_QPDFHandler.getViewer()).startDrawingTool(new MarkupDrawingTool(m_QPDFHandler.getActivity(), "Underline"));
					return true;
				}
				else if(tool.equals(((ToolbarNotes)llToolbar).getIbToolStrikethrough())){
					((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
					m_CurrentTool = tool;
					tool.setSelected(true);
					((DocumentHost)m_QPDFHandler.getViewer()).startDrawingTool(new MarkupDrawingTool(m_QPDFHandler.getActivity(), "StrikeOut"));
					return true;
				}
				else if(tool.equals(((ToolbarNotes)llToolbar).getIbToolSignature())){
					((DocumentHost)m_QPDFHandler.getViewer()).clearDrawingTool();
					m_CurrentTool = tool;
					tool.setSelected(true);
					((DocumentHost)m_QPDFHandler.getViewer()).startDrawingTool(new SignatureDrawingTool(m_QPDFHandler.getActivity()));
					return true;
				}		
			}
		}
		return false;
	}
	
	/**
	 * The open and show-search checks form one chain and the zoom, pages, previous, next and notes
	 * checks form a second, independent chain, so a view is tested against both chains. seen
	 * reports whether any branch matched, while the notes-only buttons return true at once; for
	 * example, tapping save with notes enabled passes both chains and reaches saveDocument.
	 */
	protected boolean handleSdkOnlyClicks(View view){
		boolean seen = false;
		if(view.equals(llToolbar.getIbOpen())){
			m_QPDFHandler.getViewer().open();
			seen = true;
		}
		else if(view.equals(llToolbar.getIbShowSearch())){
			// Search is toggled through the viewer rather than by calling this class's
			// showHideSearch directly.
			m_QPDFHandler.getViewer().showHideSearch();
			seen = true;
		}
		
		if(view.equals(llToolbar.getIbZoomIn())){
			m_QPDFHandler.getViewer().zoomIn(null);
			seen = true;
		}
		else if(view.equals(llToolbar.getIbZoomOut())){
			m_QPDFHandler.getViewer().zoomOut(null);
			seen = true;
		}
		else if(view.equals(llToolbar.getTvPages())){
			m_QPDFHandler.getViewer().inputPage();
			seen = true;
		}
		else if(view.equals(llToolbar.getIbPrev())){
			prevPage();
			seen = true;
		}
		else if(view.equals(llToolbar.getIbNext())){
			nextPage();
			seen = true;
		}
		else if(m_QPDFHandler.isNotesEnabled()){
			if(view.equals(((ToolbarNotes)llToolbar).getIbNewDoc())){
				m_QPDFHandler.newDocument();
				return true;
			}
			else if(view.equals(((ToolbarNotes)llToolbar).getIbSave())){
				m_QPDFHandler.saveDocument();
				return true;
			}
		}
		return seen;
	}
	
	/**
	 * The toolbars are built first because that step creates searchField, which is then given this
	 * object as its listeners.
	 */
	protected void init(){
		initToolbars();
		getSearchField().setOnEditorActionListener(this);
		getSearchField().setOnKeyListener(this);
		getSearchField().addTextChangedListener(this);
	}
	
	/**
	 * Registers this object only on buttons that handleSdkOnlyClicks checks; the notes buttons
	 * exist only on ToolbarNotes.
	 */
	protected void initSdkOnlyListeners(){
		llToolbar.getIbOpen().setOnClickListener(this);
		llToolbar.getIbShowSearch().setOnClickListener(this);
		llToolbar.getIbZoomIn().setOnClickListener(this);
		llToolbar.getIbZoomOut().setOnClickListener(this);
		llToolbar.getIbPrev().setOnClickListener(this);
		llToolbar.getIbNext().setOnClickListener(this);
		llToolbar.getTvPages().setOnClickListener(this);

		if(m_QPDFHandler.isNotesEnabled()){
			((ToolbarNotes)llToolbar).getIbNewDoc().setOnClickListener(this);
			((ToolbarNotes)llToolbar).getIbSave().setOnClickListener(this);
		}
	}
	
	protected void initTextSearchLayout(){
		//Set up search widget
		btnSearchPrev = new IconButton(m_QPDFHandler.getViewer().getContext(), "tsprev");
		// Weight 0 keeps the arrow buttons at their content width, while the field's weight of 1
		// takes the remaining width.
		btnSearchPrev.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		btnSearchNext = new IconButton(m_QPDFHandler.getViewer().getContext(), "tsnext");
		btnSearchNext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		
		searchField = new EditText(m_QPDFHandler.getViewer().getContext());
		searchField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// The IME search action is what onEditorAction answers to.
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchField.setSingleLine(true);
		
		rlTextSearch = new LinearLayout(m_QPDFHandler.getViewer().getContext());
		rlTextSearch.setGravity(Gravity.CENTER);
		rlTextSearch.setBackgroundColor(Color.argb(90, 0, 0, 0));
		rlTextSearch.setVisibility(View.GONE);
		rlTextSearch.addView(searchField);
		rlTextSearch.addView(btnSearchPrev);
		rlTextSearch.addView(btnSearchNext);
		RelativeLayout.LayoutParams textSearchParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// scrollerToolbar must already exist here, so initToolbarLayouts calls this only after
		// adding the scroller.
		textSearchParams.addRule(RelativeLayout.ABOVE, scrollerToolbar.getId());
		rlTextSearch.setLayoutParams(textSearchParams);
		m_QPDFHandler.getRootLayout().addView(rlTextSearch);
		
		btnSearchPrev.setOnClickListener(this);
		btnSearchNext.setOnClickListener(this);
	}
	
	/**
	 * A ToolbarNotes is built when notes are enabled and a plain Toolbar otherwise; later casts
	 * rely on this choice.
	 */
	protected Toolbar initToolbar(){
		return m_QPDFHandler.isNotesEnabled()?new ToolbarNotes(m_QPDFHandler.getViewer().getContext(), toolbarLocation):new Toolbar(m_QPDFHandler.getViewer().getContext(), toolbarLocation);
	}
	
	protected void initToolbarLayouts(){
		llToolbar = initToolbar();
		
		scrollerToolbar = createHorizontalScroller();
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Adds a 5dp top margin, and setToolbarLocation repeats this margin only for BOTTOM.
		scrollParams.setMargins(0, ViewerUtils.dpToPixels(5, m_QPDFHandler.getViewer().getContext()), 0, 0);
		scrollParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		scrollerToolbar.setId(10252005);
		scrollerToolbar.setLayoutParams(scrollParams);		
		m_QPDFHandler.getRootLayout().addView(scrollerToolbar);

		initTextSearchLayout();
	}
	
	/**
	 * The drawing-tool listeners are set only after initToolbarLayouts has created the
	 * ToolbarNotes.
	 */
	protected void initToolbars(){
		initToolbarLayouts();
		initSdkOnlyListeners();
		
		if(m_QPDFHandler.isNotesEnabled()){
			((ToolbarNotes)llToolbar).getIbToolSquare().setOnClickListener(this);
			((ToolbarNotes)llToolbar).getIbToolCircle().setOnClickListener(this);
			((ToolbarNotes)llToolbar).getIbToolLine().setOnClickListener(this);
			((ToolbarNotes)llToolbar).getIbToolInk().setOnClickListener(this);
			((ToolbarNotes)llToolbar).getIbToolNote().setOnClickListener(this);
			((ToolbarNotes)llToolbar).getIbToolFreetext().setOnClickListener(this);
			((ToolbarNotes)llToolbar).getIbToolTypewriter().setOnClickListener(this);
			((ToolbarNotes)llToolbar).getIbToolFreeHighlight().setOnClickListener(this);
			((ToolbarNotes)llToolbar).getIbToolHighlight().setOnClickListener(this);
			((ToolbarNotes)llToolbar).getIbToolStrikethrough().setOnClickListener(this);
			((ToolbarNotes)llToolbar).getIbToolUnderline().setOnClickListener(this);
			((ToolbarNotes)llToolbar).getIbToolSignature().setOnClickListener(this);
		}
	}
	
	public boolean isSearchVisible(){
		return rlTextSearch.getVisibility() == View.VISIBLE;
	}
	/**
	 * Acts only when a document is open and the current page is below the page count; for example,
	 * page 3 of 10 stops the current scroll view's scrolling and then goes to page 4.
	 */
	public void nextPage(){
		if(m_QPDFHandler.getDocument() != null && m_QPDFHandler.getCurrentPage() < m_QPDFHandler.getDocument().getPageCount()){
			m_QPDFHandler.getDocumentView().getCurrScrollView().stopScroll();
			m_QPDFHandler.getDocumentView().goToPage(m_QPDFHandler.getCurrentPage()+1);
		}
	}

	/**
	 * Reuses the active task only while the field still holds its query; for example, after
	 * searching "cat" and editing the field to "cats", a new forward search starts.
	 */
	public void nextSearchResult(){
		String query = getSearchField().getText().toString();

		if (activeSearch != null && query.equals(activeSearch.getTextSearchStr())) {
			activeSearch.nextResult();
		} else {
			startSearch(SearchTask.Direction.FORWARD);
		}
	}
	
	@Override
	public void onClick(View view) {
		if(!handleSdkOnlyClicks(view)){
			if(view.equals(btnSearchNext)){
				nextSearchResult();
			}
			else if(view.equals(btnSearchPrev)){
				prevSearchResult();
			}
			else if(m_QPDFHandler.isNotesEnabled()){
				handleDrawingToolButtons(view);
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		  // Pressing the keyboard's search action starts a new forward search and consumes the
		  // event.
		  if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		       startSearch(SearchTask.Direction.FORWARD);
		       return true;
		  }
		  return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Filtering on ACTION_DOWN means one Enter press, which sends a down and an up event,
		// starts a single search.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
	            startSearch(SearchTask.Direction.FORWARD);
	            return true;
            }
        }
        return false;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	/**
	 * Moves back one page only when a document is open and the current page is above 0; for
	 * example, page 1 goes to page 0.
	 */
	public void prevPage(){
		if(m_QPDFHandler.getDocument() != null && m_QPDFHandler.getCurrentPage() > 0){
			m_QPDFHandler.getDocumentView().getCurrScrollView().stopScroll();
			m_QPDFHandler.getDocumentView().goToPage(m_QPDFHandler.getCurrentPage()-1);
		}
	}
	
	/**
	 * Mirrors nextSearchResult, but a changed query starts a backward search.
	 */
	public void prevSearchResult(){
		String query = getSearchField().getText().toString();

		if (activeSearch != null && query.equals(activeSearch.getTextSearchStr())) {
			activeSearch.prevResult();
		} else {
			startSearch(SearchTask.Direction.BACKWARD);
		}
	}

	/**
	 * First replaces the scroller when its scroll direction no longer fits the edge: the toolbar
	 * is detached from the old scroller, the old scroller is removed, and a new one is inserted at
	 * child index 1 of the root. It then sets the scroller's edge rule and positions the search
	 * bar, which sits above the toolbar for BOTTOM and at the parent's bottom for every other
	 * edge.
	 */
	public void setToolbarLocation(Location location){
		toolbarLocation = location;
		//first check if we need to switch orientations
		if(scrollerToolbar instanceof ScrollView && (location == Location.TOP || location == Location.BOTTOM)){
			llToolbar.setOrientation(LinearLayout.HORIZONTAL);
			// Full width and wrap height suit a horizontal row inside the FrameLayout-based scroll
			// view.
			llToolbar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			((ViewGroup)llToolbar.getParent()).removeView(llToolbar);
			((ViewGroup)scrollerToolbar.getParent()).removeView(scrollerToolbar);
			scrollerToolbar = createHorizontalScroller();
			m_QPDFHandler.getRootLayout().addView(scrollerToolbar, 1);
		}
		else if(scrollerToolbar instanceof HorizontalScrollView && (location == Location.LEFT || location == Location.RIGHT)){
			llToolbar.setOrientation(LinearLayout.VERTICAL);
			// The vertical form reverses this, with wrap width and full height.
			llToolbar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			((ViewGroup)llToolbar.getParent()).removeView(llToolbar);
			((ViewGroup)scrollerToolbar.getParent()).removeView(scrollerToolbar);
			scrollerToolbar = createVerticalScroller();
			m_QPDFHandler.getRootLayout().addView(scrollerToolbar, 1);
		}
		
		//now set it to the correct place
		if(location == Location.TOP){
			RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			scrollParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			scrollerToolbar.setLayoutParams(scrollParams);
			
			if (rlTextSearch != null) {
				RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// The rule is added after setLayoutParams on the same params object, so it still
				// applies at the next layout.
				rlTextSearch.setLayoutParams(searchParams);
				searchParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			
			// Marks the root to be laid out again with the new parameters.
			m_QPDFHandler.getRootLayout().forceLayout();
		}
		else if(location == Location.BOTTOM){
			RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			scrollParams.setMargins(0, ViewerUtils.dpToPixels(5, m_QPDFHandler.getViewer().getContext()), 0, 0);
			scrollParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			scrollerToolbar.setLayoutParams(scrollParams);
			
			if (rlTextSearch != null) {
				RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rlTextSearch.setLayoutParams(searchParams);
				// Uses the id shared by both scroller types, so this works whichever scroller now
				// exists.
				searchParams.addRule(RelativeLayout.ABOVE, scrollerToolbar.getId());
			}
			m_QPDFHandler.getRootLayout().forceLayout();
		}
		else if(location == Location.LEFT){
			RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			scrollParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			scrollerToolbar.setLayoutParams(scrollParams);
			
			if (rlTextSearch != null) {
				RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rlTextSearch.setLayoutParams(searchParams);
				searchParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			m_QPDFHandler.getRootLayout().forceLayout();
		}
		else if(location == Location.RIGHT){
			RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			scrollParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			scrollerToolbar.setLayoutParams(scrollParams);
			
			if (rlTextSearch != null) {
				RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rlTextSearch.setLayoutParams(searchParams);
				searchParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			m_QPDFHandler.getRootLayout().forceLayout();
		}

	}
	
	/**
	 * Flips the show-search button's selected state first, so it tracks the bar's visibility.
	 * Hiding the bar also hides the keyboard, disables both arrows and clears the search. Showing
	 * it empties the field, which disables the arrows through afterTextChanged, then focuses the
	 * field and asks for the keyboard.
	 */
	public void showHideSearch() {
		llToolbar.getIbShowSearch().setSelected(!llToolbar.getIbShowSearch().isSelected());

		if (isSearchVisible()) {
			rlTextSearch.setVisibility(View.GONE);
			
			InputMethodManager inputManager = (InputMethodManager) m_QPDFHandler.getActivity().getSystemService(
		            Context.INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(getSearchField().getWindowToken(), 0);
			
			btnSearchNext.setEnabled(false);
			btnSearchPrev.setEnabled(false);
			clearTextSearch();
		} else {
			getSearchField().setText("");
			rlTextSearch.setVisibility(View.VISIBLE);
			getSearchField().requestFocus();
			InputMethodManager imgr = (InputMethodManager) m_QPDFHandler.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// A null result receiver means no callback reports whether the keyboard was shown.
			imgr.showSoftInput(getSearchField(), 0, null);
		}
	}
	
	/**
	 * GONE frees the toolbar's space in the layout, and any state other than VISIBLE, including
	 * INVISIBLE, becomes VISIBLE.
	 */
	public void showHideToolbar() {
		if(scrollerToolbar.getVisibility() == View.VISIBLE){
			scrollerToolbar.setVisibility(View.GONE);
		}
		else{
			scrollerToolbar.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void zoomChanged(float zoom) {
		
	}
}
