package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderFileChooser;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.media.MediaElementFactory;
import com.yahoo.sitebuilder.site.MediaAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Inserts a single media file chosen from disk. Subclasses supply the file filters and the media
 * type.
 */
public abstract class InsertMediaAction extends AbstractInsertAction
{
    public InsertMediaAction( SiteBuilderWindow siteBuilderWindow,
                              String key )
    {
        super( siteBuilderWindow, key );
    }

    /**
     * get the default media path
     * @return the default path
     */
    private static File getDefaultPath()
    {
        // get the stored file
        File mediaPath = Preferences.getFile( Preferences.KEY_MEDIA_PATH );

        // A stored path that is missing, or that no longer exists on disk, falls back to the
        // active site's local folder.
        if ( mediaPath == null || !mediaPath.exists() )
        {
            // fall back to the site local path
            mediaPath = Site.getActiveSite().getLocalPath();
        }

        return mediaPath;
    }
    // getDefaultPath //

    /**
     * set the default media path
     * @param mediaPath the path
     */
    private static void setDefaultPath( File mediaPath )
    {
        // set the file
        Preferences.setFile( Preferences.KEY_MEDIA_PATH, mediaPath );
    }
    // setDefaultPath //

    abstract void addMediaFileFilters( JFileChooser chooser );

    /**
     * Called on each new element after the factory creates it and before it is inserted.
     */
    abstract void setMediaType( MediaElement mediaElement );

    public void actionPerformed( ActionEvent e )
    {
        // create the file chooser
        SiteBuilderFileChooser fileChooser = new SiteBuilderFileChooser( getDefaultPath() );

        // only a single file can be inserted
        fileChooser.setMultiSelectionEnabled( false );
        // Added after single selection is set, so the subclass's filters are offered in the
        // dialog.
        addMediaFileFilters( fileChooser );

        // show the dialog
        if ( fileChooser.showDialog( Util.getActiveWindow(), "Insert" ) == JFileChooser.APPROVE_OPTION )
        {
            // get the active page and stop listening
            Page activePage = getActivePage();
            // Undo listening is only touched once the user approves; cancelling changes nothing.
            activePage.stopUndoListening();

            try
            {
                // get the element container
                ElementContainer elementContainer = getTargetElementContainer();

                // get the file
                File file = fileChooser.getSelectedFile();

                // don't allow a null file, or a directory.
                // directories are entertained by our not showing any files!
                if ( file == null || file.isDirectory() ) return;

                // save the default path
                setDefaultPath( file.getParentFile() );

                // import the media asset
                MediaAsset mediaAsset = Site.getActiveSite().importMediaAsset( file, null /* no listener */);

                // Null means the import failed. The user is warned and nothing is inserted.
                if ( mediaAsset != null )
                {
                    MediaElement newElement = MediaElementFactory.createMediaElement( mediaAsset );
                    setMediaType( newElement );

                    elementContainer.insertElementCentered( newElement, false );

                    // Recorded after insertion so the element's position in the container is
                    // known.
                    activePage
                        .getUndoManager()
                        .addEdit( new InsertEdit( elementContainer, 
                                                  new Element[] {newElement}, 
                                                  null,
                                                  new int[] { elementContainer.getElementPosition( newElement ) } ) );
                }
                else
                {
                    JOptionPane.showMessageDialog( Util.getActiveWindow(), 
                                                   Util.msg( "media.error.dialog", new File[] { file } ), 
                                                   Util.msg( "error" ), 
                                                   JOptionPane.WARNING_MESSAGE );
                }
            }
            finally
            {
                // This also runs on the early return for a null file or a directory, so listening
                // is always resumed.
                activePage.getUndoManager().addEdit( activePage.startUndoListening() );
            }
        }
    }
}
