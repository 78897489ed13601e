package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays every child over the others, each filling the whole container inside its insets. The
 * first child added is on top, so a transparent component added first can cover the rest, for
 * example to catch their mouse events.
 */
public class MaximizedOverlayLayout implements LayoutManager {

    public void addLayoutComponent(String name, Component comp) {
        // Children need no constraints.
    }

    public void removeLayoutComponent(Component comp) {
        // Nothing is kept per child.
    }

    /**
     * The largest preferred width and height among the children, plus the insets.
     */
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Dimension result = new Dimension(0, 0);
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Dimension size = parent.getComponent(i).getPreferredSize();
                result.width = Math.max(result.width, size.width);
                result.height = Math.max(result.height, size.height);
            }
            return addInsets(parent, result);
        }
    }

    /**
     * The largest minimum width and height among the children, plus the insets.
     */
    public Dimension minimumLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Dimension result = new Dimension(0, 0);
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Dimension size = parent.getComponent(i).getMinimumSize();
                result.width = Math.max(result.width, size.width);
                result.height = Math.max(result.height, size.height);
            }
            return addInsets(parent, result);
        }
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int width = Math.max(0, parent.getWidth() - insets.left - insets.right);
            int height = Math.max(0, parent.getHeight() - insets.top - insets.bottom);
            for (int i = 0; i < parent.getComponentCount(); i++) {
                parent.getComponent(i).setBounds(insets.left, insets.top, width, height);
            }
        }
    }

    private static Dimension addInsets(Container parent, Dimension size) {
        Insets insets = parent.getInsets();
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;
        return size;
    }
}
