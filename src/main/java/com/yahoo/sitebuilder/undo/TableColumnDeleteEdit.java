/*
 * Records the deletion of one table column. Redo deletes the column again with
 * deleteColumn(column, true); undo puts the saved cells back at the same index with
 * insertColumn(column, cells, size). Both then switch the table into edit mode and scroll it fully
 * into view. A step that is out of sequence throws the matching Swing exception.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TableColumnDeleteEdit extends AbstractUndoableEdit
{
  private TableElement table;
  private int column;
  private TableElement.TableCell[] cells;
  private int size;
  
  public TableColumnDeleteEdit(TableElement table, int column, TableElement.TableCell[] cells, int size)
  {
    super(Util.msg("presentation.name.table.column.delete"));
    this.table = table;
    this.column = column;
    this.cells = cells;
    this.size = size;
  }

  public void redo() 
  {
    if (canRedo()) 
    {
      super.redo();
      table.deleteColumn(column, true);
      table.setEditMode(true);
      // A rectangle at (0, 0) with the table's own width and height covers the whole table in its
      // own coordinates, so the enclosing scroll view is asked to show all of it.
      table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(), table.getHeight()));
    } else 
    {
      throw new CannotRedoException();
    }
  }

  public void undo() 
  {
    if (canUndo()) 
    {
      super.undo();
      // The cells and size the caller captured before deleting are reinserted, so undo restores
      // those same cell objects rather than new ones.
      table.insertColumn(column, cells, size);
      table.setEditMode(true);
      table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(), table.getHeight()));
    } else 
    {
      throw new CannotUndoException();
    }
  }
}
