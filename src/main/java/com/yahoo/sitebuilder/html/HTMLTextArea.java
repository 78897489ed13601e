package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TextAreaElement;

/**
 * Describes a multiline text input field.
 *
 */
class HTMLTextArea extends HTMLObject {

    private String value;
    private int columns;
    private int rows;
    private int groupID;
    private boolean required;
    private String requiredMessage;

    /**
     * @param name The name of the field
     * @param value The text contained within the textarea
     * @param columns The suggested width of the control in characters
     * @param rows The suggested height of the control in lines
     */
    public HTMLTextArea(String name, String value, int columns, int rows, boolean required, String requiredMessage, Attributes attributes) {
        super(attributes);
        this.setName(name);
        this.value = value;
        this.columns = columns;
        this.rows = rows;
        this.required = required;
        this.requiredMessage = requiredMessage;
    }

    /**
     * Get the value of the textarea
     * @return The value
     */
    public String getValue() {
        return this.value;
    }

    public boolean isRequired() {
        return this.required;
    }
    
    public String getRequiredMessage() {
        return this.requiredMessage;
    }
    
    /**
     * Get the number of rows suggested by the user. The row count
     * determines the height of the textarea in character space.
     */
    public int getRowCount() {
        return this.rows;
    }

    /**
     * Get the number of columns suggested by the user. The column count
     * determines the width of the textarea in character space.
     */
    public int getColumnCount() {
        return this.columns;
    }
    
    /**
     * Get the minimum width
     */
    protected int computeMinimumWidth() {
        // A temporary element is measured and its peers are removed in the finally block, even
        // when measuring throws.
        TextAreaElement te = new TextAreaElement();
        try{
            Util.createDummyPeers(te);
            te.setColumnCount(this.getColumnCount());
            return te.getSize().width;
        }finally{
            Util.removeDummyPeers(te);
        }
    }

    /**
     * Get the preferred width
     * @param availableWidth The available width in pixels
     */
    protected int computePreferredWidth(int availableWidth) {
        // The preferred width is the minimum, so availableWidth is ignored and the text area never
        // stretches to fill a column.
        return getMinimumWidth();
    }
    
    /**
     * Resolve the height of the textarea.
     */
    public void doLayout() {
        // The height comes from the row count alone; a fresh element is built on every layout and
        // released in the finally block.
        TextAreaElement te = new TextAreaElement();
        try {
            Util.createDummyPeers(te);
            te.setRowCount(getRowCount());
            this.setHeight(te.getSize().height);
        } finally {
            Util.removeDummyPeers(te);
        }
    }
}
