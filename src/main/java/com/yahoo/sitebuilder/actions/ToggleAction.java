package com.yahoo.sitebuilder.actions;

import javax.swing.Action;
import javax.swing.event.ChangeListener;

/**
 * An action with an on/off state, shown in menus as a check-box (or radio-button) menu item and in
 * tool bars as a toggle button. Listeners are told whenever the state changes, so the components
 * showing the action can follow it.
 */
public interface ToggleAction extends Action {

    /**
     * Type of a toggle that is switched on and off on its own, shown as a check box.
     */
    int CHECK_BOX = 78;

    /**
     * Type of a toggle that is one choice of a group of exclusive choices (such as the alignments),
     * shown as a radio button.
     */
    int RADIO_BUTTON = 79;

    /**
     * Returns the current state of the toggle.
     *
     * @return true if the toggle is on
     */
    boolean getState();

    /**
     * Returns how the toggle is shown: CHECK_BOX or RADIO_BUTTON.
     *
     * @return the type of the toggle
     */
    int getType();

    /**
     * Adds a listener told after every change of the state.
     *
     * @param l the listener
     */
    void addChangeListener(ChangeListener l);

    /**
     * Removes a listener added with addChangeListener.
     *
     * @param l the listener
     */
    void removeChangeListener(ChangeListener l);
}
