/*
 * Provides a local image asset that hands loading, sizing and cache checks to the ServerFile
 * wrapping its local path. It also holds the shared icon builder, which makes a centred square
 * thumbnail at best quality and uses a stock picture icon at fast quality or when loading fails.
 * Context menu keys depend on the kind of window asking.
 */
package com.yahoo.sitebuilder.site;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.navbar.NavbarFrame;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * represents an image that shows up in a SiteBuilder site
 */
class ImageAssetImpl extends LocalAsset implements ImageAsset {

    public ImageAssetImpl(Site site, String relativePath) {
        super(site, relativePath);
    }

    @Override
    public Image getImage() throws FilestoreException {
        return getBestPath().getImage();
    }

    @Override
    public Image getImage(int width, int height) throws FilestoreException {
        return getBestPath().getImage(width, height);
    }

    @Override
    public Dimension getImageSize() throws FilestoreException {
        return getBestPath().getImageSize();
    }

    @Override
    public boolean imageIsCached() {
        return getBestPath().imageIsCached();
    }

    @Override
    public String getPopupMenuKey(SiteBuilderWindow window) {
        // NavbarFrame is tested first, so it gets its own key ahead of the ApplicationFrame case.
        if (window instanceof NavbarFrame)
            return "menu.context.navbarFrame.imageAsset.actions";
        else if (window instanceof ApplicationFrame)
            return "menu.context.imageAsset.actions";
        else
            return super.getPopupMenuKey(window);
    }

    /**
     * Static and taking any ImageAsset, so it is not tied to this class's image loading.
     */
    static Icon getIconForAsset(ImageAsset asset, int size, int quality) {
        if (quality == QUALITY_BEST) {
            try {
                // try QUALITY_BEST first
                // create a thumbnail image
                Image image = Util.createThumbnail(asset.getImage(), size, size);
                // Centering example: size 48 with a 48x32 thumbnail draws it at (0, 8) on a
                // transparent 48x48 ARGB image.
                if (image.getWidth(null) != size || image.getHeight(null) != size) {
                    // center non-square images by pasting them onto a square image.
                    BufferedImage center = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = center.createGraphics();
                    g.drawImage(image, (size - image.getWidth(null)) / 2, (size - image.getHeight(null)) / 2, null);
                    g.dispose();
                    image = center;
                }
                return new ImageIcon(image);
            } catch (IOException e) {
                e.printStackTrace();
                // Any IOException while loading falls back to the stock icon by recursing with
                // QUALITY_FAST; size is only checked on that fast path.
                return ImageAssetImpl.getIconForAsset(asset, size, QUALITY_FAST);
            }
        } else if (quality == QUALITY_FAST) {
            // Fast path never touches the image data; the large icon comes from the "addons" set.
            if (size == SMALL_ICON)
                return Util.getIcon("Picture.gif");
            else if (size == LARGE_ICON)
                return Util.getIcon("Picture.gif", "addons");
            else
                throw new IllegalArgumentException("size must be SMALL_ICON or LARGE_ICON");
        } else
            throw new IllegalArgumentException("quality must be QUALITY_FAST or QUALITY_BEST");
    }

    @Override
    public Icon getIcon(int size, int quality) {
        return getIconForAsset(this, size, quality);
    }
}
