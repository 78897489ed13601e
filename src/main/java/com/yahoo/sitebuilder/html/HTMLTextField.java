/*
 * Models a single-line text input in the page layout, holding its name, initial value, column
 * count and required-field settings. It sizes itself by measuring a throwaway TextFieldElement:
 * its width from the column count, and its height from an element left at default settings.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TextFieldElement;

class HTMLTextField extends HTMLObject {
    private String value;

    private int size;

    private int groupID;

    private boolean required;

    private String requiredMessage;

    public HTMLTextField(String name, String value, int size, boolean required,
            String requiredMessage, Attributes attributes) {
        super(attributes);
        setName(name);
        this.value = value;
        this.size = size;
        this.required = required;
        this.requiredMessage = requiredMessage;
    }

    public String getValue() {
        return value;
    }

    public boolean isRequired() {
        return required;
    }

    public String getRequiredMessage() {
        return requiredMessage;
    }

    @Override
    protected int computeMinimumWidth() {
        // A temporary element is built on each call. The finally block removes its dummy peers
        // even when sizing throws, so no peer outlives the measurement.
        TextFieldElement dummy = new TextFieldElement();
        try {
            Util.createDummyPeers(dummy);
            dummy.setColumnCount(size);
            return dummy.getSize().width;
        } finally {
            Util.removeDummyPeers(dummy);
        }
    }

    public int getColumnCount() {
        return size;
    }

    @Override
    protected int computePreferredWidth(int width) {
        // The offered width is ignored and the minimum is returned, so the field never stretches
        // with the space around it.
        return getMinimumWidth();
    }

    @Override
    public void doLayout() {
        TextFieldElement dummy = new TextFieldElement();
        try {
            Util.createDummyPeers(dummy);
            setHeight(dummy.getSize().height);
        } finally {
            Util.removeDummyPeers(dummy);
        }
    }
}
