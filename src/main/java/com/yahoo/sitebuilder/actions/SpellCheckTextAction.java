/*
 * Enables this action when any selected element supports text attributes or is a table, and spell
 * checks just the selected text of the active page.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.event.ActionEvent;
import java.util.Collections;

public class SpellCheckTextAction extends AbstractElementAction 
{
	/** @param window The window in which this action will take place */
	public SpellCheckTextAction(SiteBuilderWindow window, String name) 
	{
		super(window, name);
	}

	public void selectedElementsChanged(Element[] elements) 
	{
		// A null or empty selection leaves nothing to check, so the action is disabled.
		if (elements == null || elements.length < 1)
		{
			setEnabled(false);
			return;
		}
		boolean text = false;
		for (int i = 0; i < elements.length; i++)
			if (elements[i].supportsTextAttributes() || elements[i] instanceof TableElement)
			{
				text = true;
				break;
			}
			// Runs once after the loop, not inside it.
			setEnabled(text);			
	}

	public void actionPerformed(ActionEvent e) 
	{
		// Passing true makes the checker skip text components that are not selected.
		SpellCheckPageAction.checkSpelling(Collections.singleton(getActivePage()).iterator(), true);
	}

}
