/*
 * Reset button sized by measuring a fresh ResetButtonElement that holds the button's text. Its
 * measured width serves as both minimum and preferred width, and doLayout takes the height from
 * the same measurement.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.ResetButtonElement;

import java.awt.Dimension;

/**
 * This class defines a reset button on a page.
 *
 */

class HTMLResetButton extends HTMLObject {
    private String value;

    public HTMLResetButton(String name, String value, Attributes attr) {
        super(attr);
        this.setName(name);
        // A null value falls back to the Util.msg text for the browser-default key, so measurement
        // has a label to size.
        this.value = (value != null) ? value : Util.msg("reset.button.browser.default");
    }

    public String getValue() {
        return value;
    }

    protected int computeMinimumWidth() {
        ResetButtonElement e = new ResetButtonElement();
        e.setText(value);
        Dimension d = e.getPreferredSize();
        return d.width;
    }
    
    protected int computePreferredWidth(int availableSpace) {
        return getMinimumWidth();
    }
    
    public void doLayout() {
        ResetButtonElement e = new ResetButtonElement();
        e.setText(value);
        Dimension d = e.getPreferredSize();
        setHeight(d.height);
    }
}
