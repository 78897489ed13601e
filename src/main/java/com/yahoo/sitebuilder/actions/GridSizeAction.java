/*
 * Shows a property dialog that edits the application frame's gridSize through a
 * ReflectivePropertySet bound to that property name. Undo listening on the active page, if one is
 * open, is stopped while the dialog runs and restarted in a finally block.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReflectivePropertySet;

import java.awt.event.ActionEvent;

/**
 * Displays the Grid Size Properties dialog
 *
 */
public class GridSizeAction extends AbstractAction {

    public GridSizeAction(SiteBuilderWindow window, String id) {
        super(window, id);
    }

    public void actionPerformed(ActionEvent ae) {
        // The model reads and writes the property named "gridSize" on the ApplicationFrame
        // singleton, matching the spinner id in the layout below.
        PropertySet model = new ReflectivePropertySet(ApplicationFrame.getInstance(), "gridSize");
        Page page = ApplicationFrame.getInstance().getActivePage();
        if (page != null) {
            page.stopUndoListening();
        }
        try {
            // The layout markup links the label to the spinner with id gridSize and limits the
            // spinner to values from 4 to 200.
            PropertySetDialog.show(Util.msg("grid.size.dialog.title"), model,
                "<table>" +
                "<row>" +
                "<cell><label labelFor='gridSize'>" + Util.msg("grid.size.dialog.grid.size") + "</label></cell>" +
                "<cell><spinner id='gridSize'" +
                    " min=\"4\"" +
                    " max=\"200\"/></cell><cell weightx='1'/>" +
                "</row></table>");
        } finally {
            // Runs in finally so undo listening resumes even if the dialog throws. The null check
            // matches the one made before stopping it.
            if (page != null) {
                page.startUndoListening();
            }
        }
    }
}
