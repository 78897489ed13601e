package com.yahoo.sitebuilder;

/**
 * A link target given as a fixed string, such as an http or mailto URL, a store tag or any other
 * address the user typed. Its link text is the same whatever the publish context.
 */
public class StaticHREF implements HREF {
    private String url;

    /**
     * @param url the link text, written out unchanged
     */
    public StaticHREF(String url) {
        if (url == null)
            throw new NullPointerException("url");
        this.url = url;
    }

    /**
     * Returns the string given to the constructor; the context is ignored.
     */
    public String getLinkString(PublishContext context) {
        return url;
    }

    /**
     * Two static HREFs are equal when they hold the same string.
     */
    public boolean equals(Object object) {
        return object != null && object.getClass() == getClass()
            && ((StaticHREF) object).url.equals(url);
    }

    public int hashCode() {
        return url.hashCode();
    }

    public String toString() {
        return url;
    }

    public Object clone() {
        try {
            // The only field is an immutable String, so a shallow copy is a full copy.
            return super.clone();
        } catch (CloneNotSupportedException exc) {
            throw new Error(exc);
        }
    }
}
