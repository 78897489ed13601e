package com.yahoo.sitebuilder;

/**
 * A component that can be highlighted, for example to show that a drag over it may be dropped
 * there.
 */
public interface Highlightable {

    /**
     * Turns the highlight on or off.
     */
    public void setHighlighted(boolean highlighted);
}
