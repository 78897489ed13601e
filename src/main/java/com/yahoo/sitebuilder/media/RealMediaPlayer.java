/*
 * Writes the HTML that embeds a RealMedia asset in a published page, and the notice shown for it
 * in the builder. publishMediaHTML chooses the layout from the element's media type. Type 0 gets a
 * single object/embed pair with a control panel. Any other type gets a one-column table: the first
 * row holds the image window, and a second row with a 36-pixel control panel is added only when
 * controls are shown. Each object and embed takes its source from the asset's link string for the
 * given publish context, and its autostart and loop flags from the element.
 */
package com.yahoo.sitebuilder.media;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.MediaElement;

import java.awt.Dimension;
import java.io.PrintWriter;

/**
 * The base realmedia player class.  returns the notice to display in sitebuilder,
 * and the html to publish the player.
 */
public class RealMediaPlayer extends MediaPlayer {
	//current instance of the realmedia player, see getInstance() below
	private static RealMediaPlayer instance = null;

	/**
     * Get a display message to show in the glass pane
     */
	public String getGlassPaneMsg(MediaElement element) {
	    // The notice uses the "real.media" message with the asset's display path as its only
	    // argument.
	    return Util.msg("real.media", new String[] { element.getMediaAsset().getDisplayPath() });
    }

    /**
     * @see com.yahoo.sitebuilder.media.MediaPlayer#publishMediaHTML
     */
    public void publishMediaHTML(PublishContext ctx, PrintWriter out, MediaElement element) {
        Dimension dim = element.getElementSize();

        //
        // audio
        //
	    if (element.getMediaType() == 0) {
	    	// The audio player is sized to the full element, on both the object and the embed.
	    	out.print("<object classid=\"clsid:CFCDAA03-8BE4-11CF-B84B-0020AFBBCCFA\" " +
	    			  "width=\"" + dim.width + "\" height=\"" + dim.height + "\">" +
	    			  "<param name=\"src\" value=\"" + element.getMediaAsset().getHREF().getLinkString(ctx) + "\">");

	    	out.print("<param name=\"controls\" value=\"ControlPanel\">");
	    	out.print("<param name=\"autostart\" value=\"" + element.isAutoStart() + "\">" +
	    			  "<param name=\"loop\" value=\"" + element.isLoop() + "\">" +
	    			  "<param name=\"center\" value=\"false\">" +
	    			  "<param name=\"mainaspect\" value=\"true\">" +
	    			  "<embed width=\"" + dim.width + "\" height=\"" + dim.height + "\" " +
	    			  "type=\"audio/x-pn-realaudio-plugin\"" +
	    			  "src=\"" + element.getMediaAsset().getHREF().getLinkString(ctx) + "\"");
	    			 	
	    	out.print("controls=\"ControlPanel\"></embed></object>");
	    	// Returning here keeps audio output free of the table used for video.
	    	return;
	    }
	    
	    //
	    // video
	    //
	    out.print("<table cellpadding=\"0\" cellspacing=\"0\">");
	    // The table stacks the optional control-panel row directly under the picture.
	    out.print("<tr><td>");

	    out.print("<object classid=\"clsid:CFCDAA03-8BE4-11CF-B84B-0020AFBBCCFA\" " +
	    		  "width=\"" + dim.width + "\" height=\"" + dim.height + "\">" +
	    		  "<param name=\"src\" value=\"" + element.getMediaAsset().getHREF().getLinkString(ctx) + "\">");

	    out.print("<param name=\"controls\" value=\"ImageWindow\">");
	    // The control-panel row below passes the same asset name as its console value, so both
	    // players carry the same console name.
	    out.print("<param name=\"console\" value=\""+element.getMediaAsset().getName()+"\">");
	    // The object keeps the full height, but the embed subtracts the control panel. For a
	    // 320x240 element, the object is 240 high and the embed 204.
	    out.print("<param name=\"autostart\" value=\"" + element.isAutoStart() + "\">" +
	    		  "<param name=\"loop\" value=\"" + element.isLoop() + "\">" +
	    		  "<param name=\"center\" value=\"false\">" +
	    		  "<param name=\"mainaspect\" value=\"true\">" +
	    		  "<embed width=\"" + dim.width + "\" height=\"" + (dim.height-36) + "\" " + // -36 is for the control panel
	    		  "src=\"" + element.getMediaAsset().getHREF().getLinkString(ctx) + "\" " +
	    		  "type=\"audio/x-pn-RealAudio-plugin\" ");

	    out.print("console=\""+element.getMediaAsset().getName()+"\" ");
	    out.print("controls=\"ImageWindow\"");
	    out.print("autostart=\"" + element.isAutoStart() + "\" loop=\"" + 
	    		  element.isLoop() + "\" center=\"false\" " +
	    		  "mainaspect=\"true\"></embed>" +
	    	      "</object>");
	    
	    out.println("</td></tr>");

	    // Without this flag the video table has a single row, and no controls setting is written
	    // beyond the image window.
	    if (element.isShowControls()) {
		    out.print("<tr><td>");

		    // The panel has the element's width and a fixed height of 36, the amount taken from
		    // the video embed above.
		    out.print("<object classid=\"clsid:CFCDAA03-8BE4-11CF-B84B-0020AFBBCCFA\" " +
		    		  "width=\"" + dim.width + "\" height=\"36\">" +
		    		  "<param name=\"src\" value=\"" + element.getMediaAsset().getHREF().getLinkString(ctx) + "\">");
		    out.print("<param name=\"controls\" value=\"ControlPanel\">");
		    out.print("<PARAM NAME=\"CONSOLE\" VALUE=\"" + element.getMediaAsset().getName() + "\">");
		    		    
		    out.print("<param name=\"autostart\" value=\"" + element.isAutoStart() + "\">" +
		    		  "<param name=\"loop\" value=\"" + element.isLoop() + "\">" +
		    		  "<param name=\"center\" value=\"false\">");

		    out.print("<embed width=\"" + dim.width + "\" height=\"36\" " + // 36 is the control panel height
		    		  "src=\"" + element.getMediaAsset().getHREF().getLinkString(ctx) + "\" ");

		    out.print("controls\" " +
		    		  "value=\"ControlPanel\" console=\"" + element.getMediaAsset().getName() + "\" " +
		    		  "type=\"audio/x-pn-RealAudio-plugin\" ");

		    out.print("autostart=\"" + element.isAutoStart() + "\" loop=\"" + element.isLoop() + "\">");

		    out.print("</embed>" +
		    		  "</object>");
		    
		    out.print("</td></tr>");
	    }
	    
	    out.println("</table>");
    }

    /**
     * Returns the class name.
     * @return String
     */
    public String toString() {
        // This yields the runtime class's full name, for example
        // "com.yahoo.sitebuilder.media.RealMediaPlayer".
        return getClass().getName();
    }

    /**
     * Static factory method returning the shared RealMediaPlayer, created on first use.
     * 
     * @return RealMediaPlayer
     */
    public static RealMediaPlayer getInstance() {
    	// The first call creates the instance, and later calls return that same object.
    	if (instance != null) {
    		return instance;
    	}
    	
    	return (instance = new RealMediaPlayer());
    }
}
