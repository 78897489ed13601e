/*
 * Wraps an undoable text edit made on a TextElement and adds selection and editor handling around
 * it. Redo and undo first select the element. They then enter edit mode on it if it is the only
 * selected item on its page, or otherwise end the current editor's edit mode. Only after that do
 * they delegate to the wrapped edit.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TextElement;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class TextEdit extends AbstractUndoableEdit {

	private TextElement element;
	private UndoableEdit edit;

	public TextEdit(TextElement element, UndoableEdit edit) {
		// No name is passed up, because getPresentationName reports the wrapped edit's name
		// instead.
		super(null);

		this.element = element;
		this.edit = edit;
	}
	
	public String getPresentationName() {
		return edit.getPresentationName();
	}

	public void redo() {
		if ( canRedo() ) {
			super.redo();
			
			element.setSelected(true);
			
			if ( element.getPage() != null && element.getPage().getSelectedCount() == 1 ) {
				element.setEditMode(true);
			} else if ( Element.getCurrentEditor() != null ){
				Element.getCurrentEditor().setEditMode(false);
			}

			edit.redo();
		} else {
			throw new CannotRedoException();
		}
	}

	public void undo() {
		if ( canUndo() ) {
			super.undo();

			element.setSelected(true);

			if ( element.getPage() != null && element.getPage().getSelectedCount() == 1 ) {
				element.setEditMode(true);
			} else if ( Element.getCurrentEditor() != null ) {
				Element.getCurrentEditor().setEditMode(false);
			}
			
			edit.undo();
		} else {
			throw new CannotUndoException();
		}
	}
}
