package com.yahoo.sitebuilder.event;

import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.Site;

import java.util.Arrays;
import java.util.EventObject;

/**
 * This object represents a change to a Site.
 */
public class SiteChangeEvent extends EventObject {

    /**
     * This is the assets which were added.
     */
    private Asset[] added;

    /**
     * This is the assets which were removed.
     */
    private Asset[] removed;

    /**
     * Constructor SiteChangeEvent creates a new SiteChangeEvent instance.
     *
     * @param source the site that this event applies to.
     * @param added the assets which have been added.
     * @param removed the assets which have been removed.
     */
    public SiteChangeEvent(Site source, Asset[] added, Asset[] removed) {
        super(source);

        // Arrays are kept by reference, not copied, so later changes by the caller show through
        // the getters. Null means no assets.
        this.added = added;
        this.removed = removed;
    }

    /**
     * Method getSite returns the site that this event applies to.
     *
     * @return the site that this event applies to.
     */
    public Site getSite() {
        // This cast holds because the constructor accepts only a Site as the source.
        return (Site) getSource();
    }

    /**
     * Method getAdded returns the assets which have been added (or null if no
     * assets have been added).
     *
     * @return the assets which have been added (or null if no assets have been
     *     added).
     */
    public Asset[] getAdded() {
        return added;
    }

    /**
     * Method getRemoved returns the assets which have been removed (or null if
     * no assets have been removed).
     *
     * @return the assets which have been removed.
     */
    public Asset[] getRemoved() {
        return removed;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // A null array prints as {}, while an empty array prints as [], so the two stay
        // distinguishable.
        return getClass().getName() +"[" +
            "added=" +
                (added != null ?
                        Arrays.asList(added).toString() : "{}") +", " +
            "removed=" +
                (removed != null ?
                        Arrays.asList(removed).toString() : "{}") +
            "]";
    }
}
