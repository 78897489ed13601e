package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

/**
 * An ImageIcon for images made in memory, such as thumbnails and previews. The size is read
 * from the image itself, and the image is drawn with high quality interpolation and without an
 * image observer, so a thumbnail shown in a label never triggers repeated repaints.
 */
public class AdvancedImageIcon extends ImageIcon {

    /**
     * @param image the image to show
     */
    public AdvancedImageIcon(Image image) {
        super(image);
    }

    public int getIconWidth() {
        Image image = getImage();
        return image == null ? -1 : image.getWidth(null);
    }

    public int getIconHeight() {
        Image image = getImage();
        return image == null ? -1 : image.getHeight(null);
    }

    public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
        Image image = getImage();
        if (image == null)
            return;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.drawImage(image, x, y, null);
        } finally {
            g2.dispose();
        }
    }
}
