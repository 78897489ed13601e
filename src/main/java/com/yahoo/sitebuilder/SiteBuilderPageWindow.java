package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.elements.ElementContainer;

import java.beans.PropertyChangeListener;

/**
 * Display window of a SiteBuilder application. Supports page viewing
 * window swapping and preview mode support.
 *
 */
public interface SiteBuilderPageWindow extends SiteBuilderWindow {

    /**
     * The name of the activePage property
     */
    String ACTIVE_PAGE_PROPERTY = "activePage";

    /**
     * Adds the given page to this window
     */
    void addPage(Page page, boolean open);

    /**
     * Removes the given page from this window
     */
    void removePage(Page page);

    Page getActivePage();

    /**
     * This is the change reported under ACTIVE_PAGE_PROPERTY.
     */
    void setActivePage(Page page);

    Page[] getOpenPages();

    /**
     * Listeners can tell changes apart by property name, such as ACTIVE_PAGE_PROPERTY.
     */
    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);

    /**
     * Updates the preview pane...
     */
    void updatePreviewPane(int selected);

    void setActiveElementContainer(ElementContainer container);

    ElementContainer getActiveElementContainer();
}
