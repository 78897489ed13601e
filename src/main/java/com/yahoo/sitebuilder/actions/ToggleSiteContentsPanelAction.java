/*
 * Keeps a checkable toggle in step with whether pane 0 of side panel 3 is visible, meaning the
 * pane is expanded and the panel itself is not minimized, and lets the user show or hide that
 * pane. Listeners on the panel and on the pane recompute the state from each event's new value.
 * updateState forces the toggle off while the action is disabled.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ToggleSiteContentsPanelAction extends AbstractSiteToggleAction
{
    public ToggleSiteContentsPanelAction(SiteBuilderWindow window, String name)
    {
        super(window, name);

        updateState(isEnabled(), !ApplicationFrame.getInstance().getMainPanel().
                getSidePanel(3).getTitledPane(0).isMinimized()
                && !ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(3));

        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).
                addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                // The event's new value, expected to be a Boolean, is the panel's minimize flag: a
                // minimized panel gives false, and an expanded one takes the state from pane 0.
                if(e.getPropertyName().equals("eastPanelMinimized")) {
                    if(isEnabled()) {
                        boolean minimized = ((Boolean)e.getNewValue()).booleanValue();
                        if (minimized) {
                            setState(!minimized);
                        } else {
                            setState(!ApplicationFrame.getInstance().getMainPanel().
                                    getSidePanel(3).getTitledPane(0).isMinimized());
                        }
                    } else {
                        // While disabled the toggle stays off, matching updateState.
                        setState(false);
                    }
                }
            }
        });
        
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).getTitledPane(0)
                .addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                if (e.getPropertyName().equals("minimized")) {
                    // The pane's flag is used here together with whether side panel 3 is minimized.
                    updateState(isEnabled(), !((Boolean)e.getNewValue()).booleanValue()
                            && !ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(3));
                }
            }
        });
    }
    
    public void setEnabled(boolean enabled)
    {
    	super.setEnabled(enabled);
        // Recomputes from the live flags, as the constructor does, so re-enabling picks up panel
        // changes made while the toggle was held off.
        updateState(enabled, !ApplicationFrame.getInstance().getMainPanel().
                getSidePanel(3).getTitledPane(0).isMinimized()
                && !ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(3));
    }
    
    private void updateState(boolean enabled, boolean state)
    {
        if(enabled) {
            setState(state);
        } else {
            setState(false);
        }
    }
    
    public void setState(boolean b)
    {
        super.setState(b);
    }
    
    public void actionPerformed(ActionEvent e)
    {
        // When panel 3 is open, the toggle state is applied as pane 0's minimize flag. When the
        // panel is minimized, only a false state acts: it restores the panel and expands pane 0,
        // while a true state changes nothing.
        boolean minimize = getState();
        if (!ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(3)) {
            ApplicationFrame.getInstance().getMainPanel().setMinimized(ApplicationFrame.getInstance().
                    getMainPanel().getSidePanel(3).getTitledPane(0), minimize);
        } else if (!minimize) {
            ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(3, false);
            ApplicationFrame.getInstance().getMainPanel().setMinimized(
                    ApplicationFrame.getInstance().
                    getMainPanel().getSidePanel(3).getTitledPane(0), false);
        }
    }
}
