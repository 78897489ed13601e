package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.SearchResultElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.undo.DeleteEdit;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Deletes the active selection of elements.
 * 
 */
public class DeleteAction extends AbstractElementAction {

	public DeleteAction(SiteBuilderWindow window, String key) {
		super(window, key);
	}
	
	/**
	 * Table cells are left out of the selection, so they are never deleted.
	 */
	protected Element[] getSelectedElementsFromElementContainer() {
		// A null selection is passed on as null; otherwise table cells are dropped before any
		// caller sees the selection.
		Element[] elements = super.getSelectedElementsFromElementContainer();
		return (elements != null) ? filterTableCells(elements) : null;
	}

	// does the active edit models allow removing the elements?
	static boolean checkRemove(Element[] elements) {
		return Element.checkEditProperties(elements, Util.msg("edit.template.element.verb.remove"));
	}

	public void actionPerformed(ActionEvent e) {
		assert(SwingUtilities.isEventDispatchThread());

		Element[] elements = getSelectedElements();
		System.err.println("DELETE: selected elements: " + Arrays.asList(elements));

		ArrayList<Element> list = new ArrayList<Element>();
		for (int i = 0; i < elements.length; ++i) {
			if (processRemove(elements[i]))
				list.add(elements[i]);
		}
		// Keeps only the elements that processRemove accepted, in their original order. If every
		// prompt is cancelled, the array is empty.
		elements = (Element[])list.toArray(new Element[list.size()]);

		if (checkRemove(elements)) {
			try {
				Page page = getActivePage();
				ElementContainer elementContainer = getActiveElementContainer();	// may be the page, or a table

				// Remove elements in reverse order so that each successive removal is unaffected by the removal
				Collections.reverse(Arrays.asList(elements));
				
				// Get the current position of each element, then remove them
				int[] positions = new int[elements.length];
				for (int i = 0; i < elements.length; ++i) {
					// All positions are read before anything is removed, so each index refers to
					// the container as it was. positions[i] pairs with elements[i] for the undo
					// edit.
					positions[i] = elementContainer.getElementPosition(elements[i]);
				}
				for (int i = 0; i < elements.length; ++i) {
					elements[i].setSelected(false);
					elementContainer.removeElement(elements[i]);
				}
				
				// The edit is added only after every removal has finished. If one throws, no undo
				// entry is recorded.
				page.getUndoManager().addEdit(new DeleteEdit(elementContainer, elements, positions));
				
				elementContainer.delayedRequestFocus();
			} catch (Exception ex) {
				Util.reportException(ex);
			}
		}
	}
	
	// search result elements are only removed after the user confirms
	public boolean processRemove(Element element) {
		boolean canDelete = true;
		if(element instanceof SearchResultElement) {
			// Each search result element gets its own dialog, so three of them in the selection
			// ask three times.
			int result = JOptionPane.showConfirmDialog(
					Util.getActiveWindow(), 
					Util.msg("search.remove.result.addon.warning"), 
					Util.msg("warning"),
					JOptionPane.OK_CANCEL_OPTION);
			// Closing the dialog counts as a cancel, because only OK_OPTION keeps the element.
			if(result != JOptionPane.OK_OPTION)
				canDelete = false;
		}
		return canDelete;
	}

	public static Element[] filterTableCells(Element[] elements) {
		List<Element> result = new ArrayList<Element>();
		for (int i = 0; i < elements.length; ++i) {
			if (! (elements[i] instanceof TableElement.TableText))
				result.add(elements[i]);
		}
		return result.toArray(new Element[result.size()]);
	}
}
