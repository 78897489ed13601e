/*
 * Lays out child components left to right in rows that wrap at the panel width, 6 pixels apart
 * both ways, and scrolls vertically inside a viewport. Cells take each child's preferred size, or,
 * when matching is on, the largest child width and height, cached in largestSize until invalidate
 * drops it. Because the panel tracks the viewport width, resize events trigger a fresh layout so
 * the rows rewrap.
 */
package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.PanelUI;

/**
 * A panel that arranges components of different widths in rows
 * with a specified amount of space between them.
 */
public class FlowPanel extends JPanel implements Scrollable {
    // determines cell size--the largest width/height of all the buttons
    private Dimension largestSize;
    /**
     * When true, every cell gets the same size: the largest child width and the largest child
     * height.
     */
    private boolean matchLargestSize;

    /**
     * The layout manager.
     */
    private class FlowPanelLayout implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {
        }
        public void removeLayoutComponent(Component comp) {
        }

        /**
         * Builds the cache lazily on first use after invalidation; with matching off it stays null
         * and each child's own preferred size is used.
         */
        private Dimension getPreferredSize(Component c) {
            if (largestSize == null && matchLargestSize) {
                largestSize = new Dimension(0, 0);
                for (int i = 0; i < getComponentCount(); i++) {
                    Dimension childSize = getComponent(i).getPreferredSize();
                    largestSize.width  = Math.max(largestSize.width, childSize.width );
                    largestSize.height = Math.max(largestSize.height, childSize.height);
                }
            }
            return largestSize != null ? largestSize : c.getPreferredSize();
        }

        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            int x = insets.left;
            int y = insets.top;
            int width = parent.getWidth() - insets.right;
            int maxHeight = 0;
            
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                Dimension size = getPreferredSize(c);

                c.setBounds(x, y, size.width, size.height);
                // Advance past the cell plus the 6 pixel gap, then check whether the next child
                // fits: with width 200, no insets and three 80 wide children, the second goes at
                // 86, x becomes 172, and 172 + 80 > 200 moves the third to a new row, maxHeight +
                // 6 lower.
                x += size.width + 6;
                maxHeight = Math.max(maxHeight, size.height);

                if (i + 1 < parent.getComponentCount()) {
                    if (x + getPreferredSize(parent.getComponent(i + 1)).width > width) {
                        x  = insets.left;
                        y += maxHeight + 6;
                        maxHeight = 0;
                    }
                }
            }
        }

        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(50, 50);
        }

        public Dimension preferredLayoutSize(Container parent) {
            Insets insets = parent.getInsets();
            int x = insets.left;
            int y = insets.top;
            int maxWidth = 0;
            int maxHeight = 0;
            
            // Inside a scroll pane the wrap width comes from the viewport, so the preferred height
            // reflects the rows as they will be laid out at the visible width.
            JViewport vp = (JViewport)SwingUtilities.getAncestorOfClass(JViewport.class, parent);
            int width = vp != null ? vp.getWidth() : parent.getWidth(); 
            width -= insets.right;

            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                Dimension size = getPreferredSize(c);
                x += size.width + 6;
                maxHeight = Math.max(maxHeight, size.height);
                // x - 6 is the right edge of the cell just placed, so maxWidth is the widest row's
                // extent without its trailing gap.
                maxWidth = Math.max(x - 6, maxWidth);

                if (i + 1 < parent.getComponentCount()) {
                    if (x + getPreferredSize(parent.getComponent(i + 1)).width > width) {
                        x  = insets.left;
                        y += maxHeight + 6;
                        maxHeight = 0;
                    }
                } 
            }

            return new Dimension(maxWidth + insets.right,
                                 y + maxHeight + insets.bottom);
        }
    }

    /**
     * Constructs a flow panel.
     */
    public FlowPanel() {
        setLayout(new FlowPanelLayout());
    }

    /**
     * Returns whether this flow panel is matching the cell sizes
     * to the size of the largest cell.
     */
    public boolean getMatchLargestSize() {
        return matchLargestSize;
    }

    /**
     * Sets whether this flow panel is matching the cell sizes
     * to the size of the largest cell.
     */
    public void setMatchLargestSize(boolean matchLargestSize) {
        this.matchLargestSize = matchLargestSize;
        // Revalidation invalidates the panel, which clears the cached cell size.
        revalidate();
    }

    /**
     * Invalidates the layout, causing the cached cell size
     * to be discarded.
     */
    public void invalidate() {
        super.invalidate();
        // Any change to the children or their sizes must drop the cache, or matched cells keep an
        // outdated largest size.
        largestSize = null;
    }

    public Dimension getPreferredScrollableViewportSize() {
        return new Dimension(400, 300);
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation,
                                           int direction)
    {
        // A page step is 90 percent of the visible height, for example 270 pixels of a 300 pixel
        // view.
        return (int)(visibleRect.height  * .9f);
    }

    public boolean getScrollableTracksViewportHeight() {
        // track the viewport height only while the content fits in it
        if (getParent() instanceof JViewport) {
            // The panel stretches to the viewport height only while it is shorter than the
            // viewport; otherwise it keeps its preferred height and scrolls.
            return ((JViewport)getParent()).getHeight() > getPreferredSize().height;
        } else {
            return false;
        }
    }

    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect,
                                          int orientation,
                                          int direction)
    {
        return 25;
    }

    public void processComponentEvent(ComponentEvent e) {
        super.processComponentEvent(e);
        // Because the panel follows the viewport width, a resize changes the row width and the
        // children must rewrap.
        if (e.getID() == ComponentEvent.COMPONENT_RESIZED) {
            doLayout();
        }
    }

    /**
     * Sets the UI of this panel.
     */
    public void setUI(PanelUI ui) {
        super.setUI(ui);
        // Reapplied on each UI change so the background follows the current look and feel's window
        // color.
        setBackground(UIManager.getColor("window"));
    }
}
