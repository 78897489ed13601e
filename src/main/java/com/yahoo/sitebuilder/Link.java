package com.yahoo.sitebuilder;

/**
 * Simple class containing link parts: an HREF and an optional HTML target.
 */
public class Link implements Cloneable {

    private HREF href;
    private String target;

    /** 
     * Constructs a <code>Link</code> with specified <code>HREF</code>
     * and default target.
     * 
     * @param href the <code>HREF</code> to link to
     */
    public Link(HREF href) {
        this(href, null);
    }

    /** 
     * Constructs a <code>Link</code> with specified <code>HREF</code>
     * and explicit target.
     * 
     * @param href the <code>HREF</code> to link to
     * @param target the HTML target
     */
    public Link(HREF href, String target) {
        // A Link never holds a null HREF, so callers of getHREF need no null check.
        if (href == null)
            throw new NullPointerException();

        this.href = href;
        this.target = target;
    }

    public HREF getHREF() {
        return href;
    }

    /** 
     * Returns the HTML target for this link, or null for default behavior.
     * 
     * @return the HTML target
     */
    public String getTarget() {
        return target;
    }

    public Object clone() {
        try {
            // This is a shallow copy, and the clone shares the same HREF object. It cannot fail,
            // since this class implements Cloneable.
            return super.clone();
        } catch (CloneNotSupportedException ccse) {
            throw new InternalError(ccse.toString());
        }
    }
}
