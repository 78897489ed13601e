/*
 * Cancels new-page creation by disposing the window that holds the layout's root component; no
 * page or template is touched.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * Action called to cancel creation of new page
 */
public class CancelNewPageAction extends WizardStepAction {
	public CancelNewPageAction ( XMLLayout xmlContext, Element xmlNode ) {
		super ( xmlContext, xmlNode );
	}

	public void actionPerformed ( ActionEvent e ) {
		final XMLLayout xmlContext = getXMLContext();
		Window window = SwingUtilities.getWindowAncestor(
				xmlContext.getRootComponent());
		// Skipped when the root component has no window ancestor.
		if (window != null) {
		    window.dispose();
		} 
	}
}
