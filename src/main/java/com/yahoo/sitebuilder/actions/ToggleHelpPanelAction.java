package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Toggles help panel visibility.
 */

@SuppressWarnings({"serial"})
public class ToggleHelpPanelAction extends AbstractToggleAction {

    /**
     * @param window the parent window
     * @param key the key of the action
     */
    public ToggleHelpPanelAction(SiteBuilderWindow window, String key) {
        super(window, key);

        // Help panel visibility is tracked through the west panel.
        setState(!ApplicationFrame.getInstance().getMainPanel().
            isPanelMinimized(7));
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(7)
                .addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("westPanelMinimized")) {
                    // The event value is the minimized flag, so it is negated: minimized true
                    // turns the toggle off. The cast requires the new value to be a Boolean.
                    ToggleHelpPanelAction.this.setState(!((Boolean) e.getNewValue()).booleanValue());
                }
            }
        });
    }

    /**
     * Updates UI state of toggle.
     *
     * @param state true to set the toggle state, false otherwise
     */
    @Override
    public void setState(boolean state) {
        super.setState(state);
    }

    /**
     * Shows or hides the help panel depending on the current toggle state.
     *
     * @param e the event that triggered this action
     * 
     */
    public void actionPerformed(ActionEvent e) {
        // A true state means the panel is showing, so passing it straight through minimizes it;
        // false restores it.
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(7, getState());
    }
}
