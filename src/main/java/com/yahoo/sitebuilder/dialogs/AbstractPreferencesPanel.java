package com.yahoo.sitebuilder.dialogs;

import javax.swing.JPanel;

/**
 * Base class of the tabs of the preferences dialog. A panel shows the current preferences when it
 * is made; the dialog calls apply when the user confirms, setActive as its tab is shown and
 * hidden, and dispose when the dialog closes.
 */
public abstract class AbstractPreferencesPanel extends JPanel {

    private boolean active;

    /**
     * Stores the preferences chosen in this panel and puts them into effect.
     */
    public abstract void apply();

    /**
     * Called with true when the panel's tab is shown in the dialog and with false when it is hidden
     * again. Subclasses showing something of their own while active override it and call this
     * method, which records the state and fires the "active" property change.
     *
     * @param active whether the panel's tab is shown
     */
    public void setActive(boolean active) {
        boolean old = this.active;
        this.active = active;
        firePropertyChange("active", old, active);
    }

    /**
     * Returns whether the panel's tab is shown.
     *
     * @return true between setActive(true) and setActive(false)
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Called once when the dialog closes, whether or not the preferences were applied. Subclasses
     * release or restore here what they changed while shown; this method deactivates the panel.
     */
    public void dispose() {
        if (active) {
            setActive(false);
        }
    }
}
