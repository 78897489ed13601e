/*
 * Undoable deletion of one table row. Redo deletes the row at the stored index again, and undo
 * reinserts it there from the saved cell array and size, the reverse of the row-insert edit. Each
 * step then enters edit mode and scrolls the full table into view.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TableRowDeleteEdit extends AbstractUndoableEdit {

	private TableElement table;
	private int row;
	private TableCell[] cells;
	private int size;

	public TableRowDeleteEdit(TableElement table, int row, TableCell[] cells, int size) {
		super(Util.msg("presentation.name.table.row.delete"));
		
		this.table = table;
		this.row = row;
		this.cells = cells;
		this.size = size;
	}

	public void redo() {
		if ( canRedo() ) {
			super.redo();

			table.deleteRow(row, true);
			table.setEditMode(true);
			table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(), table.getHeight()));
		} else {
			throw new CannotRedoException();
		}
	}

	public void undo() {
		if ( canUndo() ) {
			super.undo();

			// Passes the same cell objects that were captured when the edit was built.
			table.insertRow(row, cells, size);
			table.setEditMode(true);
			table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(), table.getHeight()));
		} else {
			throw new CannotUndoException();
		}
	}
}
