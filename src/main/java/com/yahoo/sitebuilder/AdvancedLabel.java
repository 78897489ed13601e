package com.yahoo.sitebuilder;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JLabel;

/**
 * JLabel that takes mnemonic markers out of its text and can paint that text with antialiasing.
 */
public class AdvancedLabel extends JLabel {
    /*
     * antialiased Whether the label's text should be rendered with
     * antialiasing.
     */
    private boolean antialiased;

    public AdvancedLabel() {
        this(null);
    }

    public AdvancedLabel(String text) {
        // JLabel's constructor calls setText, so text passed here also goes through the mnemonic
        // parsing in the override below.
        super(text);
    }

    public AdvancedLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    /**
     * Modifies the current {@code JLabel.text} property and parses any
     * specilized mnemonic syntax tokens in the given {@code text}.
     */
    public void setText(String text) {
        if (text != null) {
            // The text, mnemonic and mnemonic index all come from one parse, so the underline
            // index matches the stripped text.
            LabelInfo labelInfo = LabelInfo.parse(text);
            super.setText(labelInfo.getText());
            setDisplayedMnemonic(labelInfo.getMnemonic());
            setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());
        } else
            super.setText(null);
    }

    /**
     * Returns a flag indicating whether this label's text will be rendered with
     * antialiasing.
     *
     * @return whether label text is antialiased
     */
    public boolean isAntialiased() {
        return antialiased;
    }

    /**
     * Sets a flag indicating whether this label's text will be rendered with
     * antialiasing.
     *
     * @param antialiased
     *            whether label text is antialiased
     */
    public void setAntialiased(boolean antialiased) {
        this.antialiased = antialiased;
    }

    /*
     * A label which renders animated icon must return true from this method,
     * otherwise the icon's animation can cease (depending on the
     * ImageIcon.paintIcon() implementation).
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Repaints on every image update. Returning true keeps further frames arriving.
        repaint();
        return true;
    }

    /*
     * Enables antialiasing when requested.
     */
    public void paintComponent(Graphics gc) {
        Graphics2D g = (Graphics2D) gc;
        // The flag is read on each paint, and setAntialiased does not repaint, so a change shows
        // on the next paint.
        if (antialiased) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        super.paintComponent(g);
    }
}
