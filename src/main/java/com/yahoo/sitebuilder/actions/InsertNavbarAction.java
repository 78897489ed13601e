/*
 * Inserts a navbar element built from a given navbar asset into the target container, and names
 * the action after the asset's descriptor. Loading is handed to the element with a callback. The
 * insertion runs inside that callback through Util.invokeAndWait, so it happens only once loading
 * has finished. This action records no undo edit of its own.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.NavbarElement;
import com.yahoo.sitebuilder.site.NavbarAsset;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class InsertNavbarAction extends AbstractInsertAction
{
    private NavbarAsset navbar;

    public InsertNavbarAction( SiteBuilderWindow siteBuilderWindow, NavbarAsset navbar )
    {
        super( siteBuilderWindow, "insertNavbar" );

        this.navbar = navbar;
        putValue( Action.NAME, navbar.getDescriptor() );
    }

    public void actionPerformed( ActionEvent e )
    {
        // The container is resolved when the action fires, not when loading completes, and is
        // captured for the callback.
        final ElementContainer container = getTargetElementContainer();

        final NavbarElement element = new NavbarElement();
        element.loadNavbar( navbar, new Runnable()
        {
            public void run()
            {
                Util.invokeAndWait( new Runnable()
                {
                    public void run()
                    {
                        container.insertNavbar( element );
                    }
                } );
            }
        } );
    }
}
