package com.yahoo.sitebuilder.media;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.MediaElement;

import java.awt.Dimension;
import java.io.PrintWriter;

/**
 * The base quicktime player class.  returns the notice to display in sitebuilder,
 * and the html to publish the player.
 */
public class QuickTimePlayer extends MediaPlayer {
	//current instance of the quicktimer player, see getInstance() below
	private static QuickTimePlayer instance = null;

	/**
     * Get a display message to show in the glass pane
     * @return String
     */
    public String getGlassPaneMsg(MediaElement element) {
    	// The message key gets the asset's display path as its only argument.
    	return Util.msg("quick.media", new String[] { element.getMediaAsset().getDisplayPath() });
    }

    /**
     * get the html required to publish this media file to quicktime
	 * @param ctx PublishContext
	 * @param out PrintWriter
	 * @param element MediaElement
     */
  	public void publishMediaHTML(PublishContext ctx, PrintWriter out, MediaElement element) {
        Dimension dim = element.getElementSize();
	    // The link, size and flags are written twice, once as object params and once as embed
	    // attributes, so a change to one must be made to the other. Booleans print as "true" or
	    // "false". A 320x240 element gives width="320" height="240" in both places.
	    out.print("<object classid=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" codebase=\"http://www" +
	    		".apple.com/qtactivex/qtplugin.cab\" " +
	    		"width=\"" + dim.width + "\" height=\"" + dim.height + "\">" +
	    		"<param name=\"src\" value=\"" + element.getMediaAsset().getHREF().getLinkString(ctx) + "\">" +
	    		"<param name=\"scale\" value=\"aspect\">" +
	    		"<param name=\"autoplay\" value=\"" + element.isAutoStart() + "\">" +
	    		"<param name=\"loop\" value=\"" + element.isLoop() + "\">" +
	    		"<param name=\"controller\" value=\"" + element.isShowControls() + "\">" +
	    		"<param name=\"type\" value=\"video/quicktime\">" +
	    		"<embed width=\"" + dim.width  + "\" height=\"" + dim.height + "\" " +
	    		"src=\"" + element.getMediaAsset().getHREF().getLinkString(ctx) + "\" " + 
	    		"scale=\"aspect\" autoplay=\"" + element.isAutoStart() + "\" loop=\"" + element.isLoop() + "\" " +
	    		"controller=\"" + element.isShowControls() + "\" pluginspage=\"http://www" +
	    		".apple.com/quicktime/download\"></embed>" +
	    		"</object>");	    
    }

    /**
     * Returns the class name.
	 * @return String
     */
    public String toString() {
       	// getClass keeps this correct for subclasses.
       	return getClass().getName();
    }

    /**
     * Static factory method returning the shared quicktime player, created on first use.
     * @return QuickTimePlayer
     */
    public static QuickTimePlayer getInstance() {
    	// Created on the first call and reused after that.
    	if (instance != null) {
    		return instance;
    	}
    	
    	return (instance = new QuickTimePlayer());
    }
}
