/*
 * Inserts a background sound from the asset window's selection into the active page at position
 * (0, 0) and records an undo edit for it. Only the first sound asset in the selection is used;
 * other assets are ignored. Unlike the media asset action, this one does not pause undo listening
 * around the insertion. The action binds to the given window if it is a page window and to the
 * application frame otherwise, while the selection is always read from the given window.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.BackgroundSoundElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.SoundAsset;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Window;
import java.awt.event.ActionEvent;

public class InsertSoundAssetAction extends AbstractPageAction
{
    SiteBuilderAssetWindow srcWindow;

    public InsertSoundAssetAction( SiteBuilderWindow siteBuilderWindow,
                                  String key )
    {
        super( siteBuilderWindow instanceof SiteBuilderPageWindow ? siteBuilderWindow : ApplicationFrame.getInstance(), key );
        // The argument must be an asset window whichever window the action binds to, since it is
        // cast here to serve as the selection source.
        srcWindow = (SiteBuilderAssetWindow)siteBuilderWindow;
    }

    public void actionPerformed( ActionEvent e )
    {
        // get the active page
        Page activePage = getActivePage();

        // if there is no active page, just return
        if ( activePage == null )
            return;

        Asset[] assets = srcWindow.getSelectedAssets();

        // The window is raised whenever there is a selection, whether or not it held a sound.
        if( assets != null )    // should be true, or we wouldn't be enabled
        {
            for( int i = 0; i < assets.length; i++ )
            {
                if( assets[i] instanceof SoundAsset )
                {
                    BackgroundSoundElement newElement = new BackgroundSoundElement( (SoundAsset)assets[i], false );
                    // Background sounds are placed at the origin rather than centered like other
                    // inserted elements.
                    activePage.insertElement( newElement, 0, 0, false );

                    activePage
                        .getUndoManager()
                        .addEdit( new InsertEdit( activePage, 
                                                  new Element[] {newElement}, 
                                                  null,
                                                  new int[] { activePage.getPosition( newElement ) } ) );
                    // Stops looking as soon as one sound has been inserted and its edit recorded.
                    break;
                }
            }
            ((Window)window).toFront();
        }
    }
}
