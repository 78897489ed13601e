package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.elements.Element;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.UIManager;

/**
 * Displays a border around an element. Also supports rubber-band
 * resizing of elements by displaying handles on the edges of the
 * element.
 * 
 */
public class ResizeBorder extends XORLineBorder {

    /**
     * Fills the handles with the default stroke, whatever stroke the Graphics held before.
     */
    private static final Stroke PLAIN_STROKE = new BasicStroke();

    /**
     * Width of the move band: with PADDING 30 the move rectangle starts 30 - 6 = 24 pixels in from
     * the outer edge.
     */
    private static final int MOVE_THICKNESS = 6;

    /**
     * Upper bound on the click threshold. Smaller elements get min(width, height) / 3, never below
     * 4.
     */
    private static final int HANDLE_RADIUS = 20;

    /**
     * Added on every side, so the border takes 60 pixels of width and height beyond the line
     * border insets. All handle coordinates are offset by it.
     */
    private static final int PADDING = 30;

    /**
     * Default constructor
     */
    public ResizeBorder() {
        this(UIManager.getColor("Element.borderColor"));
    }

    /**
     * Constructor specifying color
     *
     * @param color                Color to display this border in
     */
    public ResizeBorder(Color color) {
        this(color, null);
    }

    /**
     * Constructor specifying color and title label.
     *
     * @param color         Color to draw
     * @param label         Label to add to the border
     */
    public ResizeBorder(Color color, Component label) {
        super(color, 3, label);
    }

    /**
     * Specifies the padding that should be added around the given object.
     */
    public int getPadding(Component c) {
        return PADDING;
    }

    /**
     * Gets the insets for this border, enlarged by the padding to
     * provide a larger area to display resize handles at the edges.
     */
    public Insets getBorderInsets(Component c) {
        Insets insets = super.getBorderInsets(c);
        int padding = getPadding(c);
        insets.top += padding;
        insets.left += padding;
        insets.bottom += padding;
        insets.right += padding;
        return insets;
    }

    /**
     * @see javax.swing.border.Border#isBorderOpaque()
     */
    public boolean isBorderOpaque() {
        return false;
    }

    public void paintInnerBorder(Component c, Graphics g, int x, int y, int width, int height) {
        int padding = getPadding(c);
        // Draws the line border inside the padding band. For example, a 200 wide component gets a
        // 140 wide line border starting 30 pixels in.
        super.paintBorder(c, g, x + padding, y + padding, width - padding - padding, height - padding - padding);
    }

    /**
     * Determines the distance of the mouse click to a specified
     * 6x6 drag handle.
     *
     * @param x             x-location of the drag handle
     * @param y             y-location of the drag handle
     * @param clickX        x-location of click
     * @param clickY        y-location of click
     */
    public int distanceToHandle(int x, int y, int clickX, int clickY) {
        // NOTE: draw handles centered over the snap lines... thus
        // we add a bit of padding to the click location...
        int xDelta = x + 3 - clickX;
        // Handles are 6 pixels wide, so +3 measures to the handle centre. The int cast truncates,
        // so a distance of 2.9 counts as 2.
        int yDelta = y + 3 - clickY;
        return (int) Math.sqrt(xDelta * xDelta + yDelta * yDelta);
    }

