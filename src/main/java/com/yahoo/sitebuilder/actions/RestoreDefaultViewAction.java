package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.DockPanel;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

import javax.swing.SwingConstants;

/**
 * Puts the docked panels of the main window back to their default layout: every side panel that
 * holds panes is expanded to its default size, and the panes of the east panel (site contents and
 * preview) are expanded and given their default shares.
 */
public class RestoreDefaultViewAction extends AbstractAction {

    /** The sides of the dock panel, in the order they are restored. */
    private static final int[] SIDES = {
        SwingConstants.NORTH, SwingConstants.EAST, SwingConstants.SOUTH, SwingConstants.WEST
    };

    public RestoreDefaultViewAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }

    public void actionPerformed(ActionEvent e) {
        DockPanel mainPanel = ApplicationFrame.getInstance().getMainPanel();
        for (int i = 0; i < SIDES.length; i++) {
            // A side with nothing docked is left alone, so no empty panel is opened.
            if (mainPanel.getSidePanel(SIDES[i]).getTitledPaneCount() > 0) {
                mainPanel.restorePanelToDefault(SIDES[i]);
            }
        }
        // Only the east side has default pane shares, and they need both of its panes.
        if (mainPanel.getSidePanel(SwingConstants.EAST).getTitledPaneCount() > 1) {
            mainPanel.restorePanesToDefault(SwingConstants.EAST);
        }
    }
}
