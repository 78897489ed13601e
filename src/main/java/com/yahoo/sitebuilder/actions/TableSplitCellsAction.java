package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.undo.TableStructureEdit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Splits the selected table cells into one or more table cells.
 * 
 */

public class TableSplitCellsAction extends AbstractTableCellAction
{
  public TableSplitCellsAction( SiteBuilderWindow window, String id )
  {
    super( window, id );
  }
  
  
  public void actionPerformed( ActionEvent e )
  {
    MapPropertySet propertySet = new MapPropertySet();
    // These defaults prefill the dialog: split into 2 columns and 1 row.
    propertySet.setProperty( "columns", 2 );
    propertySet.setProperty( "rows", 1 );

    // When the dialog is cancelled, nothing has changed yet and undo listening is still running,
    // so returning here is enough.
    if( !PropertySetDialog.show( Util.msg( "table.split.dialog.title" ), propertySet,
        "<table><row><cell><label labelFor='columns'>" + Util.msg( "table.split.dialog.columns" ) + "</label></cell>" +
        "<cell><spinner id='columns' min='1' max='50'/></cell><cell weightx='1'/></row>" +
        "<row><cell><label labelFor='rows'>" + Util.msg( "table.split.dialog.rows" ) + "</label></cell>" +
        "<cell><spinner id='rows' min='1' max='50'/></cell><cell weightx='1'/></row></table>" ) )
      return;
    
    // The property is read as an Integer and clamped to at least 1. A value of 0 becomes 1, so the
    // split never asks for zero pieces.
    int splitColumns = Math.max( 1, ((Integer)propertySet.getProperty( "columns" )).intValue() );
    int splitRows = Math.max( 1, ((Integer)propertySet.getProperty( "rows" )).intValue() );
    
    // stop recording undoable actions while the entire operation is performed,
    // so that it is recorded as a single composite edit
    Page page = getActivePage();
    // Everything up to the finally block is recorded as one composite edit, including the
    // TableStructureEdit added below. The finally block restarts listening even if the split
    // throws.
    page.stopUndoListening();
    try
    {
      TableElement table = getSelectedTableElement();

      // record state of table before splitting cells
      TableCell[][] oldStructure = table.getTableStructure();
      
      // Table bounds are recorded before the split because updateTableSize may change them.
      Rectangle oldTableBounds = table.getElementBounds();

      // get size of each column and row
      int[] oldColumnWidths = new int[ table.getColumnCount() ]; 
      for( int i = 0; i < oldColumnWidths.length; i++ )
        oldColumnWidths[ i ] = table.getColumnWidth( i );
      int[] oldRowHeights = new int[ table.getRowCount() ];
      for( int i = 0; i < oldRowHeights.length; i++ )
        oldRowHeights[ i ] = table.getRowHeight( i );

      // record column span, row span of each cell
      int[][] oldColSpans = new int[ table.getColumnCount() ][ table.getRowCount() ];
      // Spans are indexed [column][row] at the pre-split size. Positions where getTableCell
      // returns null stay 0.
      int[][] oldRowSpans = new int[ table.getColumnCount() ][ table.getRowCount() ];

      List<Element> oldElements = new ArrayList<Element>();
      List<TableCell> oldElementParents = new ArrayList<TableCell>();
      List<Rectangle> oldElementBounds = new ArrayList<Rectangle>();

      for( int x = 0; x < table.getColumnCount(); x++ )
        for( int y = 0; y < table.getRowCount(); y++ )
        {
          TableCell cell = table.getTableCell( x, y );
          if( cell != null )
          {
            oldColSpans[ x ][ y ] = cell.getColSpan();
            oldRowSpans[ x ][ y ] = cell.getRowSpan();

            // get each element within each cell and store its parent and bounds
            // so that the exact elements and bounds can be restored to their parents
            // on undo
            Element[] cellElements = cell.getElements();
            for( int i = 0; i < cellElements.length; i++ )
            {
              oldElements.add( cellElements[ i ] );
              oldElementParents.add( cell );
              oldElementBounds.add( cellElements[ i ].getElementBounds() );
            }
          }
        }

      // perform split in table
      table.splitSelectedCells( splitColumns, splitRows );

      // update size of table with resizing column and row if necessary
      table.updateTableSize();
      
      // record ending structure, column spans, and row spans
      List<Element> newElements = new ArrayList<Element>();
      // These arrays are sized after the split and resize, since the split can change the column
      // and row counts.
      int[][] newColSpans = new int[ table.getColumnCount() ][ table.getRowCount() ];
      int[][] newRowSpans = new int[ table.getColumnCount() ][ table.getRowCount() ];

      for( int x = 0; x < table.getColumnCount(); x++ )
        for( int y = 0; y < table.getRowCount(); y++ )
        {
          TableCell cell = table.getTableCell( x, y );
          if( cell != null )
          {
            newColSpans[ x ][ y ] = cell.getColSpan();
            newRowSpans[ x ][ y ] = cell.getRowSpan();

            Element[] cellElements = cell.getElements();
            for( int i = 0; i < cellElements.length; i++ )
              newElements.add( cellElements[ i ] );
          }
        }

      // record bounds and parents of all elements held by the cells in the modified table
      Rectangle[] newElementBounds = new Rectangle[ newElements.size() ];
      // Parents are looked up through the component hierarchy so they name the cell holding each
      // element after the split. An element outside any TableCell gets null.
      TableCell[] newElementParents = new TableCell[ newElements.size() ];
      for( int i = 0; i < newElementBounds.length; i++ )
      {
        newElementBounds[ i ] = newElements.get( i ).getElementBounds();
        // find parent cell
        newElementParents[ i ] = (TableElement.TableCell)SwingUtilities.getAncestorOfClass( 
            TableElement.TableCell.class, newElements.get( i ) );
      }

      // Widths and heights are read after updateTableSize so the edit can restore the resized
      // layout on redo.
      int[] newColumnWidths = new int[ table.getColumnCount() ]; 
      for( int i = 0; i < newColumnWidths.length; i++ )
        newColumnWidths[ i ] = table.getColumnWidth( i );
      int[] newRowHeights = new int[ table.getRowCount() ];
      for( int i = 0; i < newRowHeights.length; i++ )
        newRowHeights[ i ] = table.getRowHeight( i );
 
      // create undo edit describing change
      getActivePage().getUndoManager().addEdit( new TableStructureEdit( 
          table, 
          oldStructure,
          oldColSpans, 
          oldRowSpans, 
          table.getTableStructure(),
          newColSpans, 
          newRowSpans, 
          oldElements.toArray( new Element[ oldElements.size() ] ),
          oldElementParents.toArray( new TableCell[ oldElementParents.size() ] ),
          oldElementBounds.toArray( new Rectangle[ oldElementBounds.size() ] ),
          newElements.toArray( new Element[ newElements.size() ] ),
          newElementParents,
          newElementBounds,
          oldTableBounds, table.getElementBounds(),
          oldColumnWidths,
          oldRowHeights,
          newColumnWidths,
          newRowHeights ) );
    }
    finally
    {
      // restart undo recording, adding undoable edit for above composite operation
      page.getUndoManager().addEdit( page.startUndoListening() );
    }
  }
}
