package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;
import com.yahoo.sitebuilder.undo.TableRowDeleteEdit;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

/**
 * Deletes the table rows containing the selected cells.
 * 
 */

public class TableDeleteRowAction extends AbstractTableCellAction
{
  public TableDeleteRowAction( SiteBuilderWindow window, String id )
  {
    super( window, id );
  }


  /**
   * Spanning cells are widened to their full span, the user confirms, and the rows are then
   * deleted one at a time. If every row would go, the whole table is deleted instead.
   */
  public void actionPerformed( ActionEvent e )
  {
    Page page = getActivePage();
    
    // build set of rows to be deleted
    Set<Integer> selectedRows = new TreeSet<Integer>( Collections.reverseOrder() );
    TableElement table = getSelectedTableElement();
    for( int row = 0; row < table.getRowCount(); row++ )
      for( int column = 0; column < table.getColumnCount(); column++ )
      {
        TableCell cell = table.getTableCell( column, row );
        // A selected cell adds every row it covers. A cell at row 1 with rowSpan 2 adds rows 1 and
        // 2.
        if( cell != null && cell.isSelected() )
          for( int i = cell.getRowIndex(); i < cell.getRowIndex() + cell.getRowSpan(); i++ )
            selectedRows.add( new Integer( i ) );
      }
    
    // if deleting a cell whose row spans multiple rows, complete the span
    fillRows( table, selectedRows );
    
    // The set is empty only when no cell was selected. With assertions disabled the action simply
    // returns.
    if( selectedRows.size() == 0 )
    {
      assert false: "no selected table cells";
      return;
    }

    // Cancelling skips both branches, but focus is still requested below.
    if( promptDelete( selectedRows.size() ) )
      if( selectedRows.size() == table.getRowCount() )
      {
        // deleting entire table by deleting all rows, so just delete
        // entire table
        table.deselectAll();
        
        // make the table's container active so the delete action applies to it
        ApplicationFrame.getInstance().setActiveElementContainer( table.getElementContainer() );
        // The original event is passed to the generic delete action, which now targets the table's
        // container.
        ApplicationFrame.getInstance().getAction( "delete" ).actionPerformed( e );
      }
      else
      {
        // delete rows, giving undo command recorded below all the necessary
        // data for reversing the operation
        page.stopUndoListening();
        try
        {
          // The set iterates in descending order, so each deletion leaves the remaining indexes
          // unchanged. For rows {4, 0}, row 4 goes first and row 0 is unaffected.
          Iterator<Integer> i = selectedRows.iterator();
          while( i.hasNext() )
          {
            int row = i.next().intValue();
            
            // The cells and height are captured before the delete so the edit can restore them.
            // The array is sized by the current column count.
            TableCell[] cells = new TableElement.TableCell[ table.getColumnCount() ];
            for( int column = 0; column < table.getColumnCount(); column++ )
              cells[ column ] = table.getTableCell( column, row );
            
            int height = table.getRowHeight( row );
            
            table.deleteRow( row, true );
            
            // One edit per row is recorded while listening is stopped. The finally block wraps
            // them into a single composite edit.
            page.getUndoManager().addEdit( new TableRowDeleteEdit( table, row, cells, height ) );
          }
          // The table entering edit mode again, as the edit's redo does, takes the active
          // container off a removed cell.
          table.setEditMode( true );
        }
        finally
        {
          // restart listening of undo events, adding edit describing all of the
          // above actions as a composite edit
          page.getUndoManager().addEdit( page.startUndoListening() );
        }
      }
    
    page.delayedRequestFocus();
  }
  
  
  /**
   * Adds rows to the given set of row indexes repeatedly until reaching
   * a point where no additional row indexes are added while looping through
   * all table cells.  This method also selects each cell spanning a collected
   * row, ensuring that all spanning rows are included in the list.
   */
  
  private void fillRows( TableElement table, Set<Integer> rows )
  {
    // This repeats until a full pass adds no index. If a cell spanning rows 0–1 adds 1, a cell
    // spanning 1–2 then adds 2 on the next pass. Indexes never exceed the row count, so the loop
    // ends.
    boolean changed = true;
    while( changed )
    {
      changed = false;
      for( int x = 0; x < table.getColumnCount(); x++ )
      {
        for( int y = 0; y < table.getRowCount(); y++ )
        {
          TableCell cell = table.getTableCell( x,  y );
          if( cell != null )
          {
            for( int i = cell.getRowIndex(); i < cell.getRowIndex() + cell.getRowSpan(); i++ )
              if( rows.contains( new Integer( i ) ) )
              {
                if( !cell.isSelected() )
                  cell.setSelected( true );
                for( int j = cell.getRowIndex(); j < cell.getRowIndex() + cell.getRowSpan(); j++ )
                  changed |= rows.add( new Integer( j ) );
                // Once any covered row matches, the whole span has been added, so the rest of the
                // span is skipped.
                break;
              }
          }
        }
      }
    }
  }


  /**
   * Confirms deleting the cells.
   */

  public boolean promptDelete( int rows )
  {
    return JOptionPane.showConfirmDialog( Util.getActiveWindow(), 
                                          Util.msg( "table.confirm.row.delete", new Integer[] { new Integer( rows ) } ), 
                                          Util.msg( "table.confirm.row.delete.title" ), 
                                          JOptionPane.OK_CANCEL_OPTION, 
                                          JOptionPane.WARNING_MESSAGE ) == JOptionPane.OK_OPTION;
  }

}
