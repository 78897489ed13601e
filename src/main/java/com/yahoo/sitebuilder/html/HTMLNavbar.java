package com.yahoo.sitebuilder.html;

import java.util.Properties;

/**
 * A navigation bar, read from a navbar marker. Its properties name the navbar asset ("name" and
 * "assetID").
 */
class HTMLNavbar extends HTMLObject {
    private Properties properties;
    private int width, height;

    /**
     * @param properties The properties written in the marker, kept without copying
     * @param width The width in pixels
     * @param height The height in pixels
     * @param attributes The attributes in force at the marker
     */
    public HTMLNavbar(Properties properties, int width, int height, Attributes attributes) {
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
