package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Toggles visibility all parent/child of visible panels.
 */
@SuppressWarnings({"serial"})
public class ToggleAllPanelsAction extends AbstractToggleAction {

    /**
     * @param window the parent window
     * @param key the key of the action
     */
    public ToggleAllPanelsAction(SiteBuilderWindow window, String key) {
        super(window, key);

        // Initialize initial visibility of all panels
        setState(allPanelsAreShowing());

        // We need to track panels' visibility because they can be closed using other actions 
        // or using the panel buttons themselves.
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(5)
                .addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // Each listener filters on its own property name. Any change recomputes the
                // combined state instead of using the event value, because one panel's change says
                // nothing about the others.
                if (e.getPropertyName().equals("southPanelMinimized")) {
                    ToggleAllPanelsAction.this.setState(allPanelsAreShowing());
                }
            }
        });

        ApplicationFrame.getInstance().getMainPanel().getSidePanel(7)
                .addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("westPanelMinimized")) {
                    ToggleAllPanelsAction.this.setState(allPanelsAreShowing());
                }
            }
        });

        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3)
                .addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("eastPanelMinimized")) {
                    ToggleAllPanelsAction.this.setState(allPanelsAreShowing());
                }
            }
        });

        // The two titled panes of side panel 3 fire their own "minimized" property. They therefore
        // need listeners separate from the side panel's.
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3)
                .getTitledPane(0)
                .addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("minimized")) {
                    ToggleAllPanelsAction.this.setState(allPanelsAreShowing());
                }
            }
        });

        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3)
                .getTitledPane(1)
                .addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("minimized")) {
                    ToggleAllPanelsAction.this.setState(allPanelsAreShowing());
                }
            }
        });
    }

    /**
     * Returns true if the south, west and east side panels and both titled panes of the east
     * panel are visible or false if any of them is minimized.
     */
    private boolean allPanelsAreShowing() {

        // This is true only when none of the five is minimized: side panels 5, 7 and 3 and both
        // titled panes of side panel 3. A single minimized pane turns the toggle off.
        boolean allPanelsShowing = false;

        if( !ApplicationFrame.getInstance().getMainPanel()
                .isPanelMinimized(5) &&
            !ApplicationFrame.getInstance().getMainPanel()
                .isPanelMinimized(7) &&
            !ApplicationFrame.getInstance().getMainPanel()
                .isPanelMinimized(3) &&
            !ApplicationFrame.getInstance().getMainPanel()
                .getSidePanel(3)
                .getTitledPane(0)
                .isMinimized() &&
            !ApplicationFrame.getInstance().getMainPanel()
                .getSidePanel(3)
                .getTitledPane(1)
                .isMinimized()) {
                
                allPanelsShowing = true;
        }
        return allPanelsShowing;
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
     * Shows or hides all the parent/child of panels depending on the current toggle state.
     *
     * @param e the event that triggered this action
     */
    public void actionPerformed(ActionEvent e) {
        // A true state means everything is showing, so the action minimizes all three side panels;
        // a false state restores them. The toggle state is not set here; only the listeners
        // registered in the constructor change it.
        boolean minimize = getState();

        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(5, minimize);
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(7, minimize);
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(3, minimize);

        // When restoring, also expand both titled panes of the east panel.
        if (!minimize) {
            // The titled panes are only ever expanded here. Minimizing leaves their own state
            // untouched.
            ApplicationFrame.getInstance().getMainPanel().setMinimized(
                ApplicationFrame.getInstance().getMainPanel()
                    .getSidePanel(3)
                    .getTitledPane(0), 
                minimize);
            ApplicationFrame.getInstance().getMainPanel().setMinimized(
                ApplicationFrame.getInstance().getMainPanel()
                    .getSidePanel(3)
                    .getTitledPane(1), 
                minimize);
        }
    }
}
