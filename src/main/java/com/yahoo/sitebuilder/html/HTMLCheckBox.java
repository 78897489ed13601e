/*
 * Represents a form check box with a fixed 24 by 24 footprint, whatever width is available.
 */
package com.yahoo.sitebuilder.html;

/**
 * HTMLCheckBox represents a form check box.
 */
class HTMLCheckBox extends HTMLObject {
    private boolean checked;

    public HTMLCheckBox(String name, boolean checked, Attributes attributes) {
        super(attributes);
        setName(name);
        this.checked = checked;
    }

    public boolean isChecked() {
        return this.checked;
    }

    protected int computeMinimumWidth() {
        return 24;
    }

    protected int computePreferredWidth(int available) {
        return getMinimumWidth();
    }

    public void doLayout() {
        setHeight(24);
    }
}
