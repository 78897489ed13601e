/*
 * Creates a page element by reflection from a class name and inserts it into the active page or
 * the target container, recording an undo edit for it. The constructors store the class name and
 * an optional string argument. When that argument is null, actionPerformed builds the element with
 * a no-argument constructor; otherwise it uses a single String constructor. Undo listening is
 * stopped for the whole insertion and restarted in a finally block. The edit returned on
 * restarting is added to the page's undo manager after the explicit InsertEdit.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;

public class InsertAction extends AbstractInsertAction
{
    protected String insertKey;
    protected String arg;

    public InsertAction( SiteBuilderWindow window,
                         String key,
                         String insertKey )
    {
        this( window, key, insertKey, null );
    }

    public InsertAction( SiteBuilderWindow window,
                         String key, 
                         String insertKey,
                         String arg )
    {
        super( window, key, arg );
        this.insertKey = insertKey;
        // Arguments beginning with all, topLevelPage, excludeProductModule or excludeFormContainer
        // go only to the superclass; for them arg stays null, so the element is built with its
        // no-argument constructor.
        if( arg != null &&
            !arg.startsWith( "all" ) &&
            !arg.startsWith( "topLevelPage" ) &&
            !arg.startsWith( "excludeProductModule" ) &&
            !arg.startsWith( "excludeFormContainer" ) )
            {
                this.arg = arg;
            }
    }

    /**
     * Unlike the four-argument constructor, this one passes accessLevel to the superclass and
     * keeps arg unfiltered, so any non-null arg selects the String constructor.
     */
    public InsertAction( SiteBuilderWindow siteBuilderWindow,
                         String key,
                         String insertKey, 
                         String arg,
                         String accessLevel )
    {
        super( siteBuilderWindow, key, accessLevel );
        this.insertKey = insertKey;
        this.arg = arg;
    }

    public void actionPerformed( ActionEvent e )
    {
        Page activePage = getActivePage();
        // Without an active page there is nowhere to insert, so nothing is created.
        if( activePage == null )
        {
            return;
        }

        try
        {
            activePage.stopUndoListening();
            try
            {
                final Element newElement;

                if ( arg == null )
                {
                    newElement = (Element) Class.forName( insertKey ).newInstance();
                }
                else
                {
                    // The class must have a public constructor taking one String; otherwise
                    // getConstructor throws and the outer catch reports it.
                    Constructor constructor = Class.forName( insertKey ).getConstructor( new Class[] {String.class} );
                    newElement = (Element) constructor.newInstance( new String[] {arg} );
                }
                ElementContainer elementContainer;
                // Page effects go straight onto the page; every other element goes into the
                // current target container.
                if ( newElement.isPageEffect() )
                    elementContainer = getActivePage();
                else
                    elementContainer = getTargetElementContainer();

                // for text elements, adjust initial size to be .. reasonable
                if ( newElement.getClass() == TextElement.class )
                {
                    ElementContainer finalElementContainer = elementContainer;
                    // When a table has exactly one selected cell, the text is sized against that
                    // cell instead of the whole table.
                    if ( elementContainer instanceof TableElement )
                    {
                        TableElement.TableCell[] selectedCells = ((TableElement)elementContainer).getSelectedTableCells();
                        if ( selectedCells.length == 1 )
                            finalElementContainer = selectedCells[0];
                    }
                    // Each side is capped at the container's size minus 20 but kept at least 30
                    // wide and 20 high; for example, a 200 by 50 text in a 100 by 40 cell becomes
                    // 80 by 20.
                    newElement.setSize( Math.max( 30, Math.min( newElement.getWidth(), ((Container)finalElementContainer).getWidth() - 20 ) ),
                             Math.max( 20, Math.min( newElement.getHeight(), ((Container)finalElementContainer).getHeight() - 20 ) ) );
                }

                // one-per-page elements that already exist are edited instead of inserted again
                if ( newElement.isOnePerPage() &&
                    activePage.containsElementOfCategory( newElement.getElementCategory() ) )
                {
                    // This early return still passes through the finally block, so undo listening
                    // is restarted.
                    activePage.getElementOfCategory( newElement.getElementCategory() ).editProperties();
                    return;
                }

                elementContainer.insertElementCentered( newElement );

                // The active container is looked up again after insertion, and focus, validation
                // and the undo edit are applied only if the element ended up in it.
                elementContainer = getActiveElementContainer();
                if ( newElement.getParent() == elementContainer )
                {
                    newElement.requestFocus();
                    elementContainer.validateElementLocations();

                    activePage
                        .getUndoManager()
                        .addEdit( new InsertEdit( elementContainer, 
                                                  new Element[] {newElement}, 
                                                  null,
                                                  new int[] { elementContainer.getElementPosition( newElement ) } ) );
                }

            }
            finally
            {
                // Runs on every path after stopUndoListening, including exceptions and the
                // one-per-page return.
                activePage.getUndoManager().addEdit( activePage.startUndoListening() );
            }

        }
        catch( Exception e2 )
        {
            // Reflection, cast and insertion failures all end here, so none of them reaches the
            // caller.
            Util.reportException( e2 );
        }
    }
}
