/*
 * Undoable move of an element in its page's stacking order. Redo selects the element and asks the
 * page to put it at the new position, and undo puts it back at the old one.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ZOrderEdit extends AbstractUndoableEdit {

	private Element element;
	private int oldPosition;
	private int newPosition;

	public ZOrderEdit(Element element, int oldPosition, int newPosition) {
		super(Util.msg("presentation.name.z.order"));

		this.element = element;
		this.oldPosition = oldPosition;
		this.newPosition = newPosition;
	}

	public void redo() {
		if ( canRedo() ) {
			super.redo();

			element.setSelected(true);
			// getPage must be non-null here, because the position is set through the element's
			// page.
			element.getPage().setPosition(element, newPosition);
		} else {
			throw new CannotRedoException();
		}
	}

	public void undo() {
		if ( canUndo() ) {
			super.undo();

			element.setSelected(true);
			element.getPage().setPosition(element, oldPosition);
		} else {
			throw new CannotUndoException();
		}
	}
}
