/*
 * Ends the new-site wizard. It removes the wizard's help page from the help pane's history, sends
 * the help pane back to its home page and disposes of the wizard's UI. removeSiteWizardHelpHistory
 * is public and static, so it can be called without an instance.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HelpPane;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class FinishAction extends WizardStepAction {
	public FinishAction(XMLLayout xmlContext, Element stepElement) {
		super(xmlContext, stepElement);
	}
	
	public void actionPerformed(ActionEvent e) {
        removeSiteWizardHelpHistory();
        ApplicationFrame.getInstance().getHelpPane().navigateHome(false);
        ((NewSiteAction)ApplicationFrame.getInstance().getAction("newSite")).disposeUI();
	}

	/**
	 * Entries are compared by identity with the wizard's help location, so every copy of it is
	 * dropped. The history index then moves back by exactly one, however many entries were
	 * removed. For example, [home, wizard] with index 1 becomes [home] with index 0.
	 */
	public static void removeSiteWizardHelpHistory() {
        HelpPane helpPane = ApplicationFrame.getInstance().getHelpPane();
        HelpPane.HelpLocation[] history = helpPane.getHistory();
        NewSiteAction action = (NewSiteAction)Util.getAction(ApplicationFrame.getInstance(), "newSite");
        HelpPane.HelpLocation siteLocation = action.getSiteWizardHelpLocation();
        int historyIndex = helpPane.getHistoryIndex();
        
        ArrayList<HelpPane.HelpLocation> newHistory = new ArrayList<HelpPane.HelpLocation>();
        for (int i = 0; i < history.length; ++i) {
            if (history[i] != siteLocation) {
                newHistory.add(history[i]);
            }
        }
        
        helpPane.setHistory(newHistory.toArray(new HelpPane.HelpLocation[newHistory.size()]));
        helpPane.setHistoryIndex(historyIndex - 1);
    }
}
