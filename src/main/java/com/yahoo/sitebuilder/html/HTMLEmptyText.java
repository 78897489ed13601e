package com.yahoo.sitebuilder.html;

import java.awt.Insets;

/**
 * The text of a table cell whose text was empty when the page was written (the program writes a
 * non-breaking space followed by an emptyText marker for it). It holds no text but still counts
 * as text, so the cell is imported as a text cell with empty text.
 */
class HTMLEmptyText extends HTMLText {

    /**
     * @param margin The margin around the text, copied
     * @param attributes The attributes of the text
     */
    public HTMLEmptyText(Insets margin, Attributes attributes) {
        super(margin, attributes);
    }

    /**
     * Never empty, so that HTMLContainer.add keeps it although it holds no text.
     */
    public boolean isEmpty() {
        return false;
    }
}
