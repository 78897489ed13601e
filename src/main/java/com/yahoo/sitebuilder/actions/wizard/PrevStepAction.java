/*
 * Moves the wizard back one panel through the component registered as "wizard"; unlike the other
 * step actions, it does not use the nextStep attribute.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.wizards.WizardPanel;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;

import org.w3c.dom.Element;

/**
 * Action that returns the wizard to the previous step.
 */
public class PrevStepAction extends WizardStepAction {
    public PrevStepAction(XMLLayout context, Element element) {
        super(context, element);
    }

    public void actionPerformed(ActionEvent e) {
        WizardPanel wizard = (WizardPanel) getXMLContext().getComponent("wizard");
        wizard.showPreviousPanel();
    }
}
