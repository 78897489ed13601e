package com.yahoo.sitebuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.border.Border;

/**
 * XORLineBorder.java
 * <p>
 * This border is a thin, dashed line border that can optionally be drawn over any
 * component<br>
 * or it can simply paint a xor'd border around the outside of a component.
 */
public class XORLineBorder implements Border {
    public static int DASH_LENGTH = 3;
    public static int DASH_SPACING = 5;
    
    /**
     * When this is false, the border is drawn in plain color rather than XOR mode.
     */
    protected static boolean useXOR = Util.getOS() != 2;

    protected Color color;
    private int thickness;
    protected BasicStroke stroke;
    private Insets insets;
    private int phase;

    protected Component label;
    protected int labelHeight;

    public XORLineBorder(Color color, int thickness) {
        this(color, thickness, null);
    }

    public XORLineBorder(Color color, int thickness, Component label) {
        this.color = color;
        this.thickness = thickness;
        // Insets depend on thickness and the label's height, so thickness must be set before
        // setLabel.
        setLabel(label);

        // default phase very high so we can easily decrement it
        setPhase(DASH_LENGTH + DASH_SPACING-1);

    }
    
    public synchronized void setPhase(int phase) {
    	this.phase = phase;
        stroke = new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
                new float[] {DASH_LENGTH, DASH_SPACING}, phase);
    }

    /** increment the drawing phase - so the effect is that the border appears to 'walk' */
    public void incrementPhase() {
        // The phase cycles 7, 6, ..., 0 and then back to 7, staying within one dash-plus-gap
        // period.
        --phase;
        if (phase < 0)
            phase = DASH_LENGTH + DASH_SPACING - 1;
        setPhase(phase);
    }

    /** @see javax.swing.border.Border#getBorderInsets(java.awt.Component) */
    public Insets getBorderInsets(Component c) {
        // return a copy so callers can't modify our insets
        return (Insets)insets.clone();
    }

    /** @see javax.swing.border.Border#isBorderOpaque() */
    public boolean isBorderOpaque() {
        return false;
    }

    public Component getLabel() {
        return label;
    }

    /**
     * The top inset grows by the label's minimum height. For example, thickness 1 and label height
     * 14 give insets (15, 1, 1, 1).
     */
    public void setLabel(Component label) {
        this.label = label;
        labelHeight = label != null ? label.getMinimumSize().height : 0;
        insets = new Insets(thickness + labelHeight, thickness, thickness, thickness);
    }

    public int getLabelHeight() {
        return labelHeight;
    }

    /** @see javax.swing.border.Border#paintBorder(java.awt.Component, java.awt.Graphics, int, int, int, int) */
    public synchronized void paintBorder(Component c, Graphics gc, int x, int y, int width, int height) {
        // draw the label - if we have one
        if (label != null) {
            // THIS IS KIND OF A HACK - paint the label directly into the border area
            int delta = thickness == 1 ? 1 : 0;
            // A 1px border shifts the label down 1 so it clears the line. The translate is undone
            // afterwards so the rectangle uses the original origin.
            gc.translate(x + thickness, y + delta);
            label.setSize(label.getMinimumSize()); // may not have the width yet
            label.paint(gc);
            gc.translate(-x - thickness, -y - delta);
        }

        // draw a thin dashed rect
        Graphics2D g = (Graphics2D)gc;
        Stroke oldStroke = g.getStroke();

        if (useXOR) {
            // use the special XOR mode
            g.setXORMode(Color.WHITE);
        }
        g.setColor(color);
        g.setStroke(stroke);
        // The stroke is centered on the path, so offsetting by half the thickness keeps the line
        // inside the bounds. The rectangle starts below the label area.
        int halfThickness = thickness / 2;
        g.drawRect(x + halfThickness, y + labelHeight + halfThickness, width - thickness, height - thickness
                - labelHeight);

        // back to normal paint mode
        g.setPaintMode();
        g.setStroke(oldStroke);
    }
}
