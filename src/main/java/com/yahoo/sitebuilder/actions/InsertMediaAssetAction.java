/*
 * Inserts the media assets selected in an asset window into the active page, each one centered
 * with its own undo edit. The source window is kept for its selection, while the action itself is
 * bound to that window only if it is a page window, and to the application frame otherwise.
 * Elements whose media type configureMediaType reports as ambiguous are collected and shown in one
 * dialog after the loop. Element locations are then validated once, and the action's window is
 * brought to the front.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.media.MediaElementFactory;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class InsertMediaAssetAction extends AbstractPageAction
{
    SiteBuilderAssetWindow srcWindow;

    public InsertMediaAssetAction( SiteBuilderWindow siteBuilderWindow,
                                   String key )
    {
        // Whatever window the action is bound to, the argument must also be an asset window, since
        // it is cast and kept as the selection source.
        super( siteBuilderWindow instanceof SiteBuilderPageWindow ? siteBuilderWindow : ApplicationFrame.getInstance(), key );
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

        if( assets != null )    // should be true, or we wouldn't be enabled
        {
            activePage.stopUndoListening();

            try
            {
                ArrayList<MediaElement> ambiguousElements = new ArrayList<>();

                for( int i = 0; i < assets.length; i++ )
                {
                    // Assets of any other kind are skipped without notice.
                    if( assets[i] instanceof MediaAsset )
                    {
                        MediaElement newElement = MediaElementFactory.createMediaElement( (MediaAsset)assets[i] /* should check for null */);
                        // A true result marks the element as ambiguous; it is still inserted like
                        // the others.
                        if ( newElement.configureMediaType() )
                            ambiguousElements.add( newElement );
                        activePage.insertElementCentered( newElement, false );

                        activePage
                            .getUndoManager()
                            .addEdit( new InsertEdit( activePage, 
                                                      new Element[] {newElement}, 
                                                      null,
                                                      new int[] { activePage.getPosition( newElement ) } ) );
                    }
                }
                // One dialog covers all ambiguous elements instead of one per element.
                if ( ambiguousElements.size() > 0 )
                    MediaElement.displayAmbiguousDialog( ambiguousElements );

                activePage.validateElementLocations();
            }
            finally
            {
                // The edit returned on restarting is added after all the per-element InsertEdits.
                activePage.getUndoManager().addEdit( activePage.startUndoListening() );
            }
            ((Window)window).toFront();
        }
    }
    
    /**
     * Returns the local file's extension for local assets and an empty string for any other asset.
     */
    private String getExtension( Asset asset )
    {
        return asset instanceof LocalAsset 
            ? Util.getExtension( ((LocalAsset)asset).getLocalPath() )
            : "";
    }
}
