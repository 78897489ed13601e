/*
 * Keeps a checkable toggle in step with whether side panel 3 and both of its titled panes (0 and
 * 1) are showing, and lets the user hide or restore that panel. One listener on the side panel and
 * one on each pane recompute the state through bothPanelsAreShowing whenever a minimize flag
 * changes. updateState forces the toggle off while the action is disabled. actionPerformed reads
 * the toggle state and minimizes or restores the panel, expanding both panes on restore.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ToggleSiteContentsAndPreviewPanelsAction extends AbstractSiteToggleAction
{
    public ToggleSiteContentsAndPreviewPanelsAction(SiteBuilderWindow window,
                                                    String name)
    {
        super(window, name);

        // The starting state takes side panel 3 and its two panes into account, as the listeners
        // below do.
        updateState(isEnabled(), bothPanelsAreShowing());

        // The side panel reports its own minimize flag under the property name eastPanelMinimized;
        // other property names are ignored.
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).
                addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                if(e.getPropertyName().equals("eastPanelMinimized")) {
                    updateState(isEnabled(), bothPanelsAreShowing());
                }
            }
        });
        
        // Each pane fires a minimized property, and a change to either pane can flip the combined
        // state.
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).getTitledPane(0)
                .addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                if (e.getPropertyName().equals("minimized")) {
                    updateState(isEnabled(), bothPanelsAreShowing());
                }
            }
        });
        
        ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).getTitledPane(1)
                .addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                if (e.getPropertyName().equals("minimized")) {
                    updateState(isEnabled(), bothPanelsAreShowing());
                }
            }
        });
    }
    
    /**
     * True only when none of the three flags is set: the panel and both panes must all be
     * expanded. For example, panel open, pane 0 open and pane 1 minimized gives false.
     */
    private boolean bothPanelsAreShowing()
    {
        boolean bothPanelsShowing = false;
        if (!ApplicationFrame.getInstance().getMainPanel().isPanelMinimized(3)
                && !ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).getTitledPane(0).isMinimized()
                && !ApplicationFrame.getInstance().getMainPanel().getSidePanel(3).getTitledPane(1).isMinimized()) {
            bothPanelsShowing = true;
        }
        return bothPanelsShowing;
    }
    
    /**
     * Overridden so that disabling also unchecks the toggle. Re-enabling takes its state from side
     * panel 3 and its two panes.
     */
    public void setEnabled(boolean enabled)
    {
    	super.setEnabled(enabled);
        updateState(enabled, bothPanelsAreShowing());
    }
    
    /**
     * Uses the computed state while enabled and false while disabled, whatever the panels show.
     */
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
        // The current toggle state is used directly as the minimize flag for panel 3: true
        // minimizes it, false restores it.
        boolean minimize = getState();
        ApplicationFrame.getInstance().getMainPanel().
                setPanelMinimized(3, getState());
        // On restore both panes are also expanded, so after this branch all three conditions in
        // bothPanelsAreShowing hold.
        if (!minimize) {
            ApplicationFrame.getInstance().getMainPanel().setMinimized(
                    ApplicationFrame.getInstance().
                    getMainPanel().getSidePanel(3).getTitledPane(0), false);
            ApplicationFrame.getInstance().getMainPanel().setMinimized(
                    ApplicationFrame.getInstance().
                    getMainPanel().getSidePanel(3).getTitledPane(1), false);
        }
    }
}
