package com.yahoo.sitebuilder.html;

/**
 * An HTML comment. Comments of the form &lt;!--$...$--&gt; or &lt;!--#...#--&gt; carry the
 * instructions that the program writes into its pages.
 */
public class Comment extends AbstractNode {
    private String contents;

    /**
     * @param contents Everything between "&lt;!--" and "--&gt;"
     */
    Comment(String contents) {
        this.contents = contents;
    }

    /**
     * Returns everything between "&lt;!--" and "--&gt;", untrimmed, so an instruction comment
     * starts and ends with its '$' or '#' marker.
     */
    public String getContents() {
        return contents;
    }

    public String toString() {
        return "<!--" + contents + "-->";
    }
}
