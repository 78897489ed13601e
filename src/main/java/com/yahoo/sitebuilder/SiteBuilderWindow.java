package com.yahoo.sitebuilder;

import java.beans.PropertyChangeListener;

/**
 * A top-level window of the application, such as the main frame, the file manager or the
 * navbar editor. Actions find the window they act on with
 * <code>SwingUtilities.getAncestorOfClass(SiteBuilderWindow.class, ...)</code>.
 */
public interface SiteBuilderWindow {

    /**
     * Adds a listener for the window's bound properties.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Shows the wait cursor over the window. Calls nest: each waitCursorUp must be matched by a
     * waitCursorDown.
     */
    public void waitCursorUp();

    /**
     * Ends one waitCursorUp; the normal cursor comes back when the last one has ended.
     */
    public void waitCursorDown();
}
