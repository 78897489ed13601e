/*
 * Records a table's column widths and row heights before and after a resize so the two sets of
 * sizes can be swapped back and forth. The constructor keeps the four arrays as given. Redo writes
 * the new sizes into the table column by column and row by row, and undo writes the old ones. Both
 * then put the table in edit mode and scroll its whole area into view.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TableLayoutEdit extends AbstractUndoableEdit {

	private TableElement table;
	private int[] oldColumnWidths;
	private int[] oldRowHeights;
	private int[] newColumnWidths;
	private int[] newRowHeights;
	
	private Throwable creation;

	public TableLayoutEdit(TableElement table, int[] oldColumnWidths, int[] oldRowHeights, int[] newColumnWidths, int[] newRowHeights) {
		super(Util.msg("presentation.name.table.row.resize"));
		
		this.table = table;
		
		this.oldColumnWidths = oldColumnWidths;
		this.oldRowHeights = oldRowHeights;
		
		this.newColumnWidths = newColumnWidths;
		this.newRowHeights = newRowHeights;
		
		creation = new Throwable();
	}

	public void redo() {
		if ( canRedo() ) {
			super.redo();

			// Sizes are applied only when the stored arrays match the table's current shape. For
			// example, three stored widths against a four-column table return here, after the
			// inherited redo step has already run.
			if ( newColumnWidths.length != table.getColumnCount() || newRowHeights.length != table.getRowCount() ) {
				return;
			}
			
			for ( int i = 0; i < newColumnWidths.length; ++i ) {
				table.setColumnWidth(i, newColumnWidths[i]);
			}
			for ( int i = 0; i < newRowHeights.length; ++i ) {
				table.setRowHeight(i, newRowHeights[i]);
			}
			table.setEditMode(true);
			table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(), table.getHeight()));
		} else {
			throw new CannotRedoException();
		}
	}

	public void undo() {
		if ( canUndo() ) {
			super.undo();

			if ( oldColumnWidths.length != table.getColumnCount() || oldRowHeights.length != table.getRowCount() ) {
				return;
			}

			for ( int i = 0; i < oldColumnWidths.length; ++i ) {
				table.setColumnWidth(i, oldColumnWidths[i]);
			}
			for ( int i = 0; i < oldRowHeights.length; ++i ) {
				table.setRowHeight(i, oldRowHeights[i]);
			}
			table.setEditMode(true);
			table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(), table.getHeight()));
		} else {
			throw new CannotUndoException();
		}
	}
}
