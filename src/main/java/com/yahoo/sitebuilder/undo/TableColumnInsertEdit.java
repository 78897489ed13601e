/*
 * Records the insertion of one table column, mirroring the delete edit: redo inserts the stored
 * cells at column with insertColumn(column, cells, size), and undo removes that column with
 * deleteColumn(column, true). In both directions the table then enters edit mode, is scrolled
 * fully into view, and its page is asked for a delayed focus request.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class TableColumnInsertEdit extends AbstractUndoableEdit
{
  private TableElement table;
  private int column;
  private TableElement.TableCell[] cells;
  private int size;
  
  public TableColumnInsertEdit(TableElement table, int column, TableElement.TableCell[] cells, int size)
  {
    super(Util.msg("presentation.name.table.column.insert"));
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
      table.insertColumn(column, cells, size);
      table.setEditMode(true);
      table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(), table.getHeight()));
      // Unlike the delete edit, this edit also asks the table's page for a delayed focus request
      // after the change.
      table.getPage().delayedRequestFocus();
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
      // Undo steps run in reverse order, so when this runs any later edits have already been
      // undone and the inserted column is back at index column.
      table.deleteColumn(column, true);
      table.setEditMode(true);
      table.scrollRectToVisible(new Rectangle(0, 0, table.getWidth(), table.getHeight()));
      table.getPage().delayedRequestFocus();
    } else 
    {
      throw new CannotUndoException();
    }
  }
}
