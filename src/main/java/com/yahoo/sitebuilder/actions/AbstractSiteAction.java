/*
 * Ties an action's enabled state to whether a site is active, reading the current site once at
 * construction and then following the static activeSite property on Site.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.site.Site;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class AbstractSiteAction extends AbstractAction {

    public AbstractSiteAction( SiteBuilderWindow window, String key ) {
        super(window, key);
        // Sets the initial state before registering, since the listener reacts only to later
        // changes.
        activeSiteChanged(Site.getActiveSite());
        Site.addPropertyChangeListener("activeSite", new PropertyChangeListener() {
            public void propertyChange( PropertyChangeEvent e ) {
                activeSiteChanged((Site)e.getNewValue());
            }
        });
    }

    protected void activeSiteChanged( Site newSite ) {
        setEnabled(newSite != null);
    }
}
