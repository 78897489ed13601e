package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Site;

/**
 * An interface for objects that are run in a thread.
 */
public interface SiteRunnable extends Runnable
{
    /**
     * Set the site associated with the runnable.
     *
     * @param site The site.
     */
    public void setSite(Site site);

    /**
     * Return the site associated with the runnable.
     *
     * @return The site.
     */
    public Site getSite();
}
