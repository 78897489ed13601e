/*
 * Loads the image from the HREF's URL through the AWT toolkit on each request, with no caching, so
 * size queries load the whole image.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

/**
 * represents an image asset that isn't published to the presentation server
 */
public class ExternalImageAsset extends ExternalAsset implements ImageAsset {

    public ExternalImageAsset(Site parent, String staticURL) {
        this(parent, new StaticHREF(staticURL));
    }

    public ExternalImageAsset(Site parent, HREF href) {
        super(parent, href);
    }

    @Override
    public Image getImage() throws IOException {
        // -1 for both dimensions asks for the image at its natural size.
        return getImage(-1, -1);
    }

    @Override
    public Image getImage(int width, int height) throws IOException {
        // A link string that is not a valid URL raises MalformedURLException, an IOException.
        URL url = new URL(getHREF().getLinkString(null));
        Image img = Toolkit.getDefaultToolkit().createImage(url);
        // Waits on the image through Util before returning, so callers such as getImageSize can
        // read its dimensions.
        Util.waitFor(img);
        return img;
    }

    @Override
    public Dimension getImageSize() throws IOException {
        Image image = getImage();
        return new Dimension(image.getWidth(null), image.getHeight(null));
    }

    @Override
    public boolean imageIsCached() {
        return false;
    }
}
