package com.yahoo.sitebuilder;

/**
 * The target of a link. An HREF knows how to write itself as the link text of a page, which may
 * depend on where that page is published.
 * <p>
 * HREFs are cloneable: implementations copy themselves with <code>super.clone()</code>.
 */
public interface HREF extends Cloneable {

    /**
     * Returns the link text for this target.
     *
     * @param context the publish context of the page holding the link, or null for the
     *                target's absolute or raw form (used for display and editing)
     * @return the link text, or null if it cannot be worked out
     */
    public String getLinkString(PublishContext context);
}
