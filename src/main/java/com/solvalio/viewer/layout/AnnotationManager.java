/*
 * Keeps the annotation components shown over the current page scroll wrapper. getOrCreateComponent
 * returns a component already in the list for an equal annotation. Otherwise it asks the viewer
 * view to build one, adds it to the current scroll wrapper and records it through showComponent.
 * showComponent removes every earlier component first, so this class never leaves more than one in
 * the list.
 */
package com.solvalio.viewer.layout;

import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

public class AnnotationManager {
	protected ViewHandler viewer;
	protected Vector<AnnotComponent> components;
	
	public AnnotationManager(ViewHandler handler) {
		this.viewer = handler;
		components = new Vector<AnnotComponent>();		
	}
	
	private void showComponent(AnnotComponent component) {
		clearComponents();
		components.add(component);
	}
	
	public AnnotComponent getOrCreateComponent(AnnotationImpl annot, PDFPageView view) {
		AnnotComponent component = null;
		boolean showing = false;
		for (AnnotComponent annotComponent : components) {
			// Matching uses equals on the annotation, so an equal annotation reuses the component
			// already shown instead of stacking a second one.
			if (annotComponent.getAnnot().equals(annot)) {
				showing = true;
				component = annotComponent;
				break;
			}
		}
		
		if (!showing) {
			component = viewer.getViewerView().initAnnotComponent(annot, view);
			// A null from initAnnotComponent means no component is made for this annotation:
			// nothing is added, the shown list is untouched and null is returned.
			if (component != null) {
				viewer.getViewLayout().getCurrScrollWrapper().addView(component);
				showComponent(component);
			}
		}
		
		return component;
	}
	
	/**
	 * Returns true only when there was something to remove; each component's remove() runs before
	 * the list is emptied.
	 */
	public boolean clearComponents() {
		if (!components.isEmpty()) {
			for (AnnotComponent annotComponent : components) {
				annotComponent.remove();
			}
			components.clear();
			return true;
		}
		return false;
	}
	
	public Vector<AnnotComponent> getComponents() {
		return this.components;		
	}

}
