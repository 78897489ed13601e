/*
 * Pastes the system clipboard contents into the nearest element container. It starts from the
 * element being edited, or else the active element container, and walks up AWT parents until it
 * finds an ElementContainer. The insert runs with undo listening stopped, and whatever
 * startUndoListening returns is then added to the page's undo manager as an edit.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

/**
 * This class is responsible for pasting an element in the
 * SiteBuilder application.
 *
 */

public class PasteAction extends AbstractElementContainerAction {

	public PasteAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}
	public void actionPerformed(ActionEvent e) {
		Transferable contents = Toolkit.getDefaultToolkit()
		    .getSystemClipboard().getContents(this);
		if (contents == null) {
			return;
		}
		Container container = Element.getCurrentEditor();
		if (container == null) {
			container = (Container)getActiveElementContainer();
		}
		// The walk stops at the first ElementContainer ancestor, or at null when there is none,
		// and then nothing is pasted.
		while (container != null && !(container instanceof ElementContainer)) {
			container = container.getParent();
		}

		if (container != null && getActivePage() != null) {

                        // Turn undo processing off
                        getActivePage().stopUndoListening();
                        ((ElementContainer)container).insert(contents);
                        // Turn undo processing on
                        getActivePage().getUndoManager().addEdit(
                                        getActivePage().startUndoListening());

		}
	}
}
