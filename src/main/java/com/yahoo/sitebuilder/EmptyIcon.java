package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that paints nothing but takes up space, used to keep labels and menu items aligned.
 */
public class EmptyIcon implements Icon {
    /**
     * An icon with no size, for renderers that must return an icon but should show none.
     */
    public static final Icon ZERO_BY_ZERO = new EmptyIcon(0, 0);

    private int width;
    private int height;

    /**
     * @param width the width in pixels
     * @param height the height in pixels
     */
    public EmptyIcon(int width, int height) {
        if (width < 0 || height < 0)
            throw new IllegalArgumentException("negative size: " + width + "x" + height);
        this.width = width;
        this.height = height;
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }

    /**
     * Paints nothing.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }
}
