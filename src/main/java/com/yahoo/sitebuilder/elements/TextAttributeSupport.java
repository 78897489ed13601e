package com.yahoo.sitebuilder.elements;

import java.awt.Color;

/**
 * An element whose text can be formatted by the text toolbar: bold, italic, underline, font
 * family, size and colour. The formatting actions cast an element to this interface once its
 * {@link Element#supportsTextAttributes()} returns true.
 */
public interface TextAttributeSupport {
    /**
     * Returns true if the text is bold.
     */
    boolean isBold();

    /**
     * Makes the text bold or plain.
     */
    void setBold(boolean bold);

    /**
     * Returns true if the text is italic.
     */
    boolean isItalic();

    /**
     * Makes the text italic or upright.
     */
    void setItalic(boolean italic);

    /**
     * Returns true if the text is underlined.
     */
    boolean isUnderline();

    /**
     * Underlines the text or removes the underline.
     */
    void setUnderline(boolean underline);

    /**
     * Returns the font family name of the text.
     */
    String getFontFamily();

    /**
     * Sets the font family name of the text.
     */
    void setFontFamily(String fontFamily);

    /**
     * Returns the font size of the text, in points.
     */
    int getFontSize();

    /**
     * Sets the font size of the text, in points.
     */
    void setFontSize(int fontSize);

    /**
     * Returns the colour of the text.
     */
    Color getFontColor();

    /**
     * Sets the colour of the text.
     */
    void setFontColor(Color fontColor);

    /**
     * Returns true if the text has a background colour of its own.
     */
    boolean hasBackground();
}
