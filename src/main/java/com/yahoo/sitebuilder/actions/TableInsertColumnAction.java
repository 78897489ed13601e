package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;
import com.yahoo.sitebuilder.undo.TableColumnInsertEdit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

/**
 * Inserts a new column to the table that is currently being edited.
 * This inserts the column before the first selected cell within the
 * table and selects the cells of the inserted column.
 * 
 */

public class TableInsertColumnAction extends AbstractTableAction
{
  public TableInsertColumnAction( SiteBuilderWindow window, String id )
  {
    super( window, id );
  }
  

  public void actionPerformed( ActionEvent e )
  {
    Page page = getActivePage();
    page.getSelectedElements();
    TableElement table = getSelectedTableElement();

    // compute first column containing a selected cell
    int div = table.getColumnCount();
    int iCol;
    int iRow;
    
    // If no cell is selected, div keeps the column count, so the new column is appended at the
    // end.
    outer: for( iCol = 0; iCol < table.getColumnCount(); iCol++ )
      for( iRow = 0; iRow < table.getRowCount(); iRow++ )
      {
        TableCell cell = table.getTableCell( iCol, iRow );
        if( cell != null && cell.isSelected() )
        {
          div = iCol;
          break outer;
        }
      }
    
    // stop listening for edits while performing composite edit
    page.stopUndoListening();
    // The finally block restarts listening even if inserting or selecting throws.
    try
    {
      // insert new column
      TableElement.TableCell[] newCells = table.insertColumn( div );
     
      // select the cells of the new column
      table.getPage().deselectAll();

      table.setSelected( true );
      table.setEditMode( true );
      TableCell first = null;
      
      for( int i = 0; i < table.getRowCount(); i++ )
      {
        TableElement.TableCell cell = table.getTableCell( div, i );
        if( cell != null )
        {
          if( first == null )
            first = cell;
          cell.setSelected( true );
        }
      }

      // first is the topmost cell of the new column. Scrolling a 20x20 area at its origin brings
      // it into view.
      first.scrollRectToVisible( new Rectangle( 0, 0, 20, 20 ) );
      
      table.getPage().validateElementLocations();
      // The width is read after insertion, so the edit records the new column's width at index
      // div.
      table.getPage().getUndoManager().addEdit( new TableColumnInsertEdit( table, div, newCells, table.getColumnWidth( div ) ) );
    }
    finally
    {
      // restart listening of undo events, adding edit describing all of the
      // above actions as a composite edit
      page.getUndoManager().addEdit( page.startUndoListening() );
    }
  }
  
  
}
