/*
 * Base Swing action for wizard buttons, built from a layout context and an XML element whose
 * nextStep attribute names the panel to show. Triggering it shows that panel in the component
 * registered as "wizard" and scrolls the enclosing scroll pane back to the top. Subclasses check
 * their input first and then call showNextStep.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.wizards.WizardPanel;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * Base class for wizard step actions; moves the wizard to the configured next step.
 */
public class WizardStepAction extends AbstractAction {
    private XMLLayout context;
    private String nextStep;

    public WizardStepAction(XMLLayout context, Element element) {
        this.context = context;
        this.nextStep = element.getAttribute("nextStep");
    }

    public void actionPerformed(ActionEvent e) {
        showNextStep();
    }

    protected XMLLayout getXMLContext() {
        return context;
    }

    protected String getNextStep() {
        return nextStep;
    }

    protected void showNextStep() {
        WizardPanel wizard = (WizardPanel) context.getComponent("wizard");
        if (nextStep != null) {
            wizard.showPanel(nextStep);
        }
        // Scroll to top of the panel
        JScrollPane pane = (JScrollPane)
            SwingUtilities.getAncestorOfClass(JScrollPane.class, wizard);
        // The wizard need not sit inside a scroll pane; when it does not, no scrolling is done.
        if (pane != null) {
            pane.getVerticalScrollBar().setValue(0);
        }
    }
}
