package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Site;

/**
 * A thread that is associated with a site.
 */
public class SiteThread extends Thread
{
    /**
     * The site that the thread is associated with.
     */
    private Site site;

    /**
     * Constructor.
     *
     * @param site Site associated with the thread.
     */
    public SiteThread(Site site)
    {
        this.site = site;

        // Every constructor registers the thread with Site, even if it is never started.
        Site.registerSiteThread(this);
    } // SiteThread

    /**
     * Constructor.
     *
     * @param site Site associated with the thread.
     * @param name Thread name.
     */
    public SiteThread(Site site, String name)
    {
        super(name);

        this.site = site;

        Site.registerSiteThread(this);
    } // SiteThread

    /**
     * Constructor.
     *
     * @param site Site associated with the thread.
     * @param group Thread group.
     * @param runnable Runnable object.
     */
    public SiteThread(Site site, ThreadGroup group, Runnable runnable)
    {
        super(group, runnable);

        this.site = site;

        Site.registerSiteThread(this);
    } // SiteThread

    /**
     * Constructor.
     *
     * @param site Site associated with the thread.
     * @param group Thread group.
     * @param name Thread name.
     */
    public SiteThread(Site site, ThreadGroup group, String name)
    {
        super(group, name);

        this.site = site;

        Site.registerSiteThread(this);
    } // SiteThread

    /**
     * Gets whether this thread is not running anymore.
     *
     * @return True if the thread has terminated.
     */
    public boolean terminated()
    {
        // A thread that was created but not yet started is not terminated. Only the TERMINATED
        // state gives true.
        return getState().equals(State.TERMINATED);
    } // terminated

    /**
     * Gets the site the thread is associated with.
     *
     * @return Site.
     */
    public Site getSite()
    {
        return site;
    } // getSite

} // SiteThread
