/*
 * Represents a plug-in embed whose size is fixed by the caller: the given width serves as both
 * minimum and preferred width, and layout sets the given height. The constructor copies the
 * background color and alignments from the Attributes at creation time, so later opens and closes
 * on that Attributes do not affect this object.
 */
package com.yahoo.sitebuilder.html;

import java.awt.Color;
import java.util.Map;

/**
 * HTMLAddOn represents a plug-in embed.
 */
class HTMLAddOn extends HTMLObject {
    private Map<String, String> properties;
    private int width, height;
    private Color backgroundColor;
    private int horizontalAlignment, verticalAlignment;
    
    public HTMLAddOn(Map<String, String> properties, int width, int height, Attributes attributes) {
        super(attributes);
        // The "element.name" entry is removed from the caller's map itself and becomes the
        // object's name, so it no longer appears among the embed's properties.
        String propertiesName  = properties.get("element.name");    
        if (propertiesName!=null) {
            properties.remove("element.name");
            setName(propertiesName);

        }
        this.backgroundColor = attributes.getBackgroundColor();
        this.horizontalAlignment = attributes.getHorizontalAlignment();
        this.verticalAlignment = attributes.getVerticalAlignment();
        // The map is stored, not copied, so getProperties returns that same instance.
        this.properties = properties;
        this.width = width;
        this.height = height;
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }

	protected int computeMinimumWidth() {
        return this.width;
	}

	protected int computePreferredWidth(int available) {
        return getMinimumWidth();
	}
	
	public int getHorizontalAlignment() {
	    return this.horizontalAlignment;
	}

	public int getVerticalAlignment() {
	    return this.verticalAlignment;
	}

	public Color getBackgroundColor() {
	    return this.backgroundColor;
	}
	
	public void doLayout() {
        setHeight(this.height);
	}
}
