package com.yahoo.sitebuilder.elements;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * The default layout of an element: every child, the glass pane included, fills the area inside
 * the element's border (its inner bounds), so the content is stacked under the glass pane. Sizes
 * are the largest child size plus the border insets; the glass pane does not count.
 */
public class ElementLayout implements LayoutManager {

    /**
     * Children are placed from the container's state alone, so nothing is recorded per component.
     */
    public void addLayoutComponent(String name, Component component) {
        // every child gets the same bounds; there is no per-component constraint to keep
    }

    /**
     * Children are placed from the container's state alone, so nothing is forgotten per component.
     */
    public void removeLayoutComponent(Component component) {
        // every child gets the same bounds; there is no per-component constraint to drop
    }

    /**
     * Gives every child the container's inner bounds.
     */
    public void layoutContainer(Container parent) {
        Rectangle inner = getInnerBounds(parent);
        for (int i = 0; i < parent.getComponentCount(); i++) {
            parent.getComponent(i).setBounds(inner);
        }
    }

    /**
     * The largest minimum size of the content plus the insets, at least one pixel inside.
     */
    public Dimension minimumLayoutSize(Container parent) {
        Dimension result = new Dimension(1, 1);
        Component glassPane = getGlassPane(parent);
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponent(i);
            if (c != glassPane && c.isVisible()) {
                Dimension size = c.getMinimumSize();
                result.width = Math.max(result.width, size.width);
                result.height = Math.max(result.height, size.height);
            }
        }
        return addInsets(parent, result);
    }

    /**
     * The largest preferred size of the content plus the insets. A container with no content
     * prefers its current size.
     */
    public Dimension preferredLayoutSize(Container parent) {
        Dimension result = null;
        Component glassPane = getGlassPane(parent);
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponent(i);
            if (c != glassPane && c.isVisible()) {
                Dimension size = c.getPreferredSize();
                if (result == null) {
                    result = new Dimension(size);
                } else {
                    result.width = Math.max(result.width, size.width);
                    result.height = Math.max(result.height, size.height);
                }
            }
        }
        return result != null ? addInsets(parent, result) : parent.getSize();
    }

    private static Rectangle getInnerBounds(Container parent) {
        if (parent instanceof Element) {
            return ((Element) parent).getInnerBounds();
        }
        Insets insets = parent.getInsets();
        return new Rectangle(insets.left, insets.top,
                             Math.max(0, parent.getWidth() - insets.left - insets.right),
                             Math.max(0, parent.getHeight() - insets.top - insets.bottom));
    }

    private static Component getGlassPane(Container parent) {
        return (parent instanceof Element) ? ((Element) parent).getGlassPane() : null;
    }

    private static Dimension addInsets(Container parent, Dimension size) {
        Insets insets = parent.getInsets();
        return new Dimension(size.width + insets.left + insets.right,
                             size.height + insets.top + insets.bottom);
    }
}
