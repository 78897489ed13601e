package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Site;

/**
 * A SiteRunnable that keeps the site it is given; subclasses implement only run() and read the
 * site with getSite().
 */
public abstract class AbstractSiteRunnable implements SiteRunnable {
    private Site site;

    public void setSite(Site site) {
        this.site = site;
    }

    public Site getSite() {
        return site;
    }
}
