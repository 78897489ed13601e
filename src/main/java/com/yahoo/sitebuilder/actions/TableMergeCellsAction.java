package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TableElement.TableCell;
import com.yahoo.sitebuilder.undo.TableStructureEdit;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Merges the selected table cells into a single table cell.
 * 
 */

public class TableMergeCellsAction extends AbstractTableCellAction
{
  public TableMergeCellsAction( SiteBuilderWindow window, String id )
  {
    super( window, id );
  }
  
  
  /**
   * The action is enabled only for a rectangular selection of at least two cells. No table, or a
   * null cell array, disables it.
   */
  @Override
  protected void updateState()
  {
    TableElement tableElement = getSelectedTableElement();
    
    if( tableElement != null )
    {
      // enabled if a rectangular selection includes two or more cells
      TableCell[] cells = tableElement.getSelectedTableCells();
      setEnabled( cells != null && cells.length >= 2 && tableElement.isSelectionRectangular() );
    }
    else
      setEnabled( false );
  }
  
  
  public void actionPerformed( ActionEvent e )
  {
    // record state of table before merging cells
    TableElement table = getSelectedTableElement();
    // All old state is captured before listening stops and the merge runs, because the merge
    // replaces cells and moves their elements.
    TableCell[][] oldStructure = table.getTableStructure();
    int minX = Integer.MAX_VALUE;
    int maxX = 0;
    int minY = Integer.MAX_VALUE;
    int maxY = 0;
    
    // Table bounds are recorded now because updateTableSize may change them.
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
    // Spans are indexed [column][row] at the pre-merge size. Positions where getTableCell returns
    // null stay 0.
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

          if( cell.isSelected() )
          {
            minX = Math.min( x, minX );
            maxX = Math.max( x, maxX );
            minY = Math.min( y, minY );
            maxY = Math.max( y, maxY );
          }
          
          // record each element in the cell together with its parent and bounds
          Element[] cellElements = cell.getElements();
          // The three lists share one index per element, pairing each element with its old cell
          // and bounds so undo can put it back.
          for( int i = 0; i < cellElements.length; i++ )
          {
            oldElements.add( cellElements[ i ] );
            oldElementParents.add( cell );
            oldElementBounds.add( cellElements[ i ].getElementBounds() );
          }
        }
      }
    
    // stop recording undoable actions as we try to perform one big composite edit,
    // since each step below would be recorded as a separate edit
    getActivePage().stopUndoListening();
    
    // perform merge in table
    table.mergeSelectedCells();
    
    // update size of table with resizing column and row if necessary
    table.updateTableSize();

    // record ending structure, column spans, and row spans
    List<Element> newElements = new ArrayList<Element>();
    // The new span arrays are sized after merging and resizing, so their dimensions may differ
    // from the old ones.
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

    // restart undo recording, because the following undoable edits should be recorded
    getActivePage().startUndoListening();

    // record bounds and parents of all elements held by the cells in the modified table
    Rectangle[] newElementBounds = new Rectangle[ newElements.size() ];
    // Parents are found through the component hierarchy, so each element maps to the cell that
    // holds it after the merge. An element outside any TableCell gets null.
    TableCell[] newElementParents = new TableCell[ newElements.size() ];
    for( int i = 0; i < newElementBounds.length; i++ )
    {
      newElementBounds[ i ] = newElements.get( i ).getElementBounds();

      // find parent cell
      newElementParents[ i ] = (TableElement.TableCell)SwingUtilities.getAncestorOfClass( 
          TableElement.TableCell.class, newElements.get( i ) );
    }

    // Widths and heights are read after updateTableSize so they reflect any resizing.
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
        oldTableBounds, 
        table.getElementBounds(),
        oldColumnWidths,
        oldRowHeights,
        newColumnWidths, 
        newRowHeights ) );
  }
}
