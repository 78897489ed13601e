/*
 * Swaps a table between two complete structures, such as before and after a merge. It restores the
 * cell grid, the per-cell spans, the elements placed in cells with their bounds, the column
 * widths, the row heights and the table's own bounds. Redo and undo run the same sequence, on the
 * new and the old snapshot respectively: set spans on the grid's cells, install the grid, position
 * and reparent elements, detach elements belonging only to the other snapshot, then apply sizes
 * and table bounds. The element, parent and bounds arrays of each snapshot are parallel and are
 * read at the same index.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;
import com.yahoo.sitebuilder.elements.TableElement.TableText;

import java.awt.Container;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TableStructureEdit extends AbstractUndoableEdit {

	private TableElement table;
	/**
	 * Cell grids are indexed [i][j] alongside the span arrays of the same snapshot; null entries
	 * hold no cell and are skipped when spans are applied.
	 */
	private TableCell[][] oldCells;
	private TableCell[][] newCells;
	private int[][] oldColSpans;
	private int[][] oldRowSpans;
	private int[][] newColSpans;
	private int[][] newRowSpans;
	private Element[] oldElements;
	private Element[] newElements;
	private TableCell[] oldElementParents;
	private TableCell[] newElementParents;
	private Rectangle[] oldElementBounds;
	private Rectangle[] newElementBounds;
	private Rectangle oldTableBounds;
	private Rectangle newTableBounds;
	private int[] oldColumnWidths;
	private int[] oldRowHeights;
	private int[] newColumnWidths;
	private int[] newRowHeights;

	public TableStructureEdit(TableElement table, 
							TableCell[][] oldCells, int[][] oldColSpans, int[][] oldRowSpans,
							TableCell[][] newCells, int[][] newColSpans, int[][] newRowSpans,
							Element[] oldElements, TableCell[] oldElementParents, Rectangle[] oldElementBounds, 
							Element[] newElements, TableCell[] newElementParents, Rectangle[] newElementBounds,
							Rectangle oldTableBounds, Rectangle newTableBounds,
							int[] oldColumnWidths, int[] oldRowHeights, int[] newColumnWidths, int[] newRowHeights) {
		super(Util.msg("presentation.name.table.merge"));
		
		// With assertions on, each grid and its span arrays must be rectangular with equal
		// dimensions, and the [0] lookups also need at least one row.
		assert( Util.isRectangular(oldCells) );
		assert( Util.isRectangular(oldColSpans) );
		assert( Util.isRectangular(oldRowSpans) );
		assert( oldCells.length == oldColSpans.length && oldCells[0].length == oldColSpans[0].length );
		assert( oldCells.length == oldRowSpans.length && oldCells[0].length == oldRowSpans[0].length );
		assert( Util.isRectangular(newCells) );
		assert( Util.isRectangular(newColSpans) );
		assert( Util.isRectangular(newRowSpans) );
		assert( newCells.length == newColSpans.length && newCells[0].length == newColSpans[0].length );
		assert( newCells.length == newRowSpans.length && newCells[0].length == newRowSpans[0].length );
		
		this.table = table;
		this.oldCells = oldCells;
		this.newCells = newCells;
		this.oldColSpans = oldColSpans;
		this.oldRowSpans = oldRowSpans;
		this.newColSpans = newColSpans;
		this.newRowSpans = newRowSpans;
		this.oldElements = oldElements;
		this.oldElementBounds = oldElementBounds;
		this.oldElementParents = oldElementParents;
		this.newElements = newElements;
		this.newElementParents = newElementParents;
		this.newElementBounds = newElementBounds;
		this.oldTableBounds = oldTableBounds;
		this.newTableBounds = newTableBounds;
		this.oldColumnWidths = oldColumnWidths;
		this.oldRowHeights = oldRowHeights;
		this.newColumnWidths = newColumnWidths;
		this.newRowHeights = newRowHeights;
	}

	public void redo() {
		if ( canRedo() ) {
			super.redo();
			
			assert( newCells.length == newColSpans.length && newCells[0].length == newColSpans[0].length );
			
			table.setSelected(true);
			
			// Spans are set on the cells before setTableStructure installs the grid, so the table
			// receives cells that already carry their new spans.
			for ( int i = 0; i < newCells.length; ++i ) {
				for ( int j = 0; j < newCells[i].length; ++j ) {
					if ( newCells[i][j] != null ) {
						assert( Util.isRectangular(newColSpans) );
						newCells[i][j].setColSpan(newColSpans[i][j]);
						newCells[i][j].setRowSpan(newRowSpans[i][j]);
					}
				}
			}
			
			table.setTableStructure(newCells);

			// Bounds are read at the same index as the element, so newElementBounds must be at
			// least as long as newElements.
			for ( int i = 0; i < newElements.length; ++i ) {
				newElements[i].setElementBounds(newElementBounds[i]);
			}
			
			for ( int i = 0; i < newElements.length; ++i ) {
				TableCell cell = newElementParents[i];
				if ( cell != null ) {
					// A TableText takes over its cell entirely: every existing child of the cell
					// is removed first, so the cell ends up holding only this text. Other elements
					// are added only when they are not already in that cell, and a null parent
					// leaves the element where it is.
					if ( newElements[i] instanceof TableText ) {
						while ( cell.getComponentCount() > 0 ) {
							cell.remove(0);
						}
						cell.add(newElements[i]);
					} else if ( cell == newElements[i].getParent() ) {
						// do nothing here; element is already in the correct cell, supposedly.
					} else {
						cell.add(newElements[i]);
					}
				}
			}

			// Elements present only in the old snapshot are detached from whatever container holds
			// them. The contains check compares with equals, and elements without a parent are
			// ignored.
			Collection newElementsList = Arrays.asList(newElements);
			for ( Element e : oldElements ) {
				if ( ! newElementsList.contains(e) ) {
					Container cell = e.getParent();
					if ( cell != null ) {
						cell.remove(e);
					}
				}
			}
			
			// Widths and heights are applied after the new grid is installed, so the table's
			// column and row counts already reflect that grid when they are checked against the
			// arrays.
			assert( newColumnWidths.length == table.getColumnCount() );
			for ( int i = 0; i < newColumnWidths.length; ++i ) {
				table.setColumnWidth(i, newColumnWidths[i]);
			}
			assert( newRowHeights.length == table.getRowCount() );
			for ( int i = 0; i < newRowHeights.length; ++i ) {
				table.setRowHeight(i, newRowHeights[i]);
			}
			
			table.setElementBounds(newTableBounds);
			table.setEditMode(true);
			// updateTableSize runs last, after spans, contents, sizes and bounds are all in place.
			table.updateTableSize();
			
		} else {
			throw new CannotRedoException();
		}
	}

	public void undo() {
		if ( canUndo() ) {
			super.undo();

			table.setSelected(true);

			for ( int i = 0; i < oldCells.length; ++i ) {
				for ( int j = 0; j < oldCells[i].length; ++j ) {
					if ( oldCells[i][j] != null ) {
						oldCells[i][j].setColSpan(oldColSpans[i][j]);
						oldCells[i][j].setRowSpan(oldRowSpans[i][j]);
					}
				}
			}
			// Follows the same order as redo, using the old snapshot: spans first, then the grid.
			table.setTableStructure(oldCells);

			for ( int i = 0; i < oldElements.length; ++i ) {
				oldElements[i].setElementBounds(oldElementBounds[i]);
			}
			
			for ( int i = 0; i < oldElements.length; ++i ) {
				TableCell cell = oldElementParents[i];
				if ( cell != null ) {
					if ( oldElements[i] instanceof TableText ) {
						while ( cell.getComponentCount() > 0 ) {
							cell.remove(0);
						}
						cell.add(oldElements[i]);
					} else if ( cell == oldElements[i].getParent() ) {
						// do nothing here; element is already in the correct cell, supposedly.
					} else {
						cell.add(oldElements[i]);
					}
				}
			}

			// any element NOT in the old layout should be removed.
			Collection oldElementsList = Arrays.asList(oldElements);
			for ( Element e : newElements ) {
				if ( ! oldElementsList.contains(e) ) {
					Container cell = e.getParent();
					if ( cell != null ) {
						cell.remove(e);
					}
				}
			}

			assert( oldColumnWidths.length == table.getColumnCount() );
			for ( int i = 0; i < oldColumnWidths.length; ++i ) {
				table.setColumnWidth(i, oldColumnWidths[i]);
			}
			assert( oldRowHeights.length == table.getRowCount() );
			for ( int i = 0; i < oldRowHeights.length; ++i ) {
				table.setRowHeight(i, oldRowHeights[i]);
			}
			
			table.setElementBounds(oldTableBounds);
			table.setEditMode(true);
			table.updateTableSize();
						
		} else {
			throw new CannotUndoException();
		}
	}
}
