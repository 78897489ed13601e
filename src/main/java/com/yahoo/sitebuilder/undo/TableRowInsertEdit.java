/*
 * Undoable insertion of one table row, the mirror of the row-delete edit. Redo inserts the stored
 * cells at the stored index with the stored size, and undo deletes that row. Both then enter edit
 * mode and scroll the whole table into view.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TableRowInsertEdit extends AbstractUndoableEdit {

	private TableElement table;
	private int row;
	private TableCell[] cells;
	private int size;

	public TableRowInsertEdit(TableElement table, int row, TableCell[] cells, int size) {
		super(Util.msg("presentation.name.table.row.insert"));
		
		this.table = table;
		this.row = row;
		this.cells = cells;
		this.size = size;
	}

	public void redo() {
		if ( canRedo() ) {
			super.redo();

			table.insertRow(row, cells, size);
			table.setEditMode(true);
			table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(), table.getHeight()));
			// Only the redo path asks the page for delayed focus; undo leaves focus where it is.
			table.getPage().delayedRequestFocus();
		} else {
			throw new CannotRedoException();
		}
	}

	public void undo() {
		if ( canUndo() ) {
			super.undo();

			table.deleteRow(row, true);
			table.setEditMode(true);
			table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(), table.getHeight()));
		} else {
			throw new CannotUndoException();
		}
	}
}
