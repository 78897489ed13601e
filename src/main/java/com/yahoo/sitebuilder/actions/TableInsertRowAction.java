package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;
import com.yahoo.sitebuilder.undo.TableRowInsertEdit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

/**
 * Inserts a new row to the table that is currently being edited.
 * This inserts the row before the first selected cell within the
 * table and selects the cells of the inserted row.
 * 
 */

public class TableInsertRowAction extends AbstractTableAction
{
  public TableInsertRowAction( SiteBuilderWindow window, String id )
  {
    super( window, id );
  }
  

  public void actionPerformed( ActionEvent e )
  {
    Page page = getActivePage();
    page.getSelectedElements();
    TableElement table = getSelectedTableElement();
    
    table.setEditMode( true );

    // compute first row containing a selected cell
    int div = table.getRowCount();
    int iRow;
    int iCol;
    
    // If no cell is selected, div keeps the row count, so the new row is appended at the bottom.
    outer: for( iRow = 0; iRow < table.getRowCount(); iRow++ )
      for( iCol = 0; iCol < table.getColumnCount(); iCol++ )
      {
        TableCell cell = table.getTableCell( iCol, iRow );
        if( cell != null && cell.isSelected() )
        {
          div = iRow;
          break outer;
        }
      }
    
    // stop listening for edits while performing composite edit
    page.stopUndoListening();
    // The finally block restarts listening even if inserting or selecting throws.
    try
    {
      // insert new row
      TableElement.TableCell[] newCells = table.insertRow( div );
     
      // select the cells of the new row
      table.getPage().deselectAll();

      table.setSelected( true );
      table.setEditMode( true );
      TableCell first = null;
      for( int i = 0; i < table.getColumnCount(); i++ )
      {
        TableElement.TableCell cell = table.getTableCell( i, div );
        if( cell != null )
        {
          if( first == null )
            first = cell;
          cell.setSelected( true );
        }
      }

      // first is the leftmost cell of the new row. Scrolling a 20x20 area at its origin brings it
      // into view.
      first.scrollRectToVisible( new Rectangle( 0, 0, 20, 20 ) );

      table.getPage().validateElementLocations();
      // The height is read after insertion, so the edit records the new row's height at index div.
      table.getPage().getUndoManager().addEdit( new TableRowInsertEdit( table, div, newCells, table.getRowHeight( div ) ) );
    }
    finally
    {
      // restart listening of undo events, adding edit describing all of the
      // above actions as a composite edit
      page.getUndoManager().addEdit( page.startUndoListening() );
    }
  }
  
}
