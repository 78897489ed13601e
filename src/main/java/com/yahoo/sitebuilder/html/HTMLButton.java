/*
 * Represents a form button sized by building a throwaway ButtonElement with the same text and
 * taking its preferred size; that width serves as both minimum and preferred width.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.ButtonElement;

/**
 * HTMLButton represents a form button.
 */
class HTMLButton extends HTMLObject {
    private String value;
    private String onClick;

    public HTMLButton(String name, String value, String onClick, Attributes attributes) {
        super(attributes);
        setName(name);
        // A null value falls back to a localized default label, so the button always has text to
        // measure.
        this.value = value!=null ? value : Util.msg("button.browser.default");
        this.onClick = onClick;
    }

    public String getValue() {
        return this.value;
    }

    public String getOnClick() {
        return this.onClick;
    }

    protected int computeMinimumWidth() {
        ButtonElement e = new ButtonElement();
        e.setText(this.value);
        return e.getPreferredSize().width;
    }

    protected int computePreferredWidth(int available) {
        return getMinimumWidth();
    }

    /**
     * A fresh ButtonElement is measured here, and the height comes from the same preferred size
     * used for the width.
     */
    public void doLayout() {
        ButtonElement e = new ButtonElement();
        e.setText(this.value);
        setHeight(e.getPreferredSize().height);
    }
}
