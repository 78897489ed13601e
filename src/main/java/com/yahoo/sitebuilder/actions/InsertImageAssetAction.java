package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderAssetWindow;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Inserts the image assets selected in an asset window into the active page as pictures.
 */
public class InsertImageAssetAction extends AbstractPageAction
{
    SiteBuilderAssetWindow srcWindow;

    public InsertImageAssetAction( SiteBuilderWindow siteBuilderWindow,
                                   String key )
    {
        // When the action is created from a page window, it acts on that window; otherwise it acts
        // on the application frame. srcWindow keeps the window the assets are read from.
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
                for( int i = 0; i < assets.length; i++ )
                {
                    // Assets that are not images are skipped without notice.
                    if( assets[i] instanceof ImageAsset )
                    {
                        PictureElement newElement = new PictureElement();
                        // The picture takes the image's size; an image that can't be read is
                        // reported.
                        newElement.setImageAsset( (ImageAsset)assets[i], true, PictureElement.SHOW_ERROR_ALWAYS );
                        activePage.insertElementCentered( newElement, false );

                        // Each picture gets its own InsertEdit, recorded after insertion so its
                        // position is known.
                        activePage
                            .getUndoManager()
                            .addEdit( new InsertEdit( activePage,
                                                      new Element[] {newElement},
                                                      null,
                                                      new int[] { activePage.getPosition( newElement ) } ) );
                    }
                }

                // Locations are validated once, after every picture is in place.
                activePage.validateElementLocations();
            }
            finally
            {
                // This resumes undo listening even if creating or inserting a picture throws.
                activePage.getUndoManager().addEdit( activePage.startUndoListening() );
            }
            ((Window)window).toFront();
        }
    }
}