    /**
     * Determines which border location (handle)
     * was clicked and returns useful information
     * about that location:
     *  0 = the element interior
     *  1 = nw corner resize handle
     *  2 = n edge resize handle
     *  3 = ne corner resize handle
     *  4 = east edge resize handle
     *  5 = se corner resize handle
     *  6 = s edge resize handle
     *  7 = sw corner resize handle
     *  8 = west edge resize handle
     *  9 = the move area just inside the outer border
     *  -1 = outside border area
     * @param clickX
     *            x-location of click
     * @param clickY
     *            y-location of click
     * @param e
     *            The element to determine resize capabilities for
     * @return
     *          See top comment for values
     */
    public int getClickLocation(int clickX, int clickY, Element e) {
        // we are only marked as clicked if we are not in the
        // interior region...
        if (e.getInnerBounds().contains(clickX, clickY)) return 0;

        int padding = getPadding(e);
        int width = e.getWidth();
        int height = e.getHeight();
        boolean widthSizable = e.isWidthSizable();
        boolean heightSizable = e.isHeightSizable();

        int x = 0;
        // Handles sit below the title label, so the vertical origin and the height both exclude
        // the label height.
        int y = getLabelHeight();
        height -= y;

        int hw = width / 2;
        int hh = height / 2;

        // If neither dimension is sizable, no handle is checked and distance stays MAX_VALUE. Only
        // the move area test then remains.
        int closestHandle = -1;
        int distance = Integer.MAX_VALUE;
        int newDistance;

        // check all of the drag handles...
        if (heightSizable) {
            if (widthSizable) {
                // These positions must match the fillRect calls in paintBorder, or clicks will
                // miss the drawn handles. The strict comparisons let the earlier-checked handle
                // win a tie.
                newDistance = distanceToHandle(x + padding - 5, y + padding - 5, clickX, clickY);
                if (newDistance < distance) {
                    distance = newDistance;
                    closestHandle = 1;
                }
            }
            newDistance = distanceToHandle(x + hw - 3, y + padding - 5, clickX, clickY);
            if (newDistance < distance) {
                distance = newDistance;
                closestHandle = 2;
            }
            if (widthSizable) {
                newDistance = distanceToHandle(x + width - padding - 1, y + padding - 5, clickX, clickY);
                if (newDistance < distance) {
                    distance = newDistance;
                    closestHandle = 3;
                }
            }
        }

        if (widthSizable) {
            newDistance = distanceToHandle(x + padding - 5, y + hh - 3, clickX, clickY);
            if (newDistance < distance) {
                distance = newDistance;
                closestHandle = 8;
            }
            newDistance = distanceToHandle(x + width - padding, y + hh - 3, clickX, clickY);
            if (newDistance < distance) {
                distance = newDistance;
                closestHandle = 4;
            }
        }

        if (heightSizable) {
            if (widthSizable) {
                newDistance = distanceToHandle(x + padding - 5, y + height - padding - 1, clickX, clickY);
                if (newDistance < distance) {
                    distance = newDistance;
                    closestHandle = 7;
                }
            }
            newDistance = distanceToHandle(x + hw - 3, y + height - padding, clickX, clickY);
            if (newDistance < distance) {
                distance = newDistance;
                closestHandle = 6;
            }
            if (widthSizable) {
                newDistance = distanceToHandle(x + width - padding - 1, y + height - padding - 1, clickX, clickY);
                if (newDistance < distance) {
                    distance = newDistance;
                    closestHandle = 5;
                }
            }
        }

        // determine click distance threshold to be 1/3 the
        // minimum side, between 4 and HANDLE_RADIUS
        int handleRadius = Math.max(4, Math.min(HANDLE_RADIUS, Math.min(e.getElementWidth(), e.getElementHeight()) / 3));
        // A 45 x 90 element gives 45 / 3 = 15. A 9 pixel side gives 3, which is raised to 4. A 300
        // pixel side is capped at 20.
        if (distance < handleRadius) {
            return closestHandle;
        }

        // just a little inside the outside border
        int moveShift = padding - MOVE_THICKNESS;
        // Interior clicks already returned 0, so 9 covers the band between the inner bounds and
        // this rectangle. Clicks in the outer 24 pixels return -1 unless they are near a handle.
        if (new Rectangle(x + moveShift, y + moveShift, width - moveShift * 2, height - moveShift * 2).contains(clickX, clickY)) {
            return 9;
        }

        return -1;
    }

    public void paintBorder(Component c, Graphics gc, int x, int y, int width, int height) {
        Graphics2D g = (Graphics2D) gc;

        int padding = getPadding(c);
        // The line border is painted before XOR mode is set, so only the handles are XORed.
        paintInnerBorder(c, g, x, y, width, height);

        y += getLabelHeight();
        height -= getLabelHeight();

        if (useXOR) {
            // In XOR mode, painting the same handles twice restores the pixels underneath.
            g.setXORMode(Color.WHITE);
        }
        // Components that are not Elements get all eight handles.
        boolean heightSizable = true;
        boolean widthSizable = true;
        if (c instanceof Element) {
            Element e = (Element) c;
            widthSizable = e.isWidthSizable();
            heightSizable = e.isHeightSizable();
        }

        int hw = width / 2;
        int hh = height / 2;
        g.setStroke(PLAIN_STROKE);

        if (heightSizable) {
            if (widthSizable) g.fillRect(x + padding - 5, y + padding - 5, 6, 6); // NW
            // Edge handles are 5 pixels thick and corner handles are 6 x 6. Keep these in step
            // with getClickLocation.
            g.fillRect(x + hw - 3, y + padding - 5, 6, 5); // N

            if (widthSizable) g.fillRect(x + width - padding - 1, y + padding - 5, 6, 6); // NE
        }

        if (widthSizable) {
            g.fillRect(x + padding - 5, y + hh - 3, 5, 6); // W
            g.fillRect(x + width - padding, y + hh - 3, 5, 6); // E
        }

        if (heightSizable) {
            if (widthSizable) g.fillRect(x + padding - 5, y + height - padding - 1, 6, 6); // SW
            g.fillRect(x + hw - 3, y + height - padding, 6, 5); // S

            if (widthSizable) g.fillRect(x + width - padding - 1, y + height - padding - 1, 6, 6); // SE
        }

        // Restores normal painting so later drawing on this Graphics is not XORed.
        g.setPaintMode();
    }

}
