package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;

import java.awt.event.ActionEvent;

/** Shows the help table of contents on action performed. */
public class HelpUserGuideAction extends AbstractAction {
    /**
     * Constructs a HelpUserGuideAction.
     */
    public HelpUserGuideAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    /**
     * The contents are chosen first, then panel 7 of the main panel is un-minimized, the same
     * index the other help actions use.
     */
    public void actionPerformed(ActionEvent ae) {
        ApplicationFrame.getInstance().getHelpPane().navigateTOC();
        // show the help panel
        ApplicationFrame.getInstance().getMainPanel().setPanelMinimized(
                7, false);
    }
}
