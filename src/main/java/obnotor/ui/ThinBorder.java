package obnotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * One-pixel bevel drawn in shades of a base colour: raised has the light edge at the top left,
 * lowered has the dark edge there.
 */
public class ThinBorder implements Border
{
    Color color_;
    boolean raised_;

    /**
     * @param color base colour; null uses the background of the component painted
     * @param raised true for a raised edge, false for a lowered one
     */
    public ThinBorder(Color color, boolean raised)
    {
        color_ = color;
        raised_ = raised;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Color base = color_ != null ? color_ : c.getBackground();
        Color light = base.brighter();
        Color dark = base.darker();
        Color old = g.getColor();
        g.setColor(raised_ ? light : dark);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        g.setColor(raised_ ? dark : light);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.setColor(old);
    }

    public Insets getBorderInsets(Component c)
    {
        return new Insets(1, 1, 1, 1);
    }

    public boolean isBorderOpaque()
    {
        return true;
    }
}
