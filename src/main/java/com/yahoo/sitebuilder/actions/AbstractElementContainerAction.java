package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.ElementContainer;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Base class for SiteBuilder actions that operate on element containers.
 */
public abstract class AbstractElementContainerAction extends AbstractAction {

    // --- CLASS MEMBERS ---

    /** Weakly keeps references to all instances of this action type. */
    protected final static WeakHashMap<AbstractElementContainerAction, Object> instances = new WeakHashMap();

    /**
     * Calls the {@link #activeElementContainerChanged} callback method
     * on all instances of this action type when the active element container
     * changes on the window associated with the event.
     */
    private static PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {

        // A single static listener serves every instance. The constructor adds it to each window
        // at most once, and it calls back only the actions belonging to the window where the
        // change happened.
        public void propertyChange(PropertyChangeEvent e) {
            if ("activeElementContainer".equals(e.getPropertyName())) { //NOI18N
                ElementContainer activeElementContainer = (ElementContainer) e.getNewValue();

                // Find the source window. If the new active element container
                // is null, use the old value to find it instead.

                SiteBuilderWindow sourceWindow = (SiteBuilderWindow) SwingUtilities.getAncestorOfClass(
                    SiteBuilderWindow.class, activeElementContainer != null ? (Component) activeElementContainer : (Component) e.getOldValue());

                // Fire callback on all registered action instances
                Iterator<AbstractElementContainerAction> i = instances.keySet().iterator();
                while (i.hasNext()) {
                    AbstractElementContainerAction action = i.next();
                    // Identity comparison keeps actions of other open windows from reacting to
                    // this window's change.
                    if (sourceWindow == action.getWindow()) {
                        action.activeElementContainerChanged(activeElementContainer);
                    }
                }
            }
        }
    };

    // --- INSTANCE MEMBERS ---

    private Page page;                                // current page

    /**
     * Creates a new action.
     *
     * @param window The application frame
     * @param action The action ID
     */
    public AbstractElementContainerAction(SiteBuilderWindow window, String action) {
        // Order: hook the window, record the instance, then run an initial callback so the enabled
        // state matches the container present at creation.
        super(window, action);

        // Add property change listener to window first time around
        if (!Arrays.asList(((JFrame) window).getPropertyChangeListeners()).contains(propertyChangeListener)) {
            getWindow().addPropertyChangeListener(propertyChangeListener);
        }

        // Add this instance to the collection of instances of this class
        instances.put(this, null);

        // Fire activeElementContainerChanged callback on the event dispatch
        // thread and wait for it to finish.
        Util.invokeAndWait(new Runnable() {

            public void run() {
                activeElementContainerChanged(getWindow().getActiveElementContainer());
            }
        });
    }

    /**
     * Callback. Invoked when the active element container on the window
     * associated with this action changes. By default this method
     * enables this action if a non-null active element container exists.
     * Subclasses should override this method as necessary.
     *
     * @param newElementContainer The new active element container
     */
    protected void activeElementContainerChanged(ElementContainer newElementContainer) {
        setEnabled(newElementContainer != null);
        // Cached here, so getActivePage reflects the last callback rather than the window's
        // current page.
        page = getWindow().getActivePage();
    }

    /**
     * Returns the currently active element container.
     *
     * @return The active element container
     */
    protected ElementContainer getActiveElementContainer() {
        return getWindow().getActiveElementContainer();
    }
    
    /**
     * Returns the currently active page through use of the last update.
     *
     * @return The current active page
     */
    protected final Page getActivePage() {
    	return page;
    }

    /**
     * Returns the current window as a page window. This code will
     * break if ever the application frame is anything but a page
     * window!
     *
     * @return The page window
     */
    protected SiteBuilderPageWindow getWindow() {
        return (SiteBuilderPageWindow) window;
    }
}
