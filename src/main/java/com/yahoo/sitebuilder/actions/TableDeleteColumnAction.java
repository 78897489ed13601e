package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;
import com.yahoo.sitebuilder.undo.TableColumnDeleteEdit;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

/**
 * Deletes the table columns containing the selected cells.
 * 
 */

public class TableDeleteColumnAction extends AbstractTableCellAction
{
  public TableDeleteColumnAction( SiteBuilderWindow window, String id )
  {
    super( window, id );
  }


  /**
   * Spanning cells are widened to their full span, the user confirms, and the columns are then
   * deleted one at a time. If every column would go, the whole table is deleted instead.
   */
  public void actionPerformed( ActionEvent e )
  {
    Page page = getActivePage();
    
    // build set of columns to be deleted
    Set<Integer> selectedColumns = new TreeSet<Integer>( Collections.reverseOrder() );
    TableElement table = getSelectedTableElement();
    for( int row = 0; row < table.getRowCount(); row++ )
      for( int column = 0; column < table.getColumnCount(); column++ )
      {
        TableCell cell = table.getTableCell( column, row );
        // A selected cell adds every column it covers. A cell at column 2 with colSpan 3 adds
        // columns 2, 3 and 4.
        if( cell != null && cell.isSelected() )
          for( int i = cell.getColumnIndex(); i < cell.getColumnIndex() + cell.getColSpan(); i++ )
            selectedColumns.add( new Integer( i ) );
      }
    
    // if deleting a cell whose column spans multiple columns, complete the span
    fillColumns( table, selectedColumns );
    
    // The set is empty only when no cell was selected. With assertions disabled the action simply
    // returns.
    if( selectedColumns.size() == 0 )
    {
      assert false: "no selected table cells";
      return;
    }

    // Cancelling skips both branches, but focus is still requested below.
    if( promptDelete( selectedColumns.size() ) )
      if( selectedColumns.size() == table.getColumnCount() )
      {
        // deleting entire table by deleting all columns, so just delete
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
        // delete columns, giving undo command recorded below all the necessary
        // data for reversing the operation
        page.stopUndoListening();
        try
        {
          // The set iterates in descending order, so each deletion leaves the remaining indexes
          // unchanged. For columns {3, 1}, column 3 goes first and column 1 is still column 1.
          Iterator<Integer> i = selectedColumns.iterator();
          while( i.hasNext() )
          {
            int column = i.next().intValue();
            
            // The cells and width are captured before the delete so the edit can restore them. The
            // array is sized by the current row count.
            TableCell[] cells = new TableElement.TableCell[ table.getRowCount() ];
            for( int row = 0; row < table.getRowCount(); row++ )
              cells[ row ] = table.getTableCell( column, row );
            
            int width = table.getColumnWidth( column );
            
            table.deleteColumn( column, true );
            
            // One edit per column is recorded while listening is stopped. The finally block wraps
            // them into a single composite edit.
            page.getUndoManager().addEdit( new TableColumnDeleteEdit( table, column, cells, width ) );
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
   * Adds columns to the given set of column indexes repeatedly until reaching
   * a point where no additional column indexes are added while looping through
   * all table cells.  This method also selects each cell spanning a collected
   * column, ensuring that all spanning columns are included in the list.
   */
  
  private void fillColumns( TableElement table, Set<Integer> columns )
  {
    // This repeats until a full pass adds no index. If a cell spanning columns 1–2 adds 2, a cell
    // spanning 2–3 then adds 3 on the next pass. Indexes never exceed the column count, so the
    // loop ends.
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
            for( int i = cell.getColumnIndex(); i < cell.getColumnIndex() + cell.getColSpan(); i++ )
              if( columns.contains( new Integer( i ) ) )
              {
                if( !cell.isSelected() )
                  cell.setSelected( true );
                for( int j = cell.getColumnIndex(); j < cell.getColumnIndex() + cell.getColSpan(); j++ )
                  changed |= columns.add( new Integer( j ) );
                // Once any covered column matches, the whole span has been added, so the rest of
                // the span is skipped.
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

  public boolean promptDelete( int columns )
  {
    return JOptionPane.showConfirmDialog( Util.getActiveWindow(), 
                                          Util.msg( "table.confirm.column.delete", new Integer[] { new Integer( columns ) } ), 
                                          Util.msg( "table.confirm.column.delete.title" ), 
                                          JOptionPane.OK_CANCEL_OPTION, 
                                          JOptionPane.WARNING_MESSAGE ) == JOptionPane.OK_OPTION;
  }

}
