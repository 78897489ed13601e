package com.yahoo.sitebuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that shows a colour swatch. Clicking it opens a colour chooser; the chosen colour
 * becomes the button's colour. Every change of colour replaces the swatch icon, so listeners see
 * an "icon" property change, and also fires a "color" property change with the old and new
 * colours. A null colour is shown as an empty, crossed swatch.
 */
public class ColorButton extends JButton {
    /**
     * Name of the property change fired when the colour changes.
     */
    public static final String COLOR_PROPERTY = "color";

    private static final int SWATCH_WIDTH = 24;
    private static final int SWATCH_HEIGHT = 12;

    private Color color;
    private String title;

    /**
     * @param color the colour shown at first, may be null
     */
    public ColorButton(Color color) {
        setColor(color);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showColorChooser();
            }
        });
    }

    public Color getColor() {
        return color;
    }

    /**
     * Shows the given colour in the swatch.
     */
    public void setColor(Color color) {
        Color old = this.color;
        this.color = color;
        setIcon(new SwatchIcon(color));
        firePropertyChange(COLOR_PROPERTY, old, color);
    }

    /**
     * Sets the title of the colour chooser dialog.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Opens the colour chooser on the current colour; a chosen colour replaces it, and
     * cancelling leaves it unchanged. Subclasses override this to react once the chooser closes.
     */
    public void showColorChooser() {
        Color chosen = Util.showColorChooser(this, title == null ? "" : title, color);
        if (chosen != null) {
            setColor(chosen);
        }
    }

    /**
     * A filled rectangle in the colour with a dark outline, greyed when the button is disabled.
     */
    private static class SwatchIcon implements Icon {
        private Color color;

        SwatchIcon(Color color) {
            this.color = color;
        }

        public int getIconWidth() {
            return SWATCH_WIDTH;
        }

        public int getIconHeight() {
            return SWATCH_HEIGHT;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            boolean enabled = c == null || c.isEnabled();
            if (color != null) {
                g.setColor(enabled ? color : blend(color, Color.LIGHT_GRAY));
                g.fillRect(x, y, SWATCH_WIDTH, SWATCH_HEIGHT);
            } else {
                g.setColor(Color.GRAY);
                g.drawLine(x, y + SWATCH_HEIGHT - 1, x + SWATCH_WIDTH - 1, y);
            }
            g.setColor(enabled ? Color.DARK_GRAY : Color.GRAY);
            g.drawRect(x, y, SWATCH_WIDTH - 1, SWATCH_HEIGHT - 1);
        }

        private static Color blend(Color a, Color b) {
            return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2,
                (a.getBlue() + b.getBlue()) / 2);
        }
    }
}
