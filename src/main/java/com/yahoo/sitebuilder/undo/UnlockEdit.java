/*
 * Undoable unlock of one or more features of an element: redo unlocks every stored feature, and
 * undo locks them again. Before changing locks, either direction makes the element's parent the
 * application's active element container when that parent is an ElementContainer. Afterwards it
 * selects the element.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.Element.Feature;
import com.yahoo.sitebuilder.elements.ElementContainer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class UnlockEdit extends AbstractUndoableEdit {

	private Element element;
	private Set<Feature> features;

	public UnlockEdit(Element element, Feature feature) {
		// The single feature is copied into a new HashSet, giving a mutable set rather than the
		// immutable singleton.
		this(element, new HashSet(Collections.singleton(feature)));
	}

	public UnlockEdit(Element element, Set<Feature> features) {
		super(Util.msg("presentation.name.unlock"));

		this.element = element;
		// The set passed here is stored as given, so later changes to it by the caller change
		// which features redo and undo touch.
		this.features = features;
	}

	public void redo() {
		if ( canRedo() ) {
			super.redo();

			if ( element.getParent() instanceof ElementContainer ) {
				final ApplicationFrame appFrame = ApplicationFrame.getInstance();
				appFrame.setActiveElementContainer((ElementContainer)(element.getParent()));
			}

			for ( Feature feature : features ) {
				element.setLocked(feature, false);
			}

			element.setSelected(true);
		} else {
			throw new CannotRedoException();
		}
	}

	public void undo() {
		if ( canUndo() ) {
			super.undo();

			if ( element.getParent() instanceof ElementContainer ) {
				final ApplicationFrame appFrame = ApplicationFrame.getInstance();
				appFrame.setActiveElementContainer((ElementContainer)(element.getParent()));
			}

			for ( Feature feature : features ) {
				element.setLocked(feature, true);
			}

			element.setSelected(true);
		} else {
			throw new CannotUndoException();
		}
	}
}
