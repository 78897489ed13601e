package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ElementTransferable;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Container;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

/**
* Duplicates elements on the page
*
*/
public class DuplicateAction extends AbstractElementAction
{
    public DuplicateAction( SiteBuilderWindow parent, String key )
    {
        super( parent, key );
    }
    
    public void actionPerformed( ActionEvent e )
    {
        Transferable transferable;
        
        // If the element is selected within a table cell, we need to re-ID them in case it's being
        // duplicated into a table.  The way I've found to do this is to get the selected elements
        // from the table cell, since they'll be given unique id's when the transferable is created
        if ( getActiveElementContainer() instanceof TableElement )
        {
            // The set drops an element reached twice. Its order is not the selection order.
            Set<Element> elements = new HashSet<Element>();
            
            // Get the table, then traverse all the rows, columns and components in that table to capture
            // all the components that are selected.
            TableElement table = ( TableElement ) getActiveElementContainer();
            
            for ( int x = 0; x < table.getColumnCount(); x++ )
            {
                for ( int y = 0; y < table.getRowCount(); y++ )
                {
                    // Cells can be null and are skipped. Only direct Element children of selected
                    // cells are taken.
                    TableElement.TableCell cell = table.getTableCell( x, y );
                    
                    if ( cell != null && cell.isSelected() )
                    {
                        // The cell is selected, so iterate through its contents and collect all elements
                        for ( int i = 0; i < cell.getComponentCount(); i++ )
                            if ( cell.getComponent( i ) instanceof Element )
                                elements.add( (( Element) cell.getComponent( i )));
                    }
                }
            }
            
            transferable = new ElementTransferable( ( Element[]) elements.toArray( new Element[ elements.size()]));
        }
        else
        {
            // The selected element wasn't part of a table, so just create a normal transferable
            Element[] elements = getSelectedElements();
            transferable = new ElementTransferable( elements );
        }
            
        // insert into the nearest enclosing element container
        Container container = Element.getCurrentEditor();
        if( container == null ) container = (Container)getActiveElementContainer();
        
        // Climbs from the current editor, or from the active container, to the nearest
        // ElementContainer. If there is none, nothing is inserted and undo is left alone.
        while( container != null && !( container instanceof ElementContainer ))
            container = container.getParent();
        
        if( container != null ) {
            // The insert happens while undo listening is stopped. The edit returned by
            // startUndoListening is what gets added to the undo manager.
            getActivePage().stopUndoListening();
            ((ElementContainer)container).insert( transferable );
            getActivePage().getUndoManager().addEdit( getActivePage().startUndoListening());
        }
    }
}
