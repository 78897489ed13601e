package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Toggles page effects panel visibility.
 */
@SuppressWarnings({"serial"})
public class TogglePageEffectsPanelAction extends AbstractPageToggleAction {

    /**
     * @param window the parent window
     * @param key the key of the action
     */
    public TogglePageEffectsPanelAction(SiteBuilderWindow window, String key) {
        super(window, key);

        // Initialize the initial state of the action 
        updateState(isEnabled(), !ApplicationFrame.getInstance().getMainPanel().
            isPanelMinimized(5));
        // The listener combines the event with the current enabled flag, so a disabled action
        // stays off whatever the panel does.
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(5)
                .addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("southPanelMinimized")) {
                    updateState(isEnabled(), !((Boolean) e.getNewValue()).booleanValue());
                }
            }
        });
    }

    /**
     * Toggle the enable state of the action.
     *
     * @param enabled true if the action is to be enabled otherwise false.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
     
        // Side panel 5 is re-read so that re-enabling restores the toggle to the panel's actual
        // visibility.
        updateState(enabled, !ApplicationFrame.getInstance().getMainPanel().
            isPanelMinimized(5));
    }

    private void updateState(boolean enabled, boolean state) {

        // A disabled action always shows as off, whatever the panel's visibility.
        if (enabled) {
            setState(state);
        } else {
            setState(false);
        }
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
     * Shows or hides the page panel depending on the current toggle state.
     *
     * @param e the event that triggered this action
     */
    public void actionPerformed(ActionEvent e) {
        // A true state means the panel is showing, so it is minimized; false restores it.
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(5, 
            getState());
    }
}
