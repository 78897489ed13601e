package com.yahoo.sitebuilder.media;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.MediaElement;

import java.awt.Dimension;
import java.io.PrintWriter;

/**
 * The base windows-media player class.  returns the notice to display in sitebuilder,
 * and the html to publish the player.
 */
public class WindowMediaPlayer extends MediaPlayer {
	//current instance of the window player, see getInstance() below
	private static WindowMediaPlayer instance = null;

	/**
     * Get a display message to show in the glass pane
     */
	public String getGlassPaneMsg(MediaElement element) {
    	return Util.msg("window.media", new String[] { element.getMediaAsset().getDisplayPath() });
    }
    
    /**
     * get the html necessary to publish this media element
	 * @param ctx PublishContext
	 * @param out PrintWriter
	 * @param element MediaElement
     */
   public void publishMediaHTML(PublishContext ctx, PrintWriter out, MediaElement element) {
      Dimension dim = element.getElementSize();
      // When looping is on, PlayCount 0 is added to both the params and the embed; otherwise no
      // PlayCount is written. The tracker is always shown, and the goto bar, display, status bar
      // and autosize are always off. The size, link and flags appear in both the params and the
      // embed, so they must change together. Each param line ends in a newline.
      out.println(
      	"<object classid=\"clsid:22D6F312-B0F6-11D0-94AB-0080C74C7E95\" codebase=\"http://activex.microsoft.com/activex/controls/mplayer/en/nsmp2inf.cab\" width=\"" +
      	dim.width + "\" height=\"" + dim.height + "\">\n" +
      	"<param name=\"FileName\" value=\"" + element.getMediaAsset().getHREF().getLinkString(ctx) + "\">\n" +
      
      	"<param name=\"AutoStart\" value=\"" + element.isAutoStart() + "\">\n" +
      	"<param name=\"ShowTracker\" value=\"true\">\n" +
      	"<param name=\"ShowControls\" value=\"" + element.isShowControls() + "\">\n" +
      	"<param name=\"ShowGotoBar\" value=\"false\">\n" + 
      	"<param name=\"ShowDisplay\" value=\"false\">\n" +
      	"<param name=\"ShowStatusBar\" value=\"false\">\n" +
      	"<param name=\"AutoSize\" value=\"false\">\n" +
      	(element.isLoop()?"<param name=\"PlayCount\" value=\"0\">":"")+
      
      	"<embed src=\"" + element.getMediaAsset().getHREF().getLinkString(ctx) + "\" AutoStart=\"" + 
		element.isAutoStart() + "\" ShowTracker=\"true\" ShowControls=\"" +
		element.isShowControls() + "\" " +
		(element.isLoop()?"PlayCount=\"0\"":"") +
		" ShowGotoBar=\"false\" ShowDisplay=\"false\" ShowStatusBar=\"false\" AutoSize=\"false\" " +
		"pluginspage=\"http://www.microsoft.com/windows/windowsmedia/download/\" width=\"" + dim.width + 
		"\" height=\"" + dim.height + "\"></embed>" +
      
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
     * Static factory method returning the shared MediaPlayer for Windows, created on first use.
     * 
     * @return WindowMediaPlayer
     */
    public static WindowMediaPlayer getInstance() {
    	// Created on the first call and reused after that.
    	if (instance != null) {
    		return instance;
    	}
    	
    	return (instance = new WindowMediaPlayer());
    }
}
