package com.yahoo.sitebuilder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;

/**
 * Implements the element label.
 */
public class ElementLabel extends AdvancedLabel {
    /**
     * Constructs an element label with specified text.
     *
     * @param label a String specifying the text to display in this label
     */
    public ElementLabel(String label) {
        // The text is padded with one space on each side so it does not touch the line border.
        super(" " + label + " ");
        setFont(new Font("SanSerif", Font.PLAIN, 9));
        setForeground(Color.WHITE);
        setBackground(new Color(150, 150, 170, 128));
        setBorder(BorderFactory.createLineBorder(new Color(128, 128, 150)));
        setAntialiased(true);
    }

    /**
     * Paints this component.
     */
    public void paintComponent(Graphics g) {
        // The translucent background is filled here before the superclass draws the text on top of
        // it.
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
    }

    /**
     * Returns the minimum size of this label.
     */
    public Dimension getMinimumSize() {
        Dimension result = super.getMinimumSize();
        result.height -= 2; // trim the extra space below the text
        return result;
    }
    
    /**
     * Returns the preferred size of this label.
     */
    public Dimension getPreferredSize() {
        // The preferred size equals the trimmed minimum size, so layouts also use the reduced
        // height.
        return getMinimumSize();
    }
}
