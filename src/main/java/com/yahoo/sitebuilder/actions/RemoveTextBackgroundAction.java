/*
 * Clears the background colour of each selected element that supports text attributes and of the
 * selected cells of each selected table. Each cleared item adds one undo edit recording its old
 * publish colour and null. Undo listening is stopped during the change, and afterwards the enabled
 * state is recomputed from the same selection.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextAttributeSupport;
import com.yahoo.sitebuilder.undo.BackgroundColorEdit;
import com.yahoo.sitebuilder.undo.TextBackgroundEdit;

import java.awt.event.ActionEvent;

/**
 * Remove Text Background
 */
public class RemoveTextBackgroundAction extends AbstractElementAction {
    public RemoveTextBackgroundAction(SiteBuilderWindow window, String name) {
        super(window, name);
    }

    public void actionPerformed(ActionEvent e) {
        Page page = getActivePage();
        page.stopUndoListening();
        Element[] elements = getActiveElementContainer().getSelectedElements();
        try {
            // Nothing changes unless something is selected and Element.checkEditProperties accepts
            // the selection.
            if (elements != null && elements.length > 0 && Element.checkEditProperties(elements)) {
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i].supportsTextAttributes()) {
                        page.getUndoManager().addEdit(new TextBackgroundEdit(elements[i], elements[i].getPublishBackgroundColor(), null));
                        elements[i].setBackground(null);
                    } else if (elements[i] instanceof TableElement) {
                        TableElement.TableCell[] cells = ((TableElement)elements[i]).getSelectedTableCells();
                        for (int j = 0; j < cells.length; j++) {
                            page.getUndoManager().addEdit(new BackgroundColorEdit(cells[j], cells[j].getPublishBackgroundColor(), null));
                            cells[j].setBackground(null);
                        }
                    }
                }
            }
        } finally {
            page.getUndoManager().addEdit(page.startUndoListening());
            // Runs in finally, so the action state follows the backgrounds even after a failure.
            selectedElementsChanged(elements);
        }
    }    

    @Override
    public void selectedElementsChanged(Element[] elements) {
        // With no selection the action applies only to an active table cell whose background is
        // set.
        if (elements == null || elements.length < 1) {
            setEnabled(getActiveElementContainer() instanceof TableElement.TableCell &&
                       ((Page)getActiveElementContainer()).hasBackground());
        } else {
            boolean text = false;
            for (int i = 0; i < elements.length; i++) {
                // One text element with a background is enough, so the loop stops there. A table
                // with selected cells also enables the action, but the loop goes on.
                if (elements[i].supportsTextAttributes() &&
                    ((TextAttributeSupport)elements[i]).hasBackground()) {
                    text = true;
                    break;
                } else if (elements[i] instanceof TableElement &&
                           ((TableElement)elements[i]).getSelectedTableCells().length > 0) {
                    text = true;
                }
            }
            setEnabled(text);
        }
    }
}
