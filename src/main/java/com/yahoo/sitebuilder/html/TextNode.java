package com.yahoo.sitebuilder.html;

/**
 * A run of text between two tags.
 */
public class TextNode extends AbstractNode {
    private String source;
    private String text;

    /**
     * @param source The text as it appears in the page, with its character references
     */
    TextNode(String source) {
        this.source = source;
        this.text = HTMLDocument.decode(source, true);
    }

    /**
     * Returns the text as HTML ready to be appended to other HTML. Character references are
     * replaced by the characters they stand for ("&amp;eacute;" gives U+00E9 and "&amp;nbsp;"
     * gives U+00A0), except those for '&lt;', '&gt;', '&amp;' and '"', which stay as written. A
     * '&lt;' that starts no tag becomes "&amp;lt;". Unknown references are left alone.
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the text exactly as it was read.
     */
    public String toString() {
        return source;
    }
}
