package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Toggles the preview panel.
 */
@SuppressWarnings({"serial"})
public class TogglePreviewPanelAction extends AbstractSiteToggleAction {

    /**
     * @param window the parent window
     * @param key the key of the action
     */
    public TogglePreviewPanelAction(SiteBuilderWindow window, String key) {
        super(window, key);

        // Initialize the initial state of the action
        updateState(isEnabled(), !ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(3)
            && !ApplicationFrame.getInstance().getMainPanel().getSidePanel(3)
            .getTitledPane(1).isMinimized());

        // We also need to reset the state of the action when the state of the east side panel changes.
        // While the east side panel is minimized, the toggle state is off.
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3)
            .addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if (e.getPropertyName().equals("eastPanelMinimized")) {
                        boolean minimized = ((Boolean) e.getNewValue()).booleanValue();

                        // While side panel 3 is minimized the toggle is off. Once it is restored,
                        // the state comes from titled pane 1, which may itself still be minimized.
                        // A disabled action stays off either way.
                        if (isEnabled()) {
                            if (minimized) {
                                setState(!minimized);
                            } else {
                                setState(!ApplicationFrame.getInstance().getMainPanel()
                                    .getSidePanel(3)
                                    .getTitledPane(1).isMinimized());
                            }
                        } else {
                            setState(false);
                        }
                   }
                }
            });

        // We need to track minimizing of the preview panel because it can be closed using 
        // other actions or using the panel buttons themselves.
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3)
            .getTitledPane(1).addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if (e.getPropertyName().equals("minimized")) {
                        // Changes to titled pane 1 go through updateState, so a disabled action
                        // stays off.
                        updateState(isEnabled(), !ApplicationFrame.getInstance().getMainPanel()
                            .isPanelMinimized(3) && !((Boolean) e.getNewValue()).booleanValue());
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
     
        // Titled pane 1 is re-read so that re-enabling reflects its actual visibility.
        updateState(enabled, !ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(3)
            && !ApplicationFrame.getInstance().getMainPanel().
            getSidePanel(3).getTitledPane(1)
            .isMinimized());
    }

    private void updateState(boolean enabled, boolean state) {

        if (enabled) {
            setState(state);
        } else {
            setState(false);
        }
    }

    /**
     * Updates UI state of the toggle.
     *
     * @param state true to set the toggle state, false otherwise
     */
    @Override
    public void setState(boolean state) {
        super.setState(state);
    }

    /**
     * Shows or hides the preview panel depending on the current toggle state.
     *
     * @param e the event that triggered this action
     */
    public void actionPerformed(ActionEvent e) {
        // A true state means the preview pane is showing, so acting on it minimizes the pane.
        boolean minimize = getState();

        // While side panel 3 is showing, only titled pane 1 is minimized or restored.
        if (!ApplicationFrame.getInstance().getMainPanel()
            .isPanelMinimized(3)) {
            ApplicationFrame.getInstance().getMainPanel().setMinimized(
                ApplicationFrame.getInstance().getMainPanel()
                    .getSidePanel(3)
                    .getTitledPane(1), minimize);
        } else {
            // The east side panel is minimized: restore it together with the preview pane
            if (!minimize) {
                // Restoring side panel 3 alone could leave the preview pane collapsed, so both are
                // restored. A true state in this branch changes nothing.
                ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(3, false);
                ApplicationFrame.getInstance().getMainPanel().setMinimized(
                    ApplicationFrame.getInstance().getMainPanel()
                        .getSidePanel(3)
                        .getTitledPane(1), false);
            }   
        }
    }
}
