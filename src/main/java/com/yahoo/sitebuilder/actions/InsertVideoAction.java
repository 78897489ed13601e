/*
 * Adapts the media insert action to video: it fills the file chooser with the video format filters
 * and sets the media type code on the element it creates.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.MediaElement;
import com.yahoo.sitebuilder.io.ExtensionFilter;

import javax.swing.JFileChooser;

/** Action to insert a video.
 */

public class InsertVideoAction extends InsertMediaAction {

    /** Creates a new instance of InsertVideoAction
    */
    public InsertVideoAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

	/**
	 * One filter is added per supported video format, and then a combined "video" extension
	 * filter.
	 */
	protected void addMediaFileFilters(JFileChooser chooser) {
		for (int i = 0; i < MediaElement.SUPPORTED_VIDEO_FORMATS.length; i ++) {
			chooser.addChoosableFileFilter(MediaElement.SUPPORTED_VIDEO_FORMATS[i].getFileFilter());
		}
		chooser.addChoosableFileFilter(ExtensionFilter.getFilter("video"));
	}
	
	protected void setMediaType(MediaElement mediaElement) {
		mediaElement.setMediaType(1);
	}
}
