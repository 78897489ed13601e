package com.yahoo.sitebuilder.event;

import java.util.EventListener;

/**
 * Told when assets are added to or removed from a site.
 */
public interface SiteChangeListener extends EventListener {

    /**
     * Called after the site's assets have changed.
     */
    public void siteChanged(SiteChangeEvent e);
}
