package com.yahoo.sitebuilder.html;

/**
 * A node of a parsed HTML tree: an element, a run of text, a comment, a script or a run of raw
 * HTML code. HTMLDocument builds the tree and HTMLProcessor walks it.
 */
public interface Node {
    /**
     * Returns the node as HTML, the way it was written in the page, so that a run of nodes can be
     * copied out unchanged (HTMLProcessor captures htmlBefore and htmlAfter code this way).
     */
    String toString();
}
