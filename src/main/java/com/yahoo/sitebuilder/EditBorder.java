/*
 * Paints an edit frame around a component: an optional label above the frame, then three
 * rectangles inset by a padding two pixels wider than the parent border's padding, all in the
 * border colour. Labels and strokes come from the parent border.
 */
package com.yahoo.sitebuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class EditBorder extends ResizeBorder {
    private static final Stroke PLAIN_STROKE = new BasicStroke();

    public EditBorder() {
    }

    public EditBorder(Color color) {
        super(color);
    }

    public EditBorder(Color color, Component label) {
        super(color, label);
    }

    public int getPadding(Component c) {
        return super.getPadding(c) + 2;
    }

    public void paintInnerBorder(Component c, Graphics gc, int x, int y, int width, int height) {
        if (label != null) {
            int delta = getBorderInsets(c).left;
            // The translation is undone exactly afterwards, so the rectangles below use the
            // border's own coordinates.
            gc.translate(x + delta, getPadding(c) - 7);
            label.setSize(label.getMinimumSize());
            label.paint(gc);
            gc.translate(-x - delta, -getPadding(c) + 7);
        }

        Graphics2D g = (Graphics2D) gc;
        g.setColor(color);
        // In XOR mode, drawing the same frame again restores the pixels underneath.
        if (ResizeBorder.useXOR)
            g.setXORMode(Color.WHITE);
        int padding = getPadding(c);
        y += labelHeight;
        height -= labelHeight;

        // We draw the padding border as three concentric rectangles, two with
        // the default stroke and one with the border's stroke.
        g.drawRect(x + padding, y + padding, width - padding - padding - 1, height - padding - padding - 1);
        g.drawRect(x + padding + 1, y + padding + 1, width - padding - padding - 3, height - padding - padding - 3);
        g.setStroke(stroke);
        // Grows 7 pixels beyond the first rectangle on each side: with padding p and width 100,
        // the first ends at x+99-p, this one at x+106-p.
        g.drawRect(x + padding - 7, y + padding - 7, width - padding - padding + 13, height - padding - padding + 13);

        // Resets the stroke on the shared Graphics for later painting.
        g.setStroke(PLAIN_STROKE);
    }
}
