/*
 * Undoable change of an element's background colour. Redo selects the element and applies the new
 * colour, and undo selects it and restores the old one.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;

import java.awt.Color;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TextBackgroundEdit extends AbstractUndoableEdit {

	private Element element;
	private Color oldColor;
	private Color newColor;

	public TextBackgroundEdit(Element element, Color oldColor, Color newColor) {
		super(Util.msg("presentation.name.text.background"));
		
		this.element = element;
		this.oldColor = oldColor;
		this.newColor = newColor;
	}

	public void redo() {
		if ( canRedo() ) {
			super.redo();

			element.setSelected(true);
			// Both colours are stored as given, and a null colour is passed straight to
			// setBackground.
			element.setBackground(newColor);
		} else {
			throw new CannotRedoException();
		}
	}

	public void undo() {
		if ( canUndo() ) {
			super.undo();

			element.setSelected(true);
			element.setBackground(oldColor);
		} else {
			throw new CannotUndoException();
		}
	}
}
