package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Abstract superclass for all actions that enable and disable their state
 * or other behavior based on whether a page is active or not.
 */
public abstract class AbstractPageAction extends AbstractAction {

    /**
     * Keys are held weakly, so an action nothing else references can be collected and drop out of
     * the notification loop. The values are unused.
     */
    protected static final WeakHashMap<AbstractPageAction, Object> instances =
        new WeakHashMap<AbstractPageAction, Object>();

    /**
     * One listener is shared by every window. The constructor adds it to a window only if it is
     * not already there, so each window fires it once per change.
     */
    private static PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        public void propertyChange( PropertyChangeEvent e ) {
            if ("activePage".equals(e.getPropertyName())) {
                // first try to look for the source window on the new page
                Page activePage = (Page)e.getNewValue();
                // When the new page is null, the old page is used to find the window, so closing
                // the last page still reaches that window's actions.
                SiteBuilderWindow sourceWindow = (SiteBuilderWindow)SwingUtilities.getAncestorOfClass(
                    SiteBuilderWindow.class, activePage != null ? (Component)activePage : (Component)e.getOldValue());

                // notify all page actions in the same window
                Iterator<AbstractPageAction> i = instances.keySet().iterator();
                while (i.hasNext()) {
                    final AbstractPageAction action = i.next();
                    // Identity check: only actions created for the window that owns the page
                    // react.
                    if (sourceWindow == action.getWindow()) {
                        action.activePageChanged(activePage);
                    }
                }
            }
        }
    }; // end of propertyChangeListener

    /**
     * Create an instance of the page action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public AbstractPageAction( SiteBuilderWindow window, String key ) {
        super( window, key );
        // Only page windows are accepted, because the listener and getWindow depend on
        // SiteBuilderPageWindow.
        if (!(window instanceof SiteBuilderPageWindow)) {
            String message = "window must be a SiteBuilderPageWindow: ";
            if (window == null) {
                message += "null";
            } else {
                message += window.getClass().getName();
            }
            throw new IllegalArgumentException(message);
        }

        // register ourselves with the window
        if (!Arrays.asList(((JFrame)window).getPropertyChangeListeners()).contains(
            propertyChangeListener)) {
            getWindow().addPropertyChangeListener(propertyChangeListener);
        }

        // keep a weak reference in the static list
        instances.put(this, null);

        // set the initial enabled state to match the presence of a page
        Util.invokeAndWait(new Runnable() {
            public void run() {
                // The initial enabled state follows whatever page is active when the action is
                // built.
                activePageChanged(getActivePage());
            }
        });
    }

    /**
     * Enables or disables this action based on whether a page is active.
     * Subclasses may add additional behavior.
     *
     * @param  newPage the new active page, which may be null
     */
    protected void activePageChanged( Page newPage ) {
        setEnabled(newPage != null);
    }

    protected final Page getActivePage() {
        return getWindow().getActivePage();
    }

    protected SiteBuilderPageWindow getWindow() {
        return (SiteBuilderPageWindow)window;
    }
}
