package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.UndoManager;

/**
 * Invert the effect of the most recently undone operation in an open <code>Page</code>.
 */

public class RedoAction extends AbstractPageAction
{
    /**
     * Create the <code>RedoAction</code>.
     *
     * @param window the <code>SiteBuilderWindow</code> for which the action operates
     * @param actionName the tag for this action's name and other properties
     */
    public RedoAction(SiteBuilderWindow window, String actionName)
    {
        super(window, actionName);
    }

	public void actionPerformed(ActionEvent e)
	{
		Page page = getActivePage();
		// Listening is paused so the changes made by redo are not recorded as new edits. The
		// finally block resumes it even if redo throws.
		page.stopUndoListening();
		
		try
		{
			page.deselectAll();
			page.getUndoManager().redo();
			page.setModified(true);
		}
		finally
		{
			page.startUndoListening();
		}

		// A redo changes both what can be undone and what can be redone, so both actions refresh.
		updateState();
		((UndoAction)Util.getAction(window, "undo")).updateState();
	}
	
	protected void activePageChanged(Page newPage)
	{
		super.activePageChanged(newPage);
		updateState();
	}

	/**
	 * Enabled only when the active page's manager can redo. The label is then the manager's redo
	 * name, otherwise the default redo text.
	 */
	public void updateState()
	{
		Page page = getActivePage();
		String name = Util.msg("action.redo.name");
		if (page != null)
		{
			UndoManager manager = page.getUndoManager();
			boolean canRedo = manager.canRedo();
			setEnabled(canRedo);
			if (canRedo)
			{
				name = manager.getRedoPresentationName();
			}
		}
		else
		{
			setEnabled(false);
		}

		name = LabelInfo.parse(name).getText();
		if (!name.equals(getValue(Action.NAME)))
		{
			putValue(Action.NAME, name);
		}
	}
}
