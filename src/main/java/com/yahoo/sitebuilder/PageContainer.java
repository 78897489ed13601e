package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.beans.PropertyChangeListener;

/**
 * A view that holds pages and fires ACTIVE_PAGE_PROPERTY when the active page changes.
 */
public interface PageContainer {
    public static final String ACTIVE_PAGE_PROPERTY = "activePage";

    /**
     * Returns whether the page was added. A page already in another container is expected to move
     * out of it.
     */
    public boolean addPage(Site site, Page page, boolean activate);

    public void addPage(Page page, boolean activate);

    public void removePage(Page page);

    /**
     * Puts newComponent where oldComponent was shown.
     */
    public void replacePage(Page oldComponent, Page newComponent);

    public Page[] getPages();

    public Page getActivePage();

    public void setActivePage(Page page);

    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);

    public Component getMenuBarAccessory();

    /**
     * Returns <code>false</code> if this mode of presentation blocks the user from
     * dragging and dropping assets from one page to another.
     * 
     * @return <code>false</code> if this mode of presentation blocks the user from
     * dragging and dropping assets from one page to another.
     */
    public boolean supportsInterPageDragAndDrop();
}
