/*
 * Supplies the audio-specific hooks for the media insertion flow: the chooser gets one filter per
 * supported audio format followed by a combined audio filter, and each inserted media element is
 * given media type 0.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.io.ExtensionFilter;

import javax.swing.JFileChooser;

public class InsertAudioAction extends InsertMediaAction
{
    public InsertAudioAction( SiteBuilderWindow siteBuilderWindow, String key )
    {
        super( siteBuilderWindow, key );
    }

    protected void addMediaFileFilters( JFileChooser fileChooser )
    {
        for ( int i = 0; i < MediaElement.SUPPORTED_AUDIO_FORMATS.length; i++ )
        {
            fileChooser.addChoosableFileFilter( MediaElement.SUPPORTED_AUDIO_FORMATS[i].getFileFilter() );
        }

        fileChooser.addChoosableFileFilter( ExtensionFilter.getFilter( "audio" ) );
    }

    protected void setMediaType( MediaElement mediaElement )
    {
        mediaElement.setMediaType( 0 );
    }
}
