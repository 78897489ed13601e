/*
 * Stacks a title label above a child component in a grid-bag panel, painting the label over a
 * two-color gradient with a one-pixel matte line beneath it. The gradient is built lazily and
 * dropped whenever the label is laid out or gets a new UI, so it follows the current size and
 * theme. Font, colors, antialiasing and gradient direction are reread from TitledPane keys each
 * time the panel's UI is set.
 */
package com.yahoo.sitebuilder;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.PanelUI;

/**
 * Like a TitledBorder, but just paints the label rather than the label -and- border. The
 * implementation puts a label with a gradient background and a bottom border above the child
 * in a panel; colors and fonts come from the UIManager.
 */

public class TitledPane extends JPanel {
    /**
     * Still null while the superclass constructor runs, which is why setUI checks it.
     */
    private AdvancedLabel label;

    public TitledPane(String title, JComponent child) {
        this(title, child, 0);
    }
    
    public TitledPane(String title, JComponent child, int gap) {
        super(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        // The gap becomes the bottom inset of the title only; the child's constraints reset the
        // insets to zero.
        c.insets = new Insets(0, 0, gap, 0);
        
        label = new AdvancedLabel(title) {
            private Paint paint;
            
            @Override
            public void paintComponent(Graphics gc) {
                Graphics2D g = (Graphics2D)gc;
                // Fills the whole label with the gradient before the normal text painting, so the
                // text lands on top of it.
                g.setPaint(getPaint());
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paintComponent(g);
            }
            
            @Override
            public void doLayout() {
                super.doLayout();
                // Clearing the cached paint makes getPaint rebuild the gradient for the new width
                // or height.
                paint = null;
            }
            
            @Override
            public void setUI(LabelUI ui) {
                super.setUI(ui);
                paint = null;
            }
            
            private Paint getPaint() {
                if (paint == null) {
                    // A vertical gradient spans the label's height from top to bottom; otherwise
                    // it spans the label's width from left to right.
                    if (UIManager.getBoolean("TitledPane.gradientVertical")) {
                        paint = new GradientPaint(0, 0, UIManager.getColor("TitledPane.background1"),
                                0, getHeight(), UIManager.getColor("TitledPane.background2"));
                    }
                    else {
                        // the default case is "horizontal"
                        paint = new GradientPaint(0, 0, UIManager.getColor("TitledPane.background1"),
                                getWidth(), 0, UIManager.getColor("TitledPane.background2"));
                    }
                }
                
                return paint;
            }
        };
        add(label, c);
        
        c.insets = new Insets(0, 0, 0, 0);
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        add(child, c);
        // Calls setUI again now that the label exists, because the call made during the superclass
        // constructor saw a null label and skipped the styling.
        updateUI();
    }
    
    @Override
    public void setUI(PanelUI ui) {
        super.setUI(ui);
        if (label != null) {
            label.setAntialiased(UIManager.getBoolean("TitledPane.antialiased"));
            label.setFont(UIManager.getFont("TitledPane.font"));
            
            Color foreground = UIManager.getColor("TitledPane.foreground");
            // Rebuilding from the RGB parts yields a plain opaque Color, dropping any alpha and
            // the UIResource type, so the label treats it as an explicit color rather than a
            // look-and-feel default.
            foreground = new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue());
            label.setForeground(foreground);
            
            label.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("TitledPane.borderColor")),
                    BorderFactory.createEmptyBorder(0, 3, 0, 0)));
        }
        setBackground(UIManager.getColor("window"));
    }
}
