package com.yahoo.sitebuilder.media;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.elements.MediaElement;

import java.io.PrintWriter;

/**
 * An base class to handle display of a given mediatype in the builder
 */
public abstract class MediaPlayer {
	/**
     * Get a display message to show in the glass pane
     * @return String
     */
    public abstract String getGlassPaneMsg(MediaElement element);
    
    /**
     * Get the html the player uses to publish the media contents
     * @param out		the printwriter to render the html to
     * @param ctx		context for publishing
     * @param element	the element that is being published
     */
    public abstract void publishMediaHTML(PublishContext ctx, PrintWriter out, MediaElement element);

    /**
     * @return String
     */
    public abstract String toString();
}
