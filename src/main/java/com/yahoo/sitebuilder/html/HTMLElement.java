package com.yahoo.sitebuilder.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An HTML element of a parsed page: a tag name, its attributes and the nodes between its start
 * and end tags.
 */
public class HTMLElement implements Node {
    private String name;
    private Map<String, String> attributes;
    private String startTag;
    private String endTag = "";
    private boolean emptyTag;
    private List<Node> children = new ArrayList<Node>();

    /**
     * @param name The tag name, upper case and interned
     * @param attributes The attributes, keyed by upper-case name, with decoded values
     * @param startTag The start tag as written in the page
     * @param emptyTag true if the element has no contents and no end tag
     */
    HTMLElement(String name, Map<String, String> attributes, String startTag, boolean emptyTag) {
        this.name = name;
        this.attributes = attributes;
        this.startTag = startTag;
        this.emptyTag = emptyTag;
    }

    /**
     * Returns the tag name in upper case and interned, so it may be compared with ==. An end tag
     * that closes no open element (such as "&lt;/b&gt;", since B, I, U and LI never hold
     * children) is an element of its own whose name starts with '/', for example "/B".
     */
    public String getName() {
        return name;
    }

    /**
     * Looks the attribute up whatever the case of the name. Character references in the value are
     * decoded. An attribute written without a value, such as SELECTED, has its own name in lower
     * case as value ("selected"). Returns null if the attribute is absent.
     */
    public String getAttribute(String name) {
        return attributes.get(name.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Returns the element's attributes in the order they were written, keyed by upper-case name.
     * When a name is repeated, the first value is kept.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return children.get(index);
    }

    /**
     * Returns the start tag exactly as written in the page, or an empty string when the page had
     * none (the document itself, or a table row the parser supplied).
     */
    public String getStartTag() {
        return startTag;
    }

    /**
     * Returns the end tag exactly as written in the page, or an empty string when the page left
     * the element to be closed by a later tag or by the end of the page.
     */
    public String getEndTag() {
        return endTag;
    }

    /**
     * True for an element that cannot hold anything: BR, IMG, INPUT and the other void elements,
     * B, I, U, LI and the like (whose end tags are separate elements), end tags that closed
     * nothing, declarations, and tags written as "&lt;x/&gt;".
     */
    public boolean isEmptyTag() {
        return emptyTag;
    }

    void addChild(Node child) {
        children.add(child);
    }

    void setEndTag(String endTag) {
        this.endTag = endTag;
    }

    /**
     * Returns the start tag, the contents and the end tag, as written in the page.
     */
    public String toString() {
        StringBuffer result = new StringBuffer(startTag);
        for (int i = 0; i < children.size(); i++) {
            result.append(children.get(i));
        }
        result.append(endTag);
        return result.toString();
    }
}
