/*
 * Cancels the new-site wizard by re-enabling the application frame's toolbar and menu items,
 * clearing the site wizard's help history, sending the help pane home and having the newSite
 * action dispose its wizard UI.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;

import org.w3c.dom.Element;

/**
 * Action for canceling new site life cycle
 */
public class CancelNewSiteAction extends WizardStepAction {
    private XMLLayout context;

    public CancelNewSiteAction ( XMLLayout xmlContext, Element xmlNode ) {
	super(xmlContext, xmlNode);
    }

    public void actionPerformed ( ActionEvent e ) {
	Util.enableAllToolBarItems(ApplicationFrame.getInstance().getToolBar());
	Util.enableAllMenuItems(ApplicationFrame.getInstance().getJMenuBar());
	FinishAction.removeSiteWizardHelpHistory();
	ApplicationFrame.getInstance().getHelpPane().navigateHome(false);
	((NewSiteAction)ApplicationFrame.getInstance().getAction("newSite")).disposeUI();
    }
}
