package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ImageChooser;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.PictureElement;
import com.yahoo.sitebuilder.io.ExtensionFilter;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.undo.InsertEdit;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Inserts one or more image files chosen from disk as picture elements.
 */
public class InsertPictureAction extends AbstractInsertAction
{
    public InsertPictureAction( SiteBuilderWindow siteBuilderWindow,
                                String key )
    {
        super( siteBuilderWindow, key );
    }

    /**
     * get the default image path
     * @return the default path
     */
    private static File getDefaultPath() {
        // get the stored file
        File imagePath = Preferences.getFile( Preferences.KEY_PICTURE_PATH );

        // A stored path that is missing, or that no longer exists on disk, falls back to the
        // active site's local folder.
        if ( imagePath == null || !imagePath.exists() )
        {
            // fall back to the site local path
            imagePath = Site.getActiveSite().getLocalPath();
        }

        return imagePath;
    }
    // getDefaultPath //

    /**
     * set the default image path
     * @param imagePath the path
     */
    private static void setDefaultPath( File imagePath ) {
        // set the file
        Preferences.setFile( Preferences.KEY_PICTURE_PATH, imagePath );
    }
    // setDefaultPath //

    public static void addImageFileFilters( JFileChooser fileChooser )
    {
        // Each supported format's filter is added first, then the combined images filter.
        for ( int i = 0; i < PictureElement.SUPPORTED_IMAGE_FORMATS.length; i++ )
        {
            fileChooser.addChoosableFileFilter( PictureElement.SUPPORTED_IMAGE_FORMATS[i].getFileFilter() );
        }

        // add the images filter
        fileChooser.addChoosableFileFilter( ExtensionFilter.getFilter( "images" ) );
    }

    public void actionPerformed( ActionEvent e )
    {
        // create the file chooser
        JFileChooser fileChooser = ImageChooser.createImageFileChooser( getDefaultPath(), Util.msg( "picture.dialog.title" ), true );

        // Several images can be inserted in one pass, each as its own element.
        fileChooser.setMultiSelectionEnabled( true );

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

                // get the files
                File[] files = fileChooser.getSelectedFiles();

                // import each file
                for ( int i = 0; i < files.length; i++ )
                {
                    // get the file
                    File file = files[i];

                    // don't allow a null file, or a directory.
                    // directories are entertained by our not showing any files!
                    if ( file == null || file.isDirectory() ) return;

                    // save the default path
                    setDefaultPath( file.getParentFile() );

                    // import the image asset
                    ImageAsset imageAsset = Site.getActiveSite().importImageAsset( file, 
                                                                                   null /* no listener */);

                    // Null means this file's import failed. A warning is shown, and any files
                    // after it are still processed.
                    if ( imageAsset != null )
                    {
                        PictureElement newElement = new PictureElement();

                        newElement.setImageAsset( imageAsset, true, 2 );

                        elementContainer.insertElementCentered( newElement, false );
                        // Each new picture takes focus in turn, so the last inserted ends up
                        // focused.
                        newElement.requestFocus();

                        // Each picture gets its own InsertEdit, recorded after insertion so its
                        // position is known.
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
                                                       Util.msg( "picture.error.dialog", new File[] { file } ), 
                                                       Util.msg( "error" ),
                                                       JOptionPane.WARNING_MESSAGE );
                    }
                }
            }
            finally
            {
                // This runs on every exit from the loop, including the early return, so listening
                // is always resumed.
                activePage.getUndoManager().addEdit( activePage.startUndoListening() );
            }
        }
    }
}
