package com.yahoo.sitebuilder.html;

/**
 * A SCRIPT or STYLE block. Its contents are not HTML, so the block is kept whole, from the start
 * tag to the end tag, and never parsed.
 */
public class ScriptNode extends AbstractNode {
    private String html;

    /**
     * @param html The block as it appears in the page, start and end tags included
     */
    ScriptNode(String html) {
        this.html = html;
    }

    public String toString() {
        return html;
    }
}
