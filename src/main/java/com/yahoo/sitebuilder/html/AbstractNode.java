package com.yahoo.sitebuilder.html;

/**
 * Base class of the leaf nodes of a parsed HTML tree. A leaf has no children; it is only its own
 * HTML, which every subclass returns from toString().
 */
public abstract class AbstractNode implements Node {
    public abstract String toString();
}
