package com.yahoo.sitebuilder.actions.navbar;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.AbstractPageAction;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Action enabled only while its own page window has an active page and the application frame also
 * has one. All instances share one static listener and are tracked in a weak map, so discarded
 * actions need no explicit removal.
 */
public abstract class AbstractHTMLPageAction extends AbstractPageAction {
    /**
     * Keep weak refs to all instances of this class so we can update them when
     * the active page changes.
     */
    protected static final WeakHashMap<AbstractHTMLPageAction, Object> instances =
            new WeakHashMap<AbstractHTMLPageAction, Object>();

    /**
     * Single instance of listener that listens to changes of the active page.
     */
    private static PropertyChangeListener propertyChangeListener
            = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    // Page windows and the application frame both fire "activePage" to this
                    // listener, so the handler first works out which kind of window sent the
                    // event.
                    if ("activePage".equals(e.getPropertyName())) {
                        Page activePage = (Page) e.getNewValue();
                        // When the new active page is null, the old page is used to find the
                        // source window, since a null component has no ancestor to look up.
                        SiteBuilderWindow sourceWindow = (SiteBuilderWindow) SwingUtilities.getAncestorOfClass(
                                SiteBuilderWindow.class, activePage != null ? activePage : (Component) e.getOldValue());
                        Page htmlPage = null;
                        Iterator<AbstractHTMLPageAction> i = instances.keySet().iterator();
                        while (i.hasNext()) {
                            AbstractHTMLPageAction action = i.next();
                            // If the application frame fired the event, its new page is the HTML
                            // page and each action reads its own window's active page. Otherwise
                            // the event's new page is passed to the actions of the window that
                            // fired it, and the HTML page is the frame's current one.
                            if (sourceWindow instanceof ApplicationFrame) {
                                htmlPage = (Page) e.getNewValue();
                                activePage = action.getWindow().getActivePage();
                            } else {
                                if (e.getSource() != action.getWindow()) {
                                    continue;
                                }
                                htmlPage = ApplicationFrame.getInstance().getActivePage();
                            }
                            action.activePageChanged(activePage, htmlPage);
                        }
                    }
                }
            };

    /**
     * Constructor records reference to created instance in a static hash table,
     * attaches itself to the application frame, and attaches the property change
     * listener.
     *
     * @param window
     * @param key
     */
    public AbstractHTMLPageAction(SiteBuilderWindow window, String key) {

        super(window, key);

        // This type of action must be associated with a page window.

        if (!(window instanceof SiteBuilderPageWindow)) {
            throw new IllegalArgumentException("window must be a SiteBuilderPageWindow");
        }

        // Register the same single static listener on page window.

        if (!Arrays.asList(((JFrame) window).getPropertyChangeListeners()).contains(propertyChangeListener)) {
            // The contains check keeps the shared listener registered at most once per window;
            // duplicates would notify every action several times per event.
            getWindow().addPropertyChangeListener(propertyChangeListener);
        }

        // Add the listener to the application frame.

        if (!Arrays.asList(ApplicationFrame.getInstance().getPropertyChangeListeners()).contains(propertyChangeListener)) {
            ApplicationFrame.getInstance().addPropertyChangeListener(propertyChangeListener);
        }

        // Weak key with an unused value. The instance stays listed only while something else still
        // refers to it.
        instances.put(this, null);

        // Sets the initial enabled state from the current pages, so a new action is not left
        // enabled by default until the next page change.
        Util.invokeAndWait(new Runnable() {
            public void run() {
                activePageChanged(getActivePage(),
                        ApplicationFrame.getInstance().getActivePage());
            }
        });
    }

    /**
     * Enable me only if both the active page and the HTML page are set.
     */
    protected void activePageChanged(Page newPage, Page htmlPage) {

        if (newPage != null && htmlPage != null) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    /**
     * Single-page notifications from the base class are ignored; enabled state follows only the
     * two-page version.
     */
    @Override
    protected void activePageChanged(Page newPage) {}
}
