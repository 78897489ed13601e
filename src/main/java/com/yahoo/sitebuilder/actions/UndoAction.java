/*
 * Undoes the last edit on the active page and keeps the action's enabled flag and label in step
 * with that page's undo manager, also refreshing the redo action after each undo.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.UndoManager;

public class UndoAction extends AbstractPageAction
{
    public UndoAction(SiteBuilderWindow window, String name)
    {
        super(window, name);
    }

    public void actionPerformed(ActionEvent e)
    {
        Page page = getActivePage();
        page.stopUndoListening();

        // Listening restarts in finally, so an exception from undo still leaves the page recording
        // edits; here the value returned by startUndoListening is not added as an edit.
        try {
            page.deselectAll();
            page.getUndoManager().undo();
            page.setModified(true);
        } finally {
            page.startUndoListening();
        }

        updateState();

        RedoAction redoAction = (RedoAction) Util.getAction(window, "redo");
        redoAction.updateState();
    }

    protected void activePageChanged(Page newPage)
    {
        super.activePageChanged(newPage);
        updateState();
    }

    /**
     * Enabled only when a page is active and its manager can undo. The label is then the manager's
     * undo presentation name, otherwise the action.undo.name message, and in both cases it passes
     * through LabelInfo before being set.
     */
    public void updateState()
    {
        Page page = getActivePage();

        String name = Util.msg("action.undo.name");

        if (page != null) {

            UndoManager manager = page.getUndoManager();

            boolean canUndo = manager.canUndo();
            setEnabled(canUndo);

            if (canUndo) {
                name = manager.getUndoPresentationName();
            }

        } else {

            setEnabled(false);
        }

        name = LabelInfo.parse(name).getText();

        if (!name.equals(getValue(Action.NAME))) {
            putValue(Action.NAME, name);
        }
    }
}
