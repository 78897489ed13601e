package com.yahoo.sitebuilder.html;

import java.util.Properties;

/**
 * A navbar placeholder, read from a navbarPlaceholder marker. Its properties hold the placeholder's
 * settings (default images, spacing, font and the like).
 */
class HTMLNavbarPlaceholder extends HTMLObject {
    private Properties properties;
    private int width, height;

    /**
     * @param properties The properties written in the marker, kept without copying
     * @param width The width in pixels
     * @param height The height in pixels
     * @param attributes The attributes in force at the marker
     */
    public HTMLNavbarPlaceholder(Properties properties, int width, int height, Attributes attributes) {
        super(attributes);
        this.properties = properties;
        this.width = width;
        this.height = height;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * The width is fixed, so the available space is ignored. A table cell holding only this
     * object stretches it to the cell's size.
     */
    protected int computeMinimumWidth() {
        return width;
    }

    protected int computePreferredWidth(int availableSpace) {
        return getMinimumWidth();
    }

    public void doLayout() {
        setHeight(height);
    }
}
