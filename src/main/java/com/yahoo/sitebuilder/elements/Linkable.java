package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.Link;

/**
 * An element whose content can carry a hyperlink (a picture, a store tag). The link actions and
 * the link undo edit read and replace the link through this interface.
 */
public interface Linkable {
    /**
     * Returns the link of this element, or null if it has none.
     */
    Link getLink();

    /**
     * Sets the link of this element; null removes it.
     */
    void setLink(Link link);
}
