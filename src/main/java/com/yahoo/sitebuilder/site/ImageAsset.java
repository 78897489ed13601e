/*
 * Adds image access to an asset: full image, image at a requested size, dimensions and a cache
 * check.
 */
package com.yahoo.sitebuilder.site;

import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;

public interface ImageAsset extends Asset {

    public Image getImage() throws IOException;

    public Image getImage(int width, int height) throws IOException;

    public Dimension getImageSize() throws IOException;

    public boolean imageIsCached();
}
