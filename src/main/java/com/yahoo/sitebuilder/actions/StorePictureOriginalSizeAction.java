package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.StoreCustomElement;

import java.awt.event.ActionEvent;

public class StorePictureOriginalSizeAction extends AbstractElementAction 
{
	/** @param window The window in which this action will take place */
	public StorePictureOriginalSizeAction(SiteBuilderWindow window, String name) 
	{
		super(window, name);
	}

	/**
	 * Enabled only when every selected element is a picture store element. A non-null empty array
	 * leaves it enabled.
	 */
	public void selectedElementsChanged(Element[] elements) 
	{
		if (elements == null)
		{
			setEnabled(false);
			return;
		}
		else  // enable if all the selected elements are pictures
		{
			for (int i = 0; i < elements.length; i++)
			{
				if (!(elements[i] instanceof StoreCustomElement))
				{
					setEnabled(false);
					return;
				}
				else if (elements[i] instanceof StoreCustomElement && 
						!((StoreCustomElement)elements[i]).isPicture())
				{
					setEnabled(false);
					return;
				}
			}
		}
		setEnabled(true);			
	}

	public void actionPerformed(ActionEvent e) 
	{
        Page page = getActivePage();
		// Undo listening is paused during the resize. The finally block adds the collected edit to
		// the undo manager even on early return or exception, so the change undoes as one step.
		page.stopUndoListening();
		try {
			// get the selected elements
			Element[] elements = getSelectedElements();
			// if there is no selection
			if (elements == null)
				return;
			for (int i = 0; i < elements.length; i++)
				if (elements[i] instanceof StoreCustomElement &&
					((StoreCustomElement)elements[i]).isPicture())
				{
					// get the store picture element
					StoreCustomElement element = (StoreCustomElement)elements[i];
					element.getElementBounds();	
					element.restoreToOriginalSize();
				}
		}finally {
			page.getUndoManager().addEdit(page.startUndoListening());
		}
	}
}
