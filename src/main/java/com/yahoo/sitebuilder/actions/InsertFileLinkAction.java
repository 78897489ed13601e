/*
 * Runs the inherited link insertion with the chooser type preset to fileChooser, set on each
 * invocation just before delegating to the superclass.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

public class InsertFileLinkAction extends InsertLinkAction
{
    public InsertFileLinkAction( SiteBuilderWindow siteBuilderWindow, String key )
    {
        super( siteBuilderWindow, key );
    }

    public void actionPerformed( ActionEvent e )
    {
        defaultChooserType = "fileChooser";
        super.actionPerformed( e );
    }

}
