package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.dialogs.AlignDialog;
import com.yahoo.sitebuilder.elements.Element;

import java.awt.event.ActionEvent;

/**
 * Action class for element alignment.
 */
public class AlignAction extends AbstractMultipleElementAction {

    /**
     * Creates an instance of the Align action.
     *
     * @param  window the source window
     * @param  key the action key
     */
    public AlignAction( SiteBuilderWindow window, String key ) {
        super(window, key);
    }

    public void actionPerformed( ActionEvent e ) {
        // Table cells are removed before aligning. The active container must be non-null when the
        // action fires.
        Element[] selectedElements =
            DeleteAction.filterTableCells(getActiveElementContainer().getSelectedElements());
        AlignDialog.show(selectedElements);
    }

    public void selectedElementsChanged( Element[] elements ) {
        boolean enabled = true;
        if (elements == null) {
            enabled = false;
        } else {

            // table cells cannot be moved around
            elements = DeleteAction.filterTableCells(elements);

            // At least two movable elements are needed. For example, one table cell plus one
            // picture filters down to length 1, which disables the action.
            if (elements.length < 2) {
                enabled = false;
            } else {

                // Page effects cannot be moved around
                for (int i = 0; i < elements.length; i++) {
                    // A single page effect in the selection disables alignment.
                    if (elements[i].isPageEffect()) {
                        enabled = false;

                        break;
                    }
                }
            }
        }
        setEnabled(enabled);
    }
}
