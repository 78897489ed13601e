/*
 * Builds a group element from an HTML resource and inserts it into the target container as one
 * undoable edit. createGroup reads the resource through the importer into a temporary page. If
 * that page holds a single group, the group is reused; otherwise all its elements are wrapped in a
 * new group sized to the page content. actionPerformed brackets the insertion between stopping and
 * restarting undo listening, as the parent action does, and reports any failure instead of
 * propagating it.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.GroupElement;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStreamReader;

public class InsertGroupAction extends InsertAction
{
    /**
     * private caches of the constructor parameters, used for creating new groups.
     */
    private String key;
    /**
     * Passed to the superclass in the insertKey position, but read here only as the location of
     * the resource to import.
     */
    private String resource;

    public InsertGroupAction( SiteBuilderWindow window,
                              String key, 
                              String resource )
    {
        this( window, key, resource, null );
    }

    public InsertGroupAction( SiteBuilderWindow window,
                              String key, 
                              String resource,
                              String arg )
    {
        super( window, key, resource, arg );
        // The key is kept here because createGroup derives the element type from it.
        this.key = key;
        this.resource = resource;
    }

    public void actionPerformed( ActionEvent e )
    {
        // There is no null check here: if there is no active page, the next call throws before the
        // inner try, and the outer catch reports it.
        Page activePage = getActivePage();
        try
        {
            activePage.stopUndoListening();
            try
            {
                ElementContainer elementContainer = getTargetElementContainer();
                Element newElement = createGroup();

                elementContainer.insertElementCentered( newElement );

                newElement.requestFocus();
                elementContainer.validateElementLocations();

                activePage
                    .getUndoManager()
                    .addEdit( new InsertEdit( elementContainer, 
                                              new Element[] {newElement}, 
                                              null,
                                              new int[] { elementContainer.getElementPosition( newElement ) } ) );

            }
            finally
            {
                activePage.getUndoManager().addEdit( activePage.startUndoListening() );
            }
        }
        catch( Exception e2 )
        {
            Util.reportException( e2 );
        }
    }

    public GroupElement createGroup() throws IOException
    {
        InputStreamReader reader = new InputStreamReader( Util.loadURL( resource ) );
        Page page;
        try
        {
            page = Importer.process( 
                                     ImportContext.createLocalContext(),
                                     "", 
                                     reader,
                                     null,
                                     null,
                                     0,
                                     true,
                                     false,
                                     null );
        }
        finally
        {
            // The reader is closed even if the import throws.
            reader.close();
        }
        assert( page.getOverlapRegions() == null ) : "overlap on newly-loaded group";
        Element[] elements = page.getElements();
        GroupElement newElement;

        // A resource that already holds exactly one group is used as is, so it is not nested
        // inside a second group.
        if ( elements.length == 1 && elements[0] instanceof GroupElement )
        {
            newElement = (GroupElement)elements[0];
        }
        else
        {
            newElement = new GroupElement();
            newElement.setElementSize( page.getContentDimensions() );
            for ( Element element : elements )
            {
                // Every imported element goes into cell (0, 0) of the new group.
                newElement.getTableCell( 0, 0 ).add( element );
            }
        }

        // For example, a key of insertBanner sets the element type to Banner; a key without the
        // insert prefix leaves the type as the import produced it.
        if ( key.startsWith( "insert" ) )
        {
            newElement.setElementType( key.substring( "insert".length() ) );
        }

        return newElement;
    }
}
