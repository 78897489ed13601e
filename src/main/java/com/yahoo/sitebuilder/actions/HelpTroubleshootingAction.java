package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/** Shows the troubleshooting help topic on action performed. */
public class HelpTroubleshootingAction extends AbstractAction {
    /**
     * Constructs a HelpTroubleshootingAction.
     */
    public HelpTroubleshootingAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    /**
     * The topic is chosen first, then panel 7 of the main panel is un-minimized, the same index
     * the other help actions use.
     */
    public void actionPerformed(ActionEvent ae) {
        ApplicationFrame.getInstance().getHelpPane().navigateToHelpTopic("trouble");
        // show the help panel
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(
                7, false);
    }
}
