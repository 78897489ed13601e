/*
 * Undoable change of an element's published vertical alignment, stored as two int values. Redo
 * selects the element and applies the new value, and undo selects it and reapplies the old one.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class VerticalAlignmentEdit extends AbstractUndoableEdit {

	private Element element;
	private int oldAlignment;
	private int newAlignment;

	public VerticalAlignmentEdit(Element element, int oldAlignment, int newAlignment) {
		super(Util.msg("presentation.name.vertical.alignment"));
		
		this.element = element;
		this.oldAlignment = oldAlignment;
		this.newAlignment = newAlignment;
	}

	public void redo() {
		if ( canRedo() ) {
			super.redo();

			element.setSelected(true);
			// The value is passed on unchanged; its meaning is defined by
			// setPublishVerticalAlignment.
			element.setPublishVerticalAlignment(newAlignment);
		} else {
			throw new CannotRedoException();
		}
	}

	public void undo() {
		if ( canUndo() ) {
			super.undo();

			element.setSelected(true);
			element.setPublishVerticalAlignment(oldAlignment);
		} else {
			throw new CannotUndoException();
		}
	}
}
