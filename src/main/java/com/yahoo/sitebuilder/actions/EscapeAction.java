/*
 * Clears the element selection on the active page when the action fires; with no active page it
 * does nothing.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class EscapeAction extends AbstractElementAction
{
    public EscapeAction( SiteBuilderWindow parent, String key ) {
        super( parent, key );
    }
    
    public void actionPerformed( ActionEvent e ) {
        Page page = getActivePage();
        if( page != null )
            page.deselectAll();
    }
}
