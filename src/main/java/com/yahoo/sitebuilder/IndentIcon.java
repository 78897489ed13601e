package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Shows an icon shifted by a number of indent levels, so that list entries can show their
 * depth in a path, as in a combo box of parent folders.
 */
public class IndentIcon implements Icon {
    /**
     * Width of one indent level in pixels.
     */
    private static final int LEVEL_WIDTH = 10;

    private Icon icon;
    private int level;

    /**
     * @param icon the icon to show; null shows only the indent
     * @param level the number of indent levels; 0 or less gives no indent
     */
    public IndentIcon(Icon icon, int level) {
        this.icon = icon;
        this.level = Math.max(0, level);
    }

    public int getIconWidth() {
        return getIndent() + (icon == null ? 0 : icon.getIconWidth());
    }

    public int getIconHeight() {
        return icon == null ? 0 : icon.getIconHeight();
    }

    /**
     * The indent is on the leading side: the left, or the right for a right-to-left component.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon == null)
            return;
        if (c != null && !c.getComponentOrientation().isLeftToRight())
            icon.paintIcon(c, g, x, y);
        else
            icon.paintIcon(c, g, x + getIndent(), y);
    }

    private int getIndent() {
        return level * LEVEL_WIDTH;
    }
}
